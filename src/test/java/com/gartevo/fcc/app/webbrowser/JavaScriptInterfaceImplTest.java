/*
 * Exercises JavaScriptInterfaceImpl, the bridge a page in ScreenWebBrowser calls through the
 * object named "JavaScriptInterface". setUp logs in, waits for the MQTT login, grants fine
 * location with a GPS fix, opens the browser on a local URL and takes the bridge object from the
 * WebView shadow. call() sends one request to sendToNative, runs the main looper, and parses the
 * answer out of the javascript:API.JsCallback('...') URL the bridge loads; await() does the same
 * for answers that come from other threads, running the looper one task at a time. Private state
 * of the bridge (startFile, cppw, rapw) is read by reflection through the inner class's this$0
 * field.
 */
package com.gartevo.fcc.app.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.ScreenWebBrowser;
import com.gartevo.fcc.core.NativeService;
import com.gartevo.fcc.core.UiTests;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.utils.phone.PhoneUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceImplTest {
	private Application app;
	private ActivityController<ScreenWebBrowser> c;
	private WebView web;
	/**
	 * The bridge object the page calls; each request goes through its sendToNative.
	 */
	private JavaScriptInterfaceImpl.JavaScriptInterface js;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupService(NativeService.class);
		UiTests.login("zhangsan");
		UiTests.waitFor(LoginControler::checkIsMqttLogin);
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		// A GPS fix at 31.2, 121.5 timed now, so GetLocationInfo has a last known location to
		// report.
		android.location.Location fix = new android.location.Location("gps");
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setLastKnownLocation("gps", fix);
		Intent intent = new Intent(app, ScreenWebBrowser.class).putExtra("url", "http://127.0.0.1/page")
				.putExtra("title", "T").putExtra("lappID", "1");
		c = Robolectric.buildActivity(ScreenWebBrowser.class, intent).setup();
		web = (WebView) c.get().findViewById(R.id.webview);
		// The object the browser registered under that name on its WebView.
		js = (JavaScriptInterfaceImpl.JavaScriptInterface) shadowOf(web).getJavascriptInterface("JavaScriptInterface");
	}

	@After
	public void tearDown() {
		LoginControler.getInstance().logOut();
	}

	/** The page's call, as the page sends it; returns the callback the page gets (null if none). */
	private JSONObject call(String name, String params) throws Exception {
		// Loading about:blank first means that if the request produces no answer the URL is still
		// blank, and call returns null.
		web.loadUrl("about:blank");
		// The params text goes in as is, so the caller must pass valid JSON.
		js.sendToNative("{\"name\":\"" + name + "\",\"isReturn\":true,\"params\":" + params + "}");
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(web).getLastLoadedUrl();
		if ("about:blank".equals(url)) {
			return null;
		}
		// The answer must be one API.JsCallback call with a single-quoted argument.
		assertTrue(url, url.startsWith("javascript:API.JsCallback('") && url.endsWith("')"));
		// 27 is the length of "javascript:API.JsCallback('" and 2 drops the closing "')"; the
		// escapes are then undone, so "it\x27s 100\x25" becomes "it's 100%".
		String s = url.substring(27, url.length() - 2).replace("\\x27", "'").replace("\\x25", "%").replace("\\\\", "\\");
		JSONObject json = new JSONObject(s);
		assertEquals(name, json.getString("name"));
		return json;
	}

	private static boolean ok(JSONObject cb) throws Exception {
		// Throws if the callback has no "result" field.
		return "success".equals(cb.getString("result"));
	}

	private boolean sent(String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** The package that the last broadcast of the action was addressed to (null: any app). */
	private String sentPackage(String action) {
		// The last matching broadcast wins; a null package means the broadcast was not limited to
		// one app.
		String to = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				to = i.getPackage();
			}
		}
		return to;
	}

	@Test
	public void navigationRefreshScanRefreshParentAndClose() throws Exception {
		assertTrue(ok(call("Refresh", "{}")));
		assertTrue(ok(call("ScanQRCode", "{}")));
		assertEquals("fcc://fcc.app/openwith", shadowOf(app).getNextStartedActivity().getDataString());
		// RefreshParent gives the page no answer; its effect is the ACTION_UPDATE_PARENTS
		// broadcast.
		assertEquals(null, call("RefreshParent", "{}"));
		assertTrue(sent(com.gartevo.fcc.core.MyApp.ACTION_UPDATE_PARENTS));
		assertTrue(ok(call("CloseWebView", "{}")));
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void backGoesBackInHistoryThenCloses() {
		// Two history entries, so the first back press goes back in history instead of closing the
		// screen.
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/page");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/next");
		assertTrue(web.canGoBack());
		c.get().findViewById(R.id.back).performClick();
		assertFalse(c.get().isFinishing());
		// Presses back until there is no history left, at most 20 times; the press after that
		// closes the screen.
		for (int i = 0; i < 20 && web.canGoBack(); i++) {
			c.get().findViewById(R.id.back).performClick();
		}
		c.get().findViewById(R.id.back).performClick();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void autoLoginAnswersAndLogoutAsksThenLogsOut() throws Exception {
		final Intent[] heard = new Intent[1];
		// A receiver registered by the app for the AutoLogin action; after the looper runs it has
		// still heard nothing, although the broadcast was sent.
		app.registerReceiver(new android.content.BroadcastReceiver() {
			public void onReceive(android.content.Context c, Intent i) {
				heard[0] = i;
			}
		}, new android.content.IntentFilter("com.galrazo.ict.AutoLogin"));
		assertTrue(ok(call("AutoLogin", "{\"userName\":\"zhangsan\",\"passWD\":\"123456\",\"autoLogin\":2}")));
		assertTrue(sent("com.galrazo.ict.AutoLogin"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a receiver without the signature permission hears no credentials", null, heard[0]);
		// Logout answers nothing until the user confirms the alert; confirming logs out,
		// broadcasts ACTION_USERLOGOUTSUCCESS, opens ScreenLogin and finishes the browser.
		assertEquals(null, call("Logout", "{}"));
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(LoginControler.checkIsElggLogin());
		assertTrue(sent(com.gartevo.fcc.core.MyApp.ACTION_USERLOGOUTSUCCESS));
		assertEquals(com.gartevo.fcc.app.ScreenLogin.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void messagingOpensChatAndSms() throws Exception {
		// SendMqttMsg opens a chat with user 10002, passing the content and that contact.
		assertTrue(ok(call("SendMqttMsg", "{\"tid\":\"10002\",\"content\":\"hi\"}")));
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals("hi", chat.getStringExtra("content"));
		assertEquals("李四", ((com.galrazo.library.model.Contacts) chat.getSerializableExtra("currentFriend")).getName());
		assertTrue(ok(call("SMS", "{\"mobile\":\"13800000002\"}")));
		assertEquals("smsto:13800000002", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void shareHandsTitleTextAndLinkToTheShareBoard() throws Exception {
		// Share answers nothing; it starts a chooser whose EXTRA_INTENT carries the title as
		// subject and the description and link in the text.
		assertEquals(null, call("Share", "{\"title\":\"T1\",\"description\":\"D1\",\"data\":\"http://127.0.0.1/s\"}"));
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("T1", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("D1"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1/s"));
	}

	@Test
	public void recordingReportsDurationInTicksOf100ms() throws Exception {
		// With storage mounted the recorder gets a file to write; the answer comes later as
		// progress callbacks.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		String ids = "{\"webAppTransferID\":\"w\",\"taskID\":\"t\",\"maxRecordTime\":60000}";
		assertEquals(null, call("StartRecording", ids));
		// startFile sits on the outer JavaScriptInterfaceImpl, reached through the inner class's
		// this$0 field.
		java.io.File f = org.robolectric.util.ReflectionHelpers.getField(
				org.robolectric.util.ReflectionHelpers.getField(js, "this$0"), "startFile");
		f.getParentFile().mkdirs();
		f.createNewFile(); // what the device's recorder writes
		org.robolectric.shadows.ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS); // ticks at 0..900 ms
		// The last loaded URL is the latest progress callback; the 27-character prefix is cut and
		// the trailing "')" removed.
		JSONObject rec = new JSONObject(shadowOf(web).getLastLoadedUrl().substring(27).replace("')", "")).getJSONObject("data");
		assertEquals("OnRecording", rec.getString("status"));
		// The ticks at 0, 100, ..., 900 ms are ten ticks of 100 ms, so the duration reads 1000.
		assertEquals(1000.0, rec.getDouble("duration"), 0.1);
		JSONObject stop = call("StopRecording", ids).getJSONObject("data");
		assertEquals("Stop", stop.getString("status"));
		// Stop reports the same 1000 ms, as text, along with the recorded file's name.
		assertEquals("1000", stop.getString("duration"));
		assertEquals(f.getName(), stop.getString("fileName"));
		assertEquals("Cancel", call("CancelRecording", ids).getJSONObject("data").getString("status"));
		// A second stop with nothing recording still answers Stop.
		assertEquals("Stop", call("StopRecording", ids).getJSONObject("data").getString("status")); // nothing left to stop
	}

	@Test
	public void pausedThenResumedRecordingIsJoinedIntoTheFirstFile() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		String ids = "{\"webAppTransferID\":\"w\",\"taskID\":\"t\",\"maxRecordTime\":60000}";
		Object impl = org.robolectric.util.ReflectionHelpers.getField(js, "this$0");
		call("StartRecording", ids);
		java.io.File first = org.robolectric.util.ReflectionHelpers.getField(impl, "startFile");
		first.getParentFile().mkdirs();
		// Writes the AMR header "#!AMR\n" followed by one byte of content.
		java.nio.file.Files.write(first.toPath(), "#!AMR\n1".getBytes()); // what the device's recorder writes
		// A pause answers Stop; ResumeRecording then points startFile at a new file.
		assertEquals("Stop", call("PauseRecording", ids).getJSONObject("data").getString("status"));
		call("ResumeRecording", ids);
		java.io.File second = org.robolectric.util.ReflectionHelpers.getField(impl, "startFile");
		java.nio.file.Files.write(second.toPath(), "#!AMR\n2".getBytes());
		JSONObject stop = call("StopRecording", ids).getJSONObject("data");
		assertEquals(first.getName(), stop.getString("fileName"));
		// The second file's content is added to the first without its 6-byte "#!AMR\n" header:
		// "#!AMR\n1" plus "2" gives "#!AMR\n12".
		assertEquals("#!AMR\n12", new String(java.nio.file.Files.readAllBytes(first.toPath())));
	}

	@Test
	public void deviceInfoAnswersFromTheDevice() throws Exception {
		JSONObject v = call("GetAppVersion", "{}").getJSONObject("data");
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, v.getString("versionName"));
		assertEquals(android.os.Build.MODEL, call("GetDeviceInfo", "{}").getJSONObject("data").getString("deviceModel"));
		// "en" under Robolectric's default locale.
		assertEquals("en", call("GetLocalLanguage", "{}").getJSONObject("data").getString("language"));
		assertEquals("Reachable", call("GetNetStatus", "{}").getJSONObject("data").getString("reachability"));
		// The latitude is the 31.2 fix set in setUp.
		assertEquals(31.2, call("GetLocationInfo", "{}").getJSONObject("data").getDouble("latitude"), 0.001);
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Removes the wifi network info, then turns the GPS provider on and checks LocationUtil
		// sees it enabled.
		shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null); // a device without wifi
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled("gps", true);
		assertTrue(com.gartevo.fcc.utils.LocationUtil.GPS_isOPen(app));
	}

	@Test
	public void appCacheRoundTrip() throws Exception {
		// Left without its closing brace, so each call appends either a data field or just "}".
		String key = "{\"appID\":\"7\",\"type\":\"t\",\"key\":\"k\"";
		// The apostrophe and the percent sign only survive the round trip if the \x27 and \x25
		// escapes are undone on the way back.
		assertTrue(ok(call("AppCacheStore", key + ",\"data\":\"it's 100%\"}")));
		assertEquals("it's 100%", call("AppCacheFetch", key + "}").getJSONObject("data").getString("data"));
		assertEquals("1", call("AppCacheDelete", key + "}").getJSONObject("data").getString("res"));
		// A fetch after the delete answers an empty string, not a failure.
		assertEquals("", call("AppCacheFetch", key + "}").getJSONObject("data").getString("data"));
		assertTrue(ok(call("AppCacheStore", key + ",\"data\":\"x\"}")));
		assertEquals("1", call("AppCacheClear", "{\"appID\":\"7\"}").getJSONObject("data").getString("res"));
		// A store without data fails.
		assertFalse(ok(call("AppCacheStore", key + "}")));
	}

	@Test
	public void callsActOnTheDialledCall() throws Exception {
		// An "AS" call only opens the dialer on tel:13800000002; an "IP" call is placed through
		// Linphone to 602.
		assertTrue(ok(call("MallCall", "{\"call\":\"AS\",\"callee\":\"13800000002\"}")));
		Intent dial = shadowOf(app).getNextStartedActivity(); // the dialer, where the user places the call
		assertEquals(Intent.ACTION_DIAL + " tel:13800000002", dial.getAction() + " " + dial.getDataString());
		assertTrue(ok(call("MallCall", "{\"call\":\"IP\",\"callee\":\"602\"}")));
		LinphoneCall lcall = PhoneUtils.getCurrentCall();
		assertEquals("602", lcall.getRemoteAddress().getUserName());
		// The bridge keeps the current call's id in the static callID; each call control sends it.
		String id = "{\"callID\":\"" + JavaScriptInterfaceImpl.callID + "\"";
		// The remote side accepts the call, so mute, speaker, DTMF and drop act on a running call.
		LinphoneManager.getLc().acceptedByRemote(lcall);
		assertTrue(ok(call("MuteCall", id + ",\"muteMode\":1}")));
		assertTrue(LinphoneManager.getLc().isMicMuted());
		assertTrue(ok(call("OpenSpeaker", id + ",\"speakerMode\":1}")));
		assertTrue(LinphoneManager.getLc().isSpeakerEnabled());
		assertTrue(ok(call("SendDTMF", id + ",\"dtmf\":\"7\"}")));
		assertEquals("7", lcall.getSentDtmfs());
		assertTrue(ok(call("DropCall", id + "}")));
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		// An empty callID fails.
		assertFalse(ok(call("AnswerCall", "{\"callID\":\"\"}")));
	}

	/** Runs the main looper a task at a time until the page gets a callback for the request (and status). */
	private JSONObject await(String name, String status, java.util.List<String> seen) throws Exception {
		// Gives up after 4000 tries; a try on an idle looper sleeps 5 ms so that other threads can
		// post their answers.
		for (int i = 0; i < 4000; i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			String url = shadowOf(web).getLastLoadedUrl();
			if (url != null && url.startsWith("javascript:")) {
				JSONObject j = new JSONObject(url.substring(27, url.length() - 2).replace("\\x27", "'")
						.replace("\\x25", "%").replace("\\\\", "\\"));
				JSONObject d = j.getJSONObject("data");
				// Every answer's status is recorded, so the caller can check the states passed
				// before the one awaited.
				seen.add(d.optString("status"));
				// A null status matches the first answer with the right name.
				if (name.equals(j.getString("name")) && (status == null || status.equals(d.optString("status")))) {
					return j;
				}
			}
		}
		throw new AssertionError("no " + name + " " + status + " in " + seen);
	}

	/** The page asks Upload; the user picks the file; the transfer screen starts it. */
	private void uploadFromPage(java.io.File file, java.util.List<String> seen) throws Exception {
		call("Upload", "{\"taskID\":\"t1\",\"webAppTransferID\":\"w1\"}");
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(com.gartevo.fcc.FileManager.FileExplorerTabActivity.class.getName(), pick.getComponent().getClassName());
		// Answers the file picker with the file's URI; the bridge then starts
		// ScreenTransferDetail, built next, which runs the transfer.
		shadowOf(c.get()).receiveResult(pick, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(file)));
		Robolectric.buildActivity(ScreenTransferDetail.class, shadowOf(app).getNextStartedActivity()).create();
		await("Upload", "Transmission", seen); // the transfer's start, told to the page
	}

	@Test
	public void uploadFromThePageReportsProgressThenTheUrlOrFailure() throws Exception {
		java.io.File f = new java.io.File(app.getFilesDir(), "notes.txt");
		// 300 KiB of 'a', so the file goes up with progress before it ends.
		byte[] data = new byte[300 * 1024];
		java.util.Arrays.fill(data, (byte) 'a');
		java.nio.file.Files.write(f.toPath(), data);
		java.util.List<String> seen = new java.util.ArrayList<String>();
		uploadFromPage(f, seen);
		JSONObject done = await("Upload", "Success", seen).getJSONObject("data");
		assertTrue(seen.toString(), seen.contains("Transmission"));
		java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(done.getString("url")).openConnection();
		// The URL in the Success answer serves back as many bytes as were sent.
		assertEquals(data.length, http.getInputStream().readAllBytes().length);
		// The transfer result broadcast is addressed to this app's own package.
		assertEquals(app.getPackageName(), sentPackage(com.gartevo.fcc.core.MyApp.ACTION_TRANSFER_RESULT_STATUS));

		// The same bytes under an .exe name: the upload answers Failure with that file name.
		java.io.File bad = new java.io.File(app.getFilesDir(), "tool.exe");
		java.nio.file.Files.write(bad.toPath(), data);
		uploadFromPage(bad, seen);
		assertEquals("tool.exe", await("Upload", "Failure", seen).getJSONObject("data").getString("fileName"));
	}

	@Test
	public void downloadFromThePageIsStoredListedAndDeletedByLongPress() throws Exception {
		String url = com.gartevo.fcc.core.TestMyApp.server().getBaseUrl() + "/files/f1/handbook.txt";
		call("Download", "{\"filePath\":\"" + url + "\",\"fileName\":\"handbook.txt\",\"fileSize\":100,"
				+ "\"isFileAutoDownload\":1,\"fileID\":\"f1\",\"taskID\":\"t2\"}");
		Robolectric.buildActivity(ScreenTransferDetail.class, shadowOf(app).getNextStartedActivity()).setup();
		await("Download", "Transmission", new java.util.ArrayList<String>());
		String tid = com.galrazo.library.model.TransferModel.createId(url);
		com.galrazo.library.model.TransferModel m = null;
		// Polls up to 400 times, 25 ms apart, until the transfer record has a local path and no
		// transfer for it is still running.
		for (int i = 0; i < 400 && (m == null || m.getLocalPath() == null
				|| com.gartevo.fcc.core.MyApp.fileUploadManager.getHttpTransfer(tid) != null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			m = FileTransferManager.selectTransferModel(
					com.gartevo.fcc.core.DatabaseControler.getInstance().getTransferRecordList("10001"), tid);
		}
		java.io.File local = new java.io.File(m.getLocalPath());
		assertTrue(local.length() > 0);

		FileTransferManager.getInstance().setTransferList(null); // a later visit: the list comes from the records
		ActivityController<ScreenDownloadManager> dm = Robolectric.buildActivity(ScreenDownloadManager.class).setup();
		android.widget.ListView lv = (android.widget.ListView) dm.get().findViewById(R.id.lv_list);
		// The list is rebuilt from the records and holds just this download.
		assertEquals(1, lv.getAdapter().getCount());
		shadowOf(lv).populateItems();
		// A long press on the first row opens an alert; its neutral button deletes the file, its
		// row and its record.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, lv.getAdapter().getCount());
		assertFalse(local.exists());
		assertTrue(com.gartevo.fcc.core.DatabaseControler.getInstance().getTransferRecordList("10001").isEmpty());
	}

	@Test
	public void cancelledDownloadStaysCancelled() throws Exception {
		// a server that never answers, so the download is still running when it is cancelled
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			call("Download", "{\"filePath\":\"http://127.0.0.1:" + silent.getLocalPort() + "/f.txt\",\"fileName\":\"f.txt\","
					+ "\"fileSize\":100,\"fileID\":\"f9\",\"taskID\":\"t4\"}");
			ScreenTransferDetail d = Robolectric.buildActivity(ScreenTransferDetail.class,
					shadowOf(app).getNextStartedActivity()).create().get();
			d.findViewById(R.id.cancel).performClick();
			// Two seconds of looper time, so anything posted after the cancel has run before the
			// state is checked.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
			assertEquals(d.getString(R.string.transfer_canceled),
					((android.widget.TextView) d.findViewById(R.id.file_state)).getText().toString());
		}
	}

	@Test
	public void selectContactsAndSearchByNameAndNumber() throws Exception {
		assertEquals(null, call("SelectContacts", "{\"maxCount\":5}"));
		Intent pick = shadowOf(app).getNextStartedActivity();
		// The picker is told the page's maxCount of 5.
		assertEquals(5, pick.getExtras().getInt("MAX_GROUPMEMBERS_NUM"));
		shadowOf(c.get()).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("dataList",
				new java.util.ArrayList<String>(java.util.Arrays.asList("10002", "10003"))));
		// Both picked users appear in the answer by name.
		String picked = await("SelectContacts", null, new java.util.ArrayList<String>()).getJSONObject("data").toString();
		assertTrue(picked, picked.contains("李四") && picked.contains("王老师"));

		js.sendToNative("{\"name\":\"SearchContacts\",\"isReturn\":true,\"params\":{\"searchString\":\"李四\",\"matchType\":\"Name\"}}");
		String byName = await("SearchContacts", null, new java.util.ArrayList<String>()).getJSONObject("data").toString();
		assertTrue(byName, byName.contains("10002"));
		// await matches on the name alone here, so the previous SearchContacts answer is cleared
		// before the second search.
		web.loadUrl("about:blank");
		js.sendToNative("{\"name\":\"SearchContacts\",\"isReturn\":true,\"params\":{\"searchString\":\"13800000003\",\"matchType\":\"MobileNum\"}}");
		String byNumber = await("SearchContacts", null, new java.util.ArrayList<String>()).getJSONObject("data").toString();
		// The number search finds only user 10003.
		assertTrue(byNumber, byNumber.contains("10003") && !byNumber.contains("10002"));
	}

	@Test
	public void audioPlayingLoadsPlaysPausesResumesAndStops() throws Exception {
		java.io.File f = new java.io.File(app.getFilesDir(), "a.amr");
		f.createNewFile();
		// The empty file is registered as 60 000 ms of media, so the shadow player can prepare and
		// play it.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
				org.robolectric.shadows.util.DataSource.toDataSource(f.getAbsolutePath()),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
		String p = "{\"filePath\":\"" + f.getAbsolutePath() + "\",\"fileName\":\"a.amr\",\"fileSize\":10}";
		java.util.List<String> seen = new java.util.ArrayList<String>();
		js.sendToNative("{\"name\":\"StartAudioPlaying\",\"isReturn\":true,\"params\":" + p + "}");
		// A Load status is answered before OnPlaying.
		await("StartAudioPlaying", "OnPlaying", seen);
		assertTrue(seen.toString(), seen.contains("Load"));
		assertEquals("Pause", call("PauseAudioPlaying", p).getJSONObject("data").getString("status"));
		assertEquals("OnPlaying", call("ResumeAudioPlaying", p).getJSONObject("data").getString("status"));
		assertEquals("Stop", call("StopAudioPlaying", p).getJSONObject("data").getString("status"));
	}

	@Test
	public void sendServerFileToTwoReceiversGoesThroughMqtt() throws Exception {
		// The MQTT listener adds from the client's thread while the test reads, so the list allows
		// both at once.
		final java.util.List<String> topics = new java.util.concurrent.CopyOnWriteArrayList<String>();
		org.eclipse.paho.client.mqttv3.MqttClient lisi = UiTests.connectMqtt("10002", "MT_10002_file",
				(topic, m) -> topics.add(topic + " " + new String(m.getPayload())));
		try {
			js.sendToNative("{\"name\":\"SendServerFileTo\",\"isReturn\":true,\"params\":{\"receiverID\":\"10002;10003\","
					+ "\"filePath\":\"http://127.0.0.1/files/f1/handbook.txt\",\"fileName\":\"handbook.txt\",\"fileSize\":100,\"imType\":0}}");
			assertEquals("success", await("SendServerFileTo", null, new java.util.ArrayList<String>()).getString("result"));
			String got = "";
			// Polls up to 100 times, 50 ms apart, for the message to user 10002.
			for (int i = 0; i < 100 && !got.contains("/im/u/10002"); i++) {
				Thread.sleep(50);
				got = topics.toString();
			}
			assertTrue(got, got.contains("/e/1001/im/u/10002 ") && got.contains("handbook.txt"));
			for (String to : new String[] { "10002", "10003" }) {
				// Each receiver's personal session from 10001 holds exactly one IM record.
				String seid = com.galrazo.library.model.IM.createSessionId(com.galrazo.library.model.IM.TYPE_PERSONAL, "10001", to);
				assertEquals(1, com.gartevo.fcc.core.DatabaseControler.getInstance().getIMListBySeid(seid, "10001").size());
			}
		} finally {
			lisi.disconnectForcibly(1000);
		}
	}

	@Test
	public void uploadGivenImageAnswersItsUrlAndLeavesTheAppsOwnFiles() throws Exception {
		java.io.File own = new java.io.File(app.getFilesDir(), "p.png"); // the app's private storage
		java.nio.file.Files.write(own.toPath(), new byte[] { 1 });
		js.sendToNative("{\"name\":\"UploadGivenFile\",\"isReturn\":true,\"params\":{\"nativePath\":\""
				+ own.getAbsolutePath() + "\",\"uploadUrl\":\"/upload\",\"fileID\":\"i0\",\"taskID\":\"t0\"}}");
		// The request is handled in posted work that the idle call runs; the file in the app's
		// private folder is refused with a toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("文件不存在，请重试！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); // not uploaded

		java.io.File img = new java.io.File(com.galrazo.library.utils.FileUtils.getCacheFolderNameByType(1), "p.png"); // where chosen photos are
		// An 8x8 PNG written into the folder FileUtils gives for type 1.
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.FileOutputStream out = new java.io.FileOutputStream(img);
		bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		js.sendToNative("{\"name\":\"UploadGivenFile\",\"isReturn\":true,\"params\":{\"nativePath\":\""
				+ img.getAbsolutePath() + "\",\"uploadUrl\":\"/upload\",\"fileID\":\"i1\",\"taskID\":\"t3\"}}");
		JSONObject d = await("UploadGivenFile", "Success", new java.util.ArrayList<String>()).getJSONObject("data");
		java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(d.getString("url")).openConnection();
		// The answered URL serves back as many bytes as the file holds.
		assertEquals(img.length(), http.getInputStream().readAllBytes().length);
	}

	/**
	 * Writes a blank w by h JPEG at quality 90, creating the folders first.
	 */
	private static java.io.File writeImage(java.io.File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(f);
		android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** Clicks a button of the shown photo action sheet; returns the page's callback. */
	private JSONObject clickSheet(int id) throws Exception {
		Object impl = org.robolectric.util.ReflectionHelpers.getField(js, "this$0");
		// cppw is the bridge's private PopupWindow for the photo action sheet.
		android.widget.PopupWindow sheet = org.robolectric.util.ReflectionHelpers.getField(impl, "cppw");
		assertTrue(sheet.isShowing());
		sheet.getContentView().findViewById(id).performClick();
		return await("ChoosePhoto", null, new java.util.ArrayList<String>());
	}

	@Test
	public void choosePhotoFromCameraWithLimitsAndFromGalleryAndCrop() throws Exception {
		// The camera request carries limits of 100 by 100.
		call("ChoosePhoto", "{\"chooseType\":\"TakePhoto\",\"editType\":0,\"limitWidth\":100,\"limitHeight\":100}");
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// A 400 by 300 photo at the camera's output URI, larger than the limits.
		writeImage(new java.io.File(out.getPath()), 400, 300); // what the camera app saves
		shadowOf(c.get()).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		JSONObject shot = await("ChoosePhoto", null, new java.util.ArrayList<String>()).getJSONObject("data").getJSONObject("file");
		android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// Decodes only the bounds, so the answered file's size is read without loading the pixels.
		android.graphics.BitmapFactory.decodeFile(shot.getString("filePath"), o);
		assertTrue(o.outWidth + "x" + o.outHeight, o.outWidth > 0 && o.outWidth <= 100 && o.outHeight <= 100); // fits the limits

		web.loadUrl("about:blank");
		call("ChoosePhoto", "{\"chooseType\":\"ChooseFromPhotos\",\"editType\":0}");
		Intent gallery = shadowOf(app).getNextStartedActivity();
		// A gallery pick is limited to one image.
		assertEquals(1, gallery.getExtras().getInt("max_num"));
		com.galrazo.library.model.MediaEntity e = new com.galrazo.library.model.MediaEntity();
		e.originalPath = writeImage(new java.io.File(app.getFilesDir(), "g.jpg"), 50, 50).getAbsolutePath();
		Bundle b = new Bundle();
		b.putParcelableArrayList("dataList", new java.util.ArrayList<com.galrazo.library.model.MediaEntity>(java.util.Arrays.asList(e)));
		shadowOf(c.get()).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().putExtras(b));
		// With no limits the answered path is the picked file itself.
		assertEquals(e.originalPath, await("ChoosePhoto", null, new java.util.ArrayList<String>())
				.getJSONObject("data").getJSONObject("file").getString("filePath"));

		assertEquals(null, call("ChoosePhoto", "{\"chooseType\":\"ChooseFromActionSheet\"}"));
		// While the sheet shows, back is held off through the static allowBack.
		assertFalse(JavaScriptInterfaceImpl.allowBack); // no back while the sheet shows
		assertFalse(ok(clickSheet(R.id.cancel))); // its cancel answers the failure
		assertTrue(JavaScriptInterfaceImpl.allowBack);
		web.loadUrl("about:blank");
		// editType 1 starts an ACTION_PICK crop; its result bitmap, under "data", is saved to a
		// file that is answered.
		call("ChoosePhoto", "{\"chooseType\":\"ChooseFromPhotos\",\"editType\":1}");
		Intent crop = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, crop.getAction());
		shadowOf(c.get()).receiveResult(crop, android.app.Activity.RESULT_OK, new Intent().putExtra("data",
				android.graphics.Bitmap.createBitmap(160, 160, android.graphics.Bitmap.Config.ARGB_8888)));
		JSONObject cropped = await("ChoosePhoto", null, new java.util.ArrayList<String>()).getJSONObject("data").getJSONObject("file");
		assertTrue(new java.io.File(cropped.getString("filePath")).length() > 0);
	}

	@Test
	public void shootVideoAsksTheCameraWithLimitsAndAnswersTheFile() throws Exception {
		call("ShootVideo", "{\"videoQuality\":\"low\",\"limitSize\":1000000,\"limitLength\":15}");
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
		// "low" quality becomes EXTRA_VIDEO_QUALITY 0, and limitLength 15 the duration limit.
		assertEquals(0, video.getIntExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, -1));
		assertEquals(15L, video.getLongExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 0));
		java.io.File clip = new java.io.File(app.getFilesDir(), "clip.mp4");
		java.nio.file.Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(c.get()).receiveResult(video, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(clip)));
		JSONObject file = await("ShootVideo", null, new java.util.ArrayList<String>()).getJSONObject("data").getJSONObject("file");
		assertEquals(clip.getAbsolutePath(), file.getString("filePath"));
		// The 3-byte clip's size is answered.
		assertEquals(3, file.getInt("fileSize"));
	}

	@Test
	public void recordAudioPopupShowsProgressAndConfirmAnswersTheRecording() throws Exception {
		Object impl = org.robolectric.util.ReflectionHelpers.getField(js, "this$0");
		// a first request, without an SD card: record and stop record nothing, so confirm answers nothing
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		call("RecordAudio", "{\"webAppTransferID\":\"w0\",\"taskID\":\"t0\",\"maxRecordTime\":2000}");
		com.gartevo.fcc.app.RecAudioPopWindow pop0 = org.robolectric.util.ReflectionHelpers.getField(impl, "rapw");
		pop0.getContentView().findViewById(R.id.rec_button).performClick();
		pop0.getContentView().findViewById(R.id.rec_button).performClick();
		assertTrue(pop0.getContentView().findViewById(R.id.confirm).isEnabled());
		pop0.getContentView().findViewById(R.id.confirm).performClick();
		assertFalse(pop0.isShowing());
		// the next request records; its answer carries its own ids
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		assertEquals(null, call("RecordAudio", "{\"webAppTransferID\":\"w\",\"taskID\":\"t\",\"maxRecordTime\":2000}"));
		com.gartevo.fcc.app.RecAudioPopWindow pop = org.robolectric.util.ReflectionHelpers.getField(impl, "rapw");
		assertTrue(pop.isShowing());
		android.view.View v = pop.getContentView();
		// The first click starts recording into startFile.
		v.findViewById(R.id.rec_button).performClick();
		java.io.File f = org.robolectric.util.ReflectionHelpers.getField(impl, "startFile");
		f.getParentFile().mkdirs();
		f.createNewFile(); // what the device's recorder writes
		org.robolectric.shadows.ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS);
		// The ticks at 0 to 900 ms make 1000 ms, half of maxRecordTime 2000, so the bar shows 50.
		assertEquals(50, ((android.widget.ProgressBar) v.findViewById(R.id.rec_progress)).getProgress()); // 1000 of 2000 ms
		// The second click stops recording; the file is then registered as playable media.
		v.findViewById(R.id.rec_button).performClick();
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
				f.getAbsolutePath()), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
		android.widget.Button play = (android.widget.Button) v.findViewById(R.id.play_button);
		// Three clicks leave the player playing, so the button shows the stop label.
		for (int i = 0; i < 3; i++) { // play, stop, play again
			play.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(app.getString(R.string.rec_audio_stop), play.getText().toString()); // playing again
		play.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		v.findViewById(R.id.confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(web).getLastLoadedUrl();
		// The answer holds no escaped characters, so it is parsed without undoing escapes.
		JSONObject stop = new JSONObject(url.substring(27, url.length() - 2)).getJSONObject("data");
		assertEquals("Stop", stop.getString("status"));
		// The answer carries the taskID of the second request, not the first's t0.
		assertEquals("t", stop.getString("taskID"));
		assertEquals("1000", stop.getString("duration"));
		assertFalse(pop.isShowing());
	}
}

/*
 * Drives a contact's detail page and the user's own pages under Robolectric, checking what each
 * screen shows and what its taps start, store or send to the server. Each test logs a seed user in
 * through ScreenIMChatTest.login and opens ScreenContactDetail with a Contacts record in its
 * CONTACT extra. Results are read back from the views, from the organization tree in
 * MyApp.root_org, from DatabaseControler and from server calls. Asynchronous work is awaited with
 * waitFor, and posted main-thread work is flushed with idle before views are checked. Login is
 * global state, so tearDown logs out after every test, and a test that switches users logs out in
 * between.
 */
package com.gartevo.fcc.app;

import static com.gartevo.fcc.app.ScreenIMChatTest.login;
import static com.gartevo.fcc.core.UiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.galrazo.library.model.CallLog;
import com.galrazo.library.model.Contacts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A contact's page and the user's own page (avatar, nickname, which reaches the menu). */
@RunWith(RobolectricTestRunner.class)
public class ScreenContactDetailTest {

	/**
	 * Login state lives in static singletons, so every test ends logged out and the next one
	 * starts without this one's session.
	 */
	@After
	public void tearDown() {
		LoginControler.getInstance().logOut();
	}

	/**
	 * Puts the record in the CONTACT extra and runs the activity through setup, that is create,
	 * start and resume, so its views are filled when this returns.
	 */
	private static ScreenContactDetail open(Contacts contact) {
		Intent intent = new Intent(MyApp.getContext(), ScreenContactDetail.class);
		intent.putExtra(FragmentContactDetail.CONTACT, contact);
		return Robolectric.buildActivity(ScreenContactDetail.class, intent).setup().get();
	}

	/** The values of the attribute rows on a contact's page; the row that has a dial button is put in button[0]. */
	private static List<String> rowValues(ScreenContactDetail page, View[] button) {
		// Each child of this layout is one row, and children without a tc_detail_content view are
		// skipped.
		LinearLayout rows = (LinearLayout) page.findViewById(R.id.drawer_layout);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView value = (TextView) rows.getChildAt(i).findViewById(R.id.tc_detail_content);
			if (value != null) {
				values.add(value.getText().toString());
				// Only a row whose button is visible is recorded. If several are visible the last
				// one wins, and if none is, button[0] keeps what the caller passed.
				if (rows.getChildAt(i).findViewById(R.id.button).getVisibility() == View.VISIBLE) {
					button[0] = rows.getChildAt(i).findViewById(R.id.button);
				}
			}
		}
		return values;
	}

	/** Logs in and opens the main screen on the contacts tab, where the user left it. */
	private static void loginToMain(String name) throws Exception {
		login(name);
		// Setting the static tab index before setup makes ScreenMain open on page 2. The finally
		// puts it back to 0 even if setup throws, so screens built later do not start on that tab.
		MyApp.currentTab = 2;
		try {
			Robolectric.buildActivity(ScreenMain.class).setup();
		} finally {
			MyApp.currentTab = 0;
		}
	}

	/**
	 * Runs in three stages: the rows another login is shown, then the rows, call log and buttons
	 * that 10001 sees, and last the SMS menu on the one row with a visible dial button.
	 */
	@Test
	public void contactPageShowsRowsCallLogStarMessageCallAndSms() throws Exception {
		// a parent is not shown a staff member's mobile and mail
		loginToMain("chenma");
		// The array only receives the dial-button row, which this check does not use.
		List<String> parentView = rowValues(open(GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, "10002")),
				new View[1]);
		assertTrue(parentView.toString(), parentView.contains("602") && parentView.contains("保健医生")
				&& !parentView.contains("13800000002") && !parentView.contains("lisi@school.example"));
		// Logging out before the second login replaces the first user's session and tree.
		LoginControler.getInstance().logOut();

		loginToMain("zhangsan");
		// A single saved call log between 10001 and 10002 should make the page's call-log list
		// show exactly one entry.
		CallLog log = new CallLog("10001", null);
		log.setCallUid("10002");
		log.setRemoteDisplayName("李四");
		log.setCallTimestamp(System.currentTimeMillis());
		DatabaseControler.getInstance().saveCallLog(log);
		ScreenContactDetail page = open(GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, "10002"));
		ShadowActivity shadow = shadowOf((Activity) page);

		// rowValues stores the row with a visible dial button here. For this login that is the
		// mobile row, which is clicked at the end to open the SMS menu.
		View[] buttons = new View[1];
		List<String> values = rowValues(page, buttons);
		View mobileButton = buttons[0];
		assertTrue(values.toString(), values.contains("13800000002") && values.contains("lisi@school.example"));
		assertEquals(1, ((ListView) page.findViewById(R.id.listView_calllog)).getAdapter().getCount());

		// The star toggles. The first tap adds a record that selectedIsFContactExist finds for
		// 10002 under 10001, and the second tap removes it.
		page.findViewById(R.id.iv_star).performClick();
		assertTrue(DatabaseControler.getInstance().selectedIsFContactExist("10002", "10001"));
		page.findViewById(R.id.iv_star).performClick();
		assertFalse(DatabaseControler.getInstance().selectedIsFContactExist("10002", "10001"));

		// getNextStartedActivity pops intents in order, so each click is checked right after it,
		// before the next click starts another screen.
		page.findViewById(R.id.btn_send_message).performClick();
		Intent chat = shadow.getNextStartedActivity();
		assertEquals(ScreenIMChat.class.getName(), chat.getComponent().getClassName());
		assertEquals("10002", ((Contacts) chat.getSerializableExtra("currentFriend")).getUid());
		page.findViewById(R.id.btn_call).performClick();
		Intent call = shadow.getNextStartedActivity();
		assertEquals(ScreenCall.class.getName(), call.getComponent().getClassName());
		assertTrue(call.getBooleanExtra("isOutgoingInit", false));

		mobileButton.performClick();
		// The dial button opens a dialog whose list has the SMS action at item 0. Clicking it
		// yields an ACTION_SENDTO intent to smsto: followed by the mobile number.
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		menu.performItemClick(null, 0, 0);
		Intent sms = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000002", sms.getDataString());
	}

	@Test
	public void ownAvatarIsUploadedFromTheCamera() throws Exception {
		login("zhangsan");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ScreenContactDetail page = open(MyApp.userInfo.getUser());
		// The nickname edit icon iv_nick is visible when the page shows the logged-in user's own
		// record.
		assertEquals(View.VISIBLE, page.findViewById(R.id.iv_nick).getVisibility());
		page.findViewById(R.id.iv_user_icon).performClick();
		((ListView) FragmentContactDetail.popMenu.getContentView()).performItemClick(null, 0, 0);
		// Item 0 of the avatar pop-up menu starts an activity for result with request code 4. The
		// test answers it with RESULT_OK and a 64 by 64 bitmap in the data extra, the form a
		// camera thumbnail result takes.
		ShadowActivity.IntentForResult camera = shadowOf((Activity) page).getNextStartedActivityForResult();
		assertEquals(4, camera.requestCode);
		shadowOf((Activity) page).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
		// The upload finishes off the main thread, so the test polls for the success toast. It
		// then fetches the icon URL for 10001 and expects HTTP 200.
		waitFor(() -> page.getString(R.string.reset_icon_success).equals(ShadowToast.getTextOfLatestToast()));
		HttpURLConnection c = (HttpURLConnection) new URL(MyApp.getIelggControler().getUserIconUrl("10001"))
				.openConnection();
		assertEquals(200, c.getResponseCode());
	}

	/**
	 * Changes the user's nickname through ScreenContactsDetailModify and checks it in four places:
	 * the main screen's menu, the tree, the database and the server.
	 */
	@Test
	public void ownNicknameIsChangedOnServerTreeDatabaseAndMenu() throws Exception {
		login("zhangsan");
		// ScreenMain is built before the rename so that its menu name view already exists when the
		// change is made.
		ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
		// the own page, opened first, refreshes the user's node in the tree
		Contacts own = MyApp.userInfo.getUser();
		open(own);
		// The wait compares references: it ends once the tree holds a new Contacts object for
		// 10001 in place of the one passed to the page.
		waitFor(() -> GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, "10001") != own);
		ScreenContactsDetailModify modify = Robolectric.buildActivity(ScreenContactsDetailModify.class,
				new Intent(MyApp.getContext(), ScreenContactsDetailModify.class)).setup().get();
		// The nickname field is looked up by the id password, as the modify layout names it.
		EditText name = (EditText) modify.findViewById(R.id.password);
		assertEquals("张三", name.getText().toString());
		// Empty names and names with spaces are refused with a toast before anything is sent, so
		// these two checks need no wait.
		name.setText("");
		modify.findViewById(R.id.sig_submit).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("张 三");
		modify.findViewById(R.id.sig_submit).performClick();
		assertEquals("昵称中不允许有空格", ShadowToast.getTextOfLatestToast());

		name.setText("张三丰");
		modify.findViewById(R.id.sig_submit).performClick();
		waitFor(() -> "昵称修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// Flushing the main looper runs the posted updates, so the menu text is current before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("张三丰", ((TextView) main.findViewById(R.id.user_name_tv)).getText().toString());
		assertEquals("张三丰", GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, "10001").getName());
		assertEquals("张三丰", DatabaseControler.getInstance().getContactsInfo("10001", "10001").getName());
		assertEquals("张三丰", MyApp.getIldapResultHandle().analysisGetPersonContact(
				MyApp.getIelggControler().syncGetPersonContact("10001", MyApp.userInfo.getAuthToken())).getName());
	}

	@Test
	public void contactPageShowsTheRefreshedContact() throws Exception {
		loginToMain("zhangsan");
		// the tree holds an older record of 王老师; opening her page puts the server's into the tree
		Contacts old = MyApp.getIldapResultHandle().analysisGetPersonContact(
				MyApp.getIelggControler().syncGetPersonContact("10003", MyApp.userInfo.getAuthToken()));
		// Only the signature differs from the server's record, so the page showing this value
		// proves it first rendered the record it was given.
		old.setSign("旧签名");
		GlobalOrganizationManager.updateContactsInfo(MyApp.root_org, old);
		ScreenContactDetail page = open(old);
		TextView sign = (TextView) page.findViewById(R.id.tv_sign);
		assertEquals("旧签名", sign.getText().toString());
		// Waits until the page's fetch has replaced the tree node. It then sends
		// ACTION_UPDATE_CONTACTS and flushes the looper, so the page shows the server's signature.
		waitFor(() -> GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, "10003") != old);
		page.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_CONTACTS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("大一班班主任", sign.getText().toString());
	}

	/**
	 * With isForced set, back does nothing until a nickname has been saved. With root_org null,
	 * the modify screen and the save work from the database alone.
	 */
	@Test
	public void forcedRenameWithoutLoadedTreeStaysUntilSaved() throws Exception {
		login("zhangsan");
		MyApp.root_org = null; // no organization tree in memory: the name comes from the database
		ScreenContactsDetailModify modify = Robolectric.buildActivity(ScreenContactsDetailModify.class,
				new Intent(MyApp.getContext(), ScreenContactsDetailModify.class).putExtra("isForced", true)).setup().get();
		// Tapping blank1 and then pressing back must leave the forced screen open.
		modify.findViewById(R.id.blank1).performClick();
		modify.onBackPressed();
		assertFalse(modify.isFinishing());
		((EditText) modify.findViewById(R.id.password)).setText("张三丰");
		modify.findViewById(R.id.sig_submit).performClick();
		waitFor(() -> "昵称修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("张三丰", DatabaseControler.getInstance().getContactsInfo("10001", "10001").getName());
		// After a successful save, the same back press finishes the screen.
		modify.onBackPressed();
		assertTrue(modify.isFinishing());
	}
}

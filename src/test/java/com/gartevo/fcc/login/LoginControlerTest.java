/*
 * Drives LoginControler end to end against the test server and MQTT broker reached through
 * TestMyApp.server(). The tests cover failed and successful login, auto-login from saved data,
 * token expiry, incoming IM, presence, network changes with the keep-alive alarm, client reset and
 * logout. Each test logs in zhangsan (uid 10001); some also connect seed user 10002 as a plain
 * Paho client kept in lisi, which tearDown drops before logging out. Work done on other threads is
 * awaited with waitFor, which runs the main looper until a condition holds, and broadcasts are
 * checked with sent().
 */
package com.gartevo.fcc.login;

import static com.gartevo.fcc.core.UiTests.disconnectAndLogOut;
import static com.gartevo.fcc.core.UiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gartevo.fcc.app.GlobalOrganizationManager;
import com.gartevo.fcc.app.ScreenMain;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.GlobalNotificationControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.core.NativeService;
import com.gartevo.fcc.core.TestMyApp;
import com.gartevo.fcc.core.UiTests;
import com.gartevo.fcc.utils.setPresent;
import com.galrazo.library.BaseException;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.IMContent;
import com.galrazo.library.mqtt.MessageEncode;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginControlerTest {
	private Application app;
	private MqttClient lisi;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Creates NativeService and runs its onCreate before each test's login.
		Robolectric.setupService(NativeService.class);
	}

	@After
	public void tearDown() throws Exception {
		// lisi is null unless the test called connectLisi, and disconnectAndLogOut skips a null
		// client. It always logs out, so the next test starts logged out.
		disconnectAndLogOut(lisi);
	}

	private boolean sent(String action) {
		// Walks a copy of the recorded broadcasts, so ones recorded during the loop do not change
		// the list being walked. It answers whether the action was ever broadcast in this test,
		// not whether it was broadcast since some step.
		for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** Logs in through LoginControler; returns the error code, 0 on success (then waits for MQTT). */
	private int login(String name, String password) throws Exception {
		// UiTests.login already waits for the group list reply. Here a success also waits until
		// MQTT reports logged in, so tests can rely on the broker connection right away.
		int res = UiTests.login(name, password);
		if (res == 0) {
			waitFor(LoginControler::checkIsMqttLogin);
		}
		return res;
	}

	/** The second seed user, connected to the stand-in broker with a plain MQTT client. */
	private MqttClient connectLisi(final List<String> topics) throws Exception {
		// The listener records only the topic of each arriving message and ignores its payload.
		lisi = UiTests.connectMqtt("10002", "MT_10002_test", (topic, m) -> topics.add(topic));
		return lisi;
	}

	@Test
	public void loginFillsUserSipMqttAndOrganization() throws Exception {
		// A wrong password must give error code 10101 and leave no user logged in before the
		// correct login below.
		assertEquals(10101, login("zhangsan", "wrong"));
		assertFalse(LoginControler.checkIsElggLogin());
		assertNull(MyApp.userInfo);

		assertEquals(0, login("zhangsan", "123456"));
		assertEquals("10001", MyApp.userInfo.getUid());
		assertNotNull(MyApp.userInfo.getAuthToken());
		assertEquals("张三", MyApp.userInfo.getUser().getName());
		// Each later line checks one part of login: SIP registration, presence on the broker, the
		// organization tree in memory, and the contact stored in the database.
		assertTrue(LinphoneManager.getLc().isRegistered());
		assertTrue(TestMyApp.server().isOnline("10001"));
		assertEquals("李四", GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, "10002").getName());
		assertEquals("李四", DatabaseControler.getInstance().getContactsInfo("10002", "10001").getName());
		// The two broadcasts may come after the login callback, so they are awaited rather than
		// asserted.
		waitFor(() -> sent(MyApp.ACTION_USERLOGINSUCCESS) && sent(MyApp.ACTION_FINISH_LOADING_CONTACTS));
	}

	@Test
	public void autoLoginUsesSavedCredentials() throws Exception {
		login("zhangsan", "123456");
		String oldToken = MyApp.userInfo.getAuthToken();
		// a new process: nothing in memory, only what was saved
		LoginControler.getInstance().logoutMqttAtInvalidNet();
		MyApp.mClient = null;
		MyApp.userInfo = null;
		MyApp.root_org = null;
		LoginControler.getInstance().autoLogin(new LoginControler.RegistSipHandler());
		// Elgg login is checked right after autoLogin returns. MQTT and the new token are awaited,
		// and a changed token shows a fresh login, not reuse of the old one.
		assertTrue(LoginControler.checkIsElggLogin());
		waitFor(() -> LoginControler.checkIsMqttLogin() && !oldToken.equals(MyApp.userInfo.getAuthToken()));
		assertNotNull(MyApp.root_org);
	}

	@Test
	public void expiredTokenIsRenewedAndUnknownTokenLogsOut() throws Exception {
		login("zhangsan", "123456");
		String oldToken = MyApp.userInfo.getAuthToken();
		// After the server expires the token, a direct call with it must fail with 10106. The app
		// is then expected to renew the token on its own, and the new token must work.
		TestMyApp.server().expireToken(oldToken);
		try {
			MyApp.getIelggResultHandle().analysisGetSipInfoResult(MyApp.getIelggControler().syncGetSipInfo(oldToken));
			fail();
		} catch (BaseException e) {
			assertEquals(10106, e.getStatusCode());
		}
		waitFor(() -> !oldToken.equals(MyApp.userInfo.getAuthToken()));
		assertNotNull(MyApp.getIelggResultHandle().analysisGetSipInfoResult(
				MyApp.getIelggControler().syncGetSipInfo(MyApp.userInfo.getAuthToken())).getString("number"));

		// Set up before the 10103 call, because the logout awaited below happens only if
		// ScreenMain is already listening.
		Robolectric.buildActivity(ScreenMain.class).setup();
		try {
			MyApp.getIelggResultHandle().analysisGetSipInfoResult(MyApp.getIelggControler().syncGetSipInfo("nope"));
			fail();
		} catch (BaseException e) {
			assertEquals(10103, e.getStatusCode());
		}
		// ScreenMain hears ACTION_USERLOGOUTMUSTSUCCESS and logs out
		waitFor(() -> !LoginControler.checkIsElggLogin() && MyApp.mClient == null);
	}

	@Test
	public void imFromAnotherUserIsStoredCountedAndBroadcast() throws Exception {
		login("zhangsan", "123456");
		// An IM from 10002 to 10001, encoded with MessageEncode and published with QoS 1 by lisi
		// on the personal IM topic of 10001.
		IM im = new IM("10002", "10001", 0, false, 0, false, IM.TYPE_PERSONAL, null, null, 0, 1000L);
		List<IMContent> contents = new ArrayList<IMContent>();
		contents.add(new IMContent(0, "你好"));
		im.setContent(contents);
		MqttMessage m = new MqttMessage(new MessageEncode(im).encodeIM());
		m.setQos(1);
		connectLisi(new ArrayList<String>()).publish("/e/1001/im/u/10001", m);

		// A latest-chat count of 1 shows the message was stored and counted once. The stored text
		// is then read back through its session id.
		waitFor(() -> DatabaseControler.getInstance().getLatestChatCount("10002", "10001") == 1);
		String seid = IM.createSessionId(IM.TYPE_PERSONAL, "10002", "10001");
		List<IM> stored = DatabaseControler.getInstance().getIMListBySeid(seid, "10001");
		assertEquals("你好", stored.get(0).getContent().get(0).getText());
		waitFor(() -> sent(MyApp.ACTION_RECEIVEWEIXIN));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification may be posted after the broadcast, so it is awaited under IM_NOTIFY_ID.
		waitFor(() -> shadowOf(nm).getNotification(GlobalNotificationControler.IM_NOTIFY_ID) != null);
	}

	@Test
	public void presenceFollowsWhoIsConnected() throws Exception {
		login("zhangsan", "123456");
		connectLisi(new ArrayList<String>());
		// 10002 shows as present only once the broker reports it connected. 10001 is present
		// through its own login, and 10003 never connects.
		waitFor(() -> setPresent.checkUserIsPresence("10002"));
		assertTrue(setPresent.checkUserIsPresence("10001"));
		assertFalse(setPresent.checkUserIsPresence("10003"));
		lisi.disconnect();
		// After lisi disconnects, its presence must clear and ACTION_UPDATE_PRESENCE must be
		// broadcast.
		waitFor(() -> !setPresent.checkUserIsPresence("10002") && sent(MyApp.ACTION_UPDATE_PRESENCE));
	}

	@Test
	public void networkChangeReconnectsAndKeepaliveAlarmPings() throws Exception {
		login("zhangsan", "123456");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network plus a connectivity broadcast makes the app drop MQTT. A connected
		// Wi-Fi network and a second broadcast must bring MQTT back.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> !LoginControler.checkIsMqttLogin() && sent(MyApp.ACTION_NET_DISCONNECTED));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> LoginControler.checkIsMqttLogin() && sent(MyApp.ACTION_NET_CONNECTED));

		final List<String> topics = new ArrayList<String>();
		// Subscribes before the alarm fires, so the message on the atim topic of 10001 cannot
		// arrive before lisi listens for it.
		connectLisi(topics).subscribe("/e/1001/atim/10001", 1);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm must be the keep-alive. Firing it by hand must lead to a
		// message on the topic lisi watches.
		PendingIntent keepAlive = shadowOf(am).getNextScheduledAlarm().operation;
		assertEquals(MyApp.ACTION_KEEPALIVE, shadowOf(keepAlive).getSavedIntent().getAction());
		keepAlive.send();
		waitFor(() -> topics.contains("/e/1001/atim/10001"));
	}

	@Test
	public void mqttResetForAnotherUserDisconnectsTheOldClient() throws Exception {
		login("zhangsan", "123456");
		// Resetting the client for another uid must drop the broker connection of 10001.
		MyApp.mClient.resetMQTTClient("10002", "token", app);
		waitFor(() -> !TestMyApp.server().isOnline("10001"));
	}

	@Test
	public void logOutClearsStateAndDisconnects() throws Exception {
		login("zhangsan", "123456");
		// logOut clears the login state, the organization tree, the MQTT client, the saved user
		// and SIP registration before it returns. Only leaving the broker is awaited.
		LoginControler.getInstance().logOut();
		assertFalse(LoginControler.checkIsElggLogin());
		assertNull(MyApp.root_org);
		assertNull(MyApp.mClient);
		assertNull(LoginControler.getInstance().getSavedUserInfo());
		assertFalse(LinphoneManager.getLc().isRegistered());
		waitFor(() -> !TestMyApp.server().isOnline("10001"));
	}
}

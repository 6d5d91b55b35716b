/*
 * Tests the chat screen ScreenIMChat and IM notifications, with a second MQTT client acting as the
 * other party. login, connect and publish are helpers that other test classes reuse. login starts
 * NativeService and waits for the app's MQTT session and the tree. connect opens a plain client
 * that collects the texts of the IMs it receives. publish encodes an IM addressed to 10001 and
 * publishes it. Sent messages are checked both at the peer and in DatabaseControler, and received
 * ones in the chat list or the notification manager.
 */
package com.gartevo.fcc.app;

import static com.gartevo.fcc.core.UiTests.disconnectAndLogOut;
import static com.gartevo.fcc.core.UiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.ConfigControler;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.GlobalNotificationControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.core.NativeService;
import com.gartevo.fcc.core.UiTests;
import com.gartevo.fcc.login.LoginControler;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.IMContent;
import com.galrazo.library.mqtt.MessageDecode;
import com.galrazo.library.mqtt.MessageEncode;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The chat screen sends through the stand-in broker and shows replies; an arriving IM
 * posts the notification that opens its chat, with sound and vibration only outside the do-not-disturb window. */
@RunWith(RobolectricTestRunner.class)
public class ScreenIMChatTest {
	/**
	 * Holds the current test's peer client; tearDown hands it to disconnectAndLogOut.
	 */
	private MqttClient peer;

	@After
	public void tearDown() throws Exception {
		disconnectAndLogOut(peer);
	}

	/** Logs a seed user in and waits for the MQTT connection and the organization tree. */
	static void login(String name) throws Exception {
		// The service is set up before logging in. The wait covers both the MQTT login and the
		// loaded tree, so callers can look contacts up in MyApp.root_org at once.
		Robolectric.setupService(NativeService.class);
		UiTests.login(name);
		waitFor(() -> LoginControler.checkIsMqttLogin() && MyApp.root_org != null);
	}

	/** A seed user connected to the stand-in broker with a plain MQTT client; texts of arriving IMs go to received. */
	static MqttClient connect(String uid, final List<String> received) throws Exception {
		// The client id is MT_, then the uid, then _t. Only messages on topics containing /im/ are
		// decoded, and only the text of the first content item is kept.
		return UiTests.connectMqtt(uid, "MT_" + uid + "_t", (topic, m) -> {
			if (topic.contains("/im/")) {
				received.add(new MessageDecode(topic, m.getPayload()).getIM().getContent().get(0).getText());
			}
		});
	}

	/** The peer sends a text to 10001. */
	static void publish(MqttClient peer, String sender, String text, long tsc) throws Exception {
		// Builds a personal IM from sender to 10001 with one text item. tsc is passed as the last
		// constructor argument, and each test message gets its own value.
		IM im = new IM(sender, "10001", 0, false, 0, false, IM.TYPE_PERSONAL, null, null, 0, tsc);
		List<IMContent> contents = new ArrayList<IMContent>();
		contents.add(new IMContent(0, text));
		im.setContent(contents);
		MqttMessage m = new MqttMessage(new MessageEncode(im).encodeIM());
		// QoS 1 asks the broker for at-least-once delivery, and the topic ends in the recipient
		// uid 10001.
		m.setQos(1);
		peer.publish("/e/1001/im/u/10001", m);
	}

	@Test
	public void notificationOpensTheChatAndRingsOutsideTheDoNotDisturbWindow() throws Exception {
		MyApp.isPhoneCallIdle = false; // no call in progress (another test's call screen may have left it set)
		login("zhangsan");
		peer = connect("10002", new ArrayList<String>());
		final NotificationManager nm = (NotificationManager) MyApp.getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// No chat is open when this message arrives, so it must raise IM_NOTIFY_ID. The
		// notification's saved content intent must start ScreenIMChat titled with the sender's
		// name.
		publish(peer, "10002", "下午好", 6000L);
		waitFor(() -> shadowOf(nm).getNotification(GlobalNotificationControler.IM_NOTIFY_ID) != null);
		Intent open = shadowOf(shadowOf(nm).getNotification(GlobalNotificationControler.IM_NOTIFY_ID).contentIntent)
				.getSavedIntent();
		assertEquals(ScreenIMChat.class.getName(), open.getComponent().getClassName());
		ActivityController<ScreenIMChat> controller = Robolectric.buildActivity(ScreenIMChat.class, open).setup();
		assertEquals("李四", ((TextView) controller.get().findViewById(R.id.chat_title)).getText().toString());
		// With do-not-disturb not yet switched on, both the ring and the vibrate notification are
		// posted.
		assertNotNull(shadowOf(nm).getNotification(GlobalNotificationControler.RING_ID));
		assertNotNull(shadowOf(nm).getNotification(GlobalNotificationControler.VIBRATE_ID));
		// The chat is torn down before the next messages arrive.
		controller.pause().stop().destroy();

		// do-not-disturb on: silent inside its window, sound and vibration outside it
		ConfigControler.getInstance().saveGlobalDistrub(true);
		String[][] windows = { { "00:00:00", "23:59:59" }, { "00:00:00", "00:00:01" } };
		for (int i = 0; i < 2; i++) {
			MyApp.unDisturbStartTime = windows[i][0];
			MyApp.unDisturbEndTime = windows[i][1];
			// Cancelling everything first means the ring and vibrate checks see only what this
			// message caused.
			nm.cancelAll();
			publish(peer, "10002", "第" + i + "条", 7000L + i);
			waitFor(() -> shadowOf(nm).getNotification(GlobalNotificationControler.IM_NOTIFY_ID) != null);
			// Window 0 spans the whole day, so there is no ring or vibration. Window 1 ends one
			// second after midnight, so the message falls outside it and both are posted.
			assertEquals(i == 1, shadowOf(nm).getNotification(GlobalNotificationControler.RING_ID) != null);
			assertEquals(i == 1, shadowOf(nm).getNotification(GlobalNotificationControler.VIBRATE_ID) != null);
		}
		// The static window is set to these values after the loop, so later tests do not inherit
		// the one-second window.
		MyApp.unDisturbStartTime = "08:00:00";
		MyApp.unDisturbEndTime = "15:00:00";
	}

	@Test
	public void groupMessageReachesMembers() throws Exception {
		login("zhangsan");
		final List<String> received = new ArrayList<String>();
		peer = connect("10003", received); // 王老师, a member of g1
		Group g1 = new Group("g1", "大一班家长群", null, null, 1, 3, null, null, 0);
		Intent intent = new Intent(MyApp.getContext(), ScreenIMChat.class);
		// imType 1 together with the group extra opens the chat for g1 rather than for a single
		// contact.
		intent.putExtra("imType", 1);
		intent.putExtra("group", g1);
		ScreenIMChat chat = Robolectric.buildActivity(ScreenIMChat.class, intent).setup().get();
		((EditText) chat.findViewById(R.id.chat_input)).setText("家长会");
		chat.findViewById(R.id.chat_send).performClick();
		// The send reaches the peer through the broker. The database then holds exactly that one
		// message under the group session id for 10001 and g1.
		waitFor(() -> received.contains("家长会"));
		assertEquals(1, DatabaseControler.getInstance()
				.getIMListBySeid(IM.createSessionId(IM.TYPE_GROUP, "10001", "g1"), "10001").size());
	}

	@Test
	public void sendsTextsAndShowsReplies() throws Exception {
		login("zhangsan");
		final List<String> received = new ArrayList<String>();
		peer = connect("10002", received);

		Intent intent = new Intent(MyApp.getContext(), ScreenIMChat.class);
		intent.putExtra("currentFriend", GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, "10002"));
		ScreenIMChat chat = Robolectric.buildActivity(ScreenIMChat.class, intent).setup().get();
		EditText input = (EditText) chat.findViewById(R.id.chat_input);
		ListView list = (ListView) chat.findViewById(R.id.chat_list);

		// A text of only spaces is not sent, and the list stays empty.
		input.setText("  ");
		chat.findViewById(R.id.chat_send).performClick();
		assertEquals(0, list.getAdapter().getCount());
		for (String text : new String[] { "你好", "在吗" }) {
			input.setText(text);
			chat.findViewById(R.id.chat_send).performClick();
		}
		// Both texts reach the peer in the order sent. Both are stored under the personal session
		// id, and the second is marked SEND_SUCCESS.
		waitFor(() -> received.size() == 2);
		assertEquals("你好", received.get(0));
		assertEquals("在吗", received.get(1));
		String seid = IM.createSessionId(IM.TYPE_PERSONAL, "10001", "10002");
		List<IM> stored = DatabaseControler.getInstance().getIMListBySeid(seid, "10001");
		assertEquals(2, stored.size());
		assertEquals(ScreenIMChat.SEND_SUCCESS, stored.get(1).getSendtype());

		// A reply from the peer is appended as the third list item while the chat is open.
		publish(peer, "10002", "在的", 5000L);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("在的", ((IM) list.getAdapter().getItem(2)).getContent().get(0).getText());
		// the open chat keeps its unread count at zero
		assertEquals(0, DatabaseControler.getInstance().getLatestChatCount("10002", "10001"));
	}
}

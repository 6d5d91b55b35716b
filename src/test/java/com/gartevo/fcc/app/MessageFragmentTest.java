/*
 * Robolectric tests that drive the messages tab with a second MQTT client acting as peer uid
 * 10002, using connect, publish and login from ScreenIMChatTest. One test publishes before logging
 * in and checks that both the database's latest-chat record and the chat screen hold the two
 * messages. The other publishes while ScreenMain shows the tab, then follows the row, its count
 * and the tab badge until a tap clears them. The peer field is shared with tearDown, which
 * disconnects it and logs out after each test.
 */
package com.gartevo.fcc.app;

import static com.gartevo.fcc.app.ScreenIMChatTest.connect;
import static com.gartevo.fcc.app.ScreenIMChatTest.login;
import static com.gartevo.fcc.app.ScreenIMChatTest.publish;
import static com.gartevo.fcc.core.UiTests.disconnectAndLogOut;
import static com.gartevo.fcc.core.UiTests.nextStarted;
import static com.gartevo.fcc.core.UiTests.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.LatestContactObject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** An arriving IM is listed on ScreenMain's messages tab with its unread count and badge, a
 * tap opens the chat and clears both; IMs sent while the user was logged out are listed after the next login and
 * show in their chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
	/**
	 * Set by each test so tearDown can disconnect it.
	 */
	private MqttClient peer;

	@After
	public void tearDown() throws Exception {
		disconnectAndLogOut(peer);
	}

	@Test
	public void messagesSentWhileLoggedOutArriveAtTheNextLogin() throws Exception {
		// The peer connects with an empty list before the user logs in, so both messages are sent
		// while the user is logged out.
		peer = connect("10002", new ArrayList<String>());
		// Timestamps 9000 and 9001 order the two messages, so the second one is expected as the
		// chat's newest text.
		publish(peer, "10002", "你在吗", 9000L);
		publish(peer, "10002", "回电话", 9001L);
		login("zhangsan");
		// The unread count for the chat from 10002 to 10001 reaches 2 only after login has brought
		// in both messages.
		waitFor(() -> DatabaseControler.getInstance().getLatestChatCount("10002", "10001") == 2);
		// Index 0 is read as this chat, the only conversation created in this test.
		LatestContactObject chat = DatabaseControler.getInstance().getLatestChats("10001").get(0);
		assertEquals("10002", chat.getCid());
		assertEquals("回电话", chat.getNewest());
		// the chat they belong to shows them
		Intent intent = new Intent(MyApp.getContext(), ScreenIMChat.class);
		// The chat screen takes the contact under the currentFriend extra, the same key the
		// messages tab is checked to send below.
		intent.putExtra("currentFriend", GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, "10002"));
		ActivityController<ScreenIMChat> screen = Robolectric.buildActivity(ScreenIMChat.class, intent).setup();
		// Both stored messages show in the chat list.
		assertEquals(2, ((ListView) screen.get().findViewById(R.id.chat_list)).getAdapter().getCount());
		// Pauses the chat screen before tearDown disconnects and logs out.
		screen.pause();
	}

	@Test
	public void arrivingImIsListedCountedAndClearedByATap() throws Exception {
		login("zhangsan");
		ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
		// The tab is opened before the message is published, so the list has to update while it is
		// showing.
		main.findViewById(R.id.message_tab).performClick();
		final ListView chats = (ListView) main.findViewById(R.id.message_list);
		final TextView badge = (TextView) main.findViewById(R.id.message_tab).findViewById(R.id.count_badge);

		peer = connect("10002", new ArrayList<String>());
		publish(peer, "10002", "明天见", 8000L);
		// One row, and a visible badge reading 1, show that the arriving message was both listed
		// and counted.
		waitFor(() -> chats.getCount() == 1 && badge.getVisibility() == View.VISIBLE
				&& "1".equals(badge.getText().toString()));
		View row = chats.getAdapter().getView(0, null, chats);
		assertEquals("李四", ((TextView) row.findViewById(R.id.chat_name)).getText().toString());
		assertEquals("明天见", ((TextView) row.findViewById(R.id.chat_newest)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.chat_count)).getText().toString());

		chats.performItemClick(null, 0, 0);
		// The tap starts ScreenIMChat with the sender, uid 10002, as currentFriend.
		Intent chat = nextStarted(main, ScreenIMChat.class);
		assertEquals("10002", ((Contacts) chat.getSerializableExtra("currentFriend")).getUid());
		waitFor(() -> badge.getVisibility() == View.GONE);
		// Opening the chat sets the stored unread count to 0, and a freshly drawn row then hides
		// its count view entirely (GONE).
		assertEquals(0, DatabaseControler.getInstance().getLatestChatCount("10002", "10001"));
		assertEquals(View.GONE, chats.getAdapter().getView(0, null, chats).findViewById(R.id.chat_count).getVisibility());
	}
}

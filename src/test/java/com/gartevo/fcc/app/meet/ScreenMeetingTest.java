/*
 * Runs a whole meeting against the test server and the MQTT broker. startMeeting presses the pick
 * button on ScreenMeetMain, answers the member picker with users 10002 and 10003, confirms, and
 * builds ScreenMeeting from the intent started once MyApp.globalmeet is set. watch subscribes a
 * second MQTT client, as user 10002, to the meeting's status topic and returns once status 1
 * arrives. The test ends one meeting with the confirm button and a second through ScreenMain's
 * exit menu, and each time waits for status 0 on the topic. tearDown disconnects that client and
 * logs out.
 */
package com.gartevo.fcc.app.meet;

import static com.gartevo.fcc.core.UiTests.disconnectAndLogOut;
import static com.gartevo.fcc.core.UiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.ScreenGroupEnterpriseMemberPicker;
import com.gartevo.fcc.app.ScreenMain;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.core.NativeService;
import com.gartevo.fcc.core.UiTests;
import com.gartevo.fcc.login.LoginControler;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenMeetingTest {
	/**
	 * Connected on the first watch call and reused for the second meeting.
	 */
	private MqttClient watcher;

	@After
	public void tearDown() throws Exception {
		disconnectAndLogOut(watcher);
	}

	/** Picks 李四 and 王老师 in ScreenMeetMain and starts the meeting; returns the meeting screen. */
	private ActivityController<ScreenMeeting> startMeeting(Application app) throws Exception {
		ActivityController<ScreenMeetMain> main = Robolectric.buildActivity(ScreenMeetMain.class).setup();
		main.get().findViewById(R.id.meet_pick).performClick();
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenGroupEnterpriseMemberPicker.class.getName(), pick.getComponent().getClassName());
		// The picker's member limit must equal Config.MAX_MEET_PICK_NUM.
		assertEquals(com.gartevo.fcc.core.Config.MAX_MEET_PICK_NUM, pick.getExtras().getInt("MAX_GROUPMEMBERS_NUM"));
		// Feeds the picker's result as if the user had chosen users 10002 and 10003.
		shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("dataList", new ArrayList<String>(Arrays.asList("10002", "10003"))));
		main.get().findViewById(R.id.confirm).performClick();
		// The meeting is set up asynchronously; only once globalmeet is set does ScreenMeeting's
		// intent appear in the queue.
		waitFor(() -> MyApp.globalmeet != null);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenMeeting.class.getName(), open.getComponent().getClassName());
		// Built from the started intent, so the screen sees the extras the meeting start put in
		// it.
		return Robolectric.buildActivity(ScreenMeeting.class, open).setup();
	}

	/** The server's status of the meeting as another client sees it on /conf/{mid}/status. */
	private int[] watch(String mid) throws Exception {
		// A one-element array, so the listener on the MQTT client's thread can write into it; -1
		// means nothing has arrived yet and cannot be mistaken for 0 or 1.
		final int[] status = { -1 };
		if (watcher == null) {
			watcher = UiTests.connectMqtt("10002", "MT_10002_meet", null);
		}
		watcher.subscribe("/conf/" + mid + "/status", 1, new IMqttMessageListener() {
			public void messageArrived(String t, org.eclipse.paho.client.mqttv3.MqttMessage m) throws Exception {
				status[0] = new JSONObject(new String(m.getPayload(), "UTF-8")).getInt("status");
			}
		});
		// Returns only after status 1, so a later wait for 0 cannot pass on a status read before
		// the meeting was running.
		waitFor(() -> status[0] == 1);
		return status;
	}

	@Test
	public void meetingStartsWithTwoMembersShowsStatusAndEnds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupService(NativeService.class);
		UiTests.login("zhangsan");
		waitFor(LoginControler::checkIsMqttLogin);

		ActivityController<ScreenMeeting> meeting = startMeeting(app);
		final TextView state = (TextView) meeting.get().findViewById(R.id.meet_state);
		waitFor(() -> app.getString(R.string.meet_state_running).equals(state.getText().toString()));
		ListView members = (ListView) meeting.get().findViewById(R.id.lv_list);
		assertEquals(3, members.getAdapter().getCount()); // host and the two picked
		assertTrue(members.getAdapter().getItem(1).toString().startsWith("李四"));
		int[] status = watch(MyApp.globalmeet.getId());
		// Confirm clears globalmeet at once and finishes the screen; the status topic reports 0
		// afterwards.
		meeting.get().findViewById(R.id.confirm).performClick();
		assertNull(MyApp.globalmeet);
		assertTrue(meeting.get().isFinishing());
		waitFor(() -> status[0] == 0);

		// ScreenMain's exit with a meeting running ends it first
		startMeeting(app);
		int[] second = watch(MyApp.globalmeet.getId());
		ScreenMain home = Robolectric.buildActivity(ScreenMain.class).setup().get();
		shadowOf(home).clickMenuItem(1); // the exit it posts ends the process, so the looper is not run after it
		assertNull(MyApp.globalmeet);
		// Sleeps instead of waitFor because the looper is not run after the exit; it gives up
		// after 200 tries of 50 ms, ten seconds.
		for (int i = 0; i < 200 && second[0] != 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, second[0]);
	}
}

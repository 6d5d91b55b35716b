/*
 * Robolectric tests of the call flow through ScreenCall, using the LinphoneCore obtained after
 * login, whose acceptedByRemote, receiveCall and terminatedByRemote calls let the test play the
 * remote side. setUp registers NativeService and logs in before reading the core. ScreenCall is
 * driven by the intents the app starts: nextCallScreen drains started activities up to the next
 * one aimed at ScreenCall, and deliverNext hands it to the running controller as a new intent and
 * idles the main looper before reading the fragment in the container. Outcomes are checked in the
 * stored call logs between uids 10001 and 10002 and in the broadcast that carries the latest log.
 */
package com.gartevo.fcc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.core.NativeService;
import com.gartevo.fcc.core.UiTests;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.utils.phone.PhoneUtils;
import com.galrazo.library.model.CallLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenCallTest {
	private Application app;
	private LinphoneCore lc;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupService(NativeService.class);
		UiTests.login("zhangsan");
		// Read only after login, which is when the core is fetched for the test to drive.
		lc = LinphoneManager.getLc();
	}

	@After
	public void tearDown() {
		LoginControler.getInstance().logOut();
	}

	/** The system delivering ScreenCall's next start to the running (singleTop) screen. */
	private Intent nextCallScreen() {
		Intent next;
		// Skips started activities aimed at other screens; if the queue runs out first, next is
		// null and the assert below fails.
		do {
			next = shadowOf(app).getNextStartedActivity();
		} while (next != null && !ScreenCall.class.getName().equals(next.getComponent().getClassName()));
		assertNotNull(next);
		return next;
	}

	private Fragment deliverNext(ActivityController<ScreenCall> c) {
		// newIntent delivers the intent to the existing ScreenCall, as a singleTop launch would,
		// and idling lets posted work such as a fragment swap run before the container is read.
		c.newIntent(nextCallScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return c.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private CallLog lastLog() {
		List<CallLog> logs = DatabaseControler.getInstance().getHistoryCallLogs("10001", "10002");
		// Index 0 is what the tests treat as the latest log; an empty history yields null.
		return logs.isEmpty() ? null : logs.get(0);
	}

	private boolean sentLatestCallLog() {
		// Only the first broadcast with this action is checked; it counts only if it carries the
		// latest-call-log extra.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (FragmentContactDetail.ACTION_UPDATE_LATEST_CALLLOG.equals(i.getAction())) {
				return i.getSerializableExtra(FragmentContactDetail.EXTRA_LATEST_CALLLOG) != null;
			}
		}
		return false;
	}

	@Test
	public void outgoingCallConnectsMutesSendsDtmfAndLogsOnHangUp() throws Exception {
		Intent open = new Intent(app, ScreenContactDetail.class).putExtra(FragmentContactDetail.CONTACT,
				GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, "10002"));
		ScreenContactDetail page = Robolectric.buildActivity(ScreenContactDetail.class, open).setup().get();
		android.widget.ListView pageLogs = (android.widget.ListView) page.findViewById(R.id.listView_calllog);
		// Counts the call-log rows already shown before the call; a page that has no adapter yet
		// counts as 0.
		int shown = pageLogs.getAdapter() == null ? 0 : pageLogs.getAdapter().getCount();
		page.findViewById(R.id.btn_call).performClick();
		LinphoneCall call = PhoneUtils.getCurrentCall();
		// The call to contact 10002 dials the SIP user name 8002.
		assertEquals("8002", call.getRemoteAddress().getUserName());
		Intent start = nextCallScreen();
		// The first start of ScreenCall is flagged isOutgoingInit, which brings up
		// FragmentOutgoingCallInit.
		assertTrue(start.getBooleanExtra("isOutgoingInit", false));
		ActivityController<ScreenCall> c = Robolectric.buildActivity(ScreenCall.class, start).setup();
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentOutgoingCallInit);

		// The next start switches the same screen to FragmentInCallAudio while the call is still
		// ringing out.
		Fragment f = deliverNext(c);
		assertTrue(f instanceof FragmentInCallAudio);
		TextView state = (TextView) f.getView().findViewById(R.id.call_state);
		assertEquals(app.getString(R.string.call_outgoing), state.getText().toString());
		assertEquals("李四", ((TextView) f.getView().findViewById(R.id.call_name)).getText().toString());

		lc.acceptedByRemote(call);
		// Once the remote side accepts, the state text changes from outgoing to one beginning with
		// the in-progress string.
		assertTrue(state.getText().toString().startsWith(app.getString(R.string.call_in_progress)));
		f.getView().findViewById(R.id.call_mute).performClick();
		// Mute is read back from the core, so the button must reach LinphoneCore and not only the
		// view.
		assertTrue(lc.isMicMuted());
		f.getView().findViewById(R.id.call_show_dialpad).performClick();
		android.view.ViewGroup pad = (android.view.ViewGroup) f.getView().findViewById(R.id.call_dialpad);
		pad.getChildAt(4).performClick(); // "5"
		assertEquals("5", call.getSentDtmfs());

		// Hanging up leaves no calls in the core and finishes the screen.
		f.getView().findViewById(R.id.call_hangup).performClick();
		assertEquals(0, lc.getCallsNb());
		assertTrue(c.get().isFinishing());
		CallLog log = lastLog();
		assertNotNull(log);
		// Direction 1 is what an outgoing call stores; the incoming test below expects 0.
		assertEquals(1, log.getCallDirection());
		assertEquals(LinphoneCallLog.CallStatus.Success.toInt(), log.getCallStatus());
		assertTrue(sentLatestCallLog());
		// Idling lets the open contact page handle the latest-call-log broadcast before its
		// adapter is counted again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown + 1, pageLogs.getAdapter().getCount()); // the open contact page shows it
	}

	@Test
	public void incomingCallAnswersOrIsDeclinedAsMissed() throws Exception {
		Robolectric.buildActivity(ScreenMain.class).setup(); // its linphone listener opens the call screen
		// The remote side 8002 rings the user, and ScreenMain's listener starts ScreenCall for it.
		LinphoneCall call = lc.receiveCall("sip:8002@127.0.0.1", null);
		Intent ring = nextCallScreen();
		ActivityController<ScreenCall> c = Robolectric.buildActivity(ScreenCall.class, ring).setup();
		Fragment f = c.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		assertTrue(f instanceof FragmentIncomingCall);
		f.getView().findViewById(R.id.call_answer).performClick();
		// Answering moves the call straight to StreamsRunning, and the next ScreenCall start shows
		// the in-call fragment.
		assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
		assertTrue(deliverNext(c) instanceof FragmentInCallAudio);
		// A hang-up from the remote side also finishes the screen and logs the call as a
		// successful incoming one.
		lc.terminatedByRemote(call);
		assertTrue(c.get().isFinishing());
		assertEquals(0, lastLog().getCallDirection());
		assertEquals(LinphoneCallLog.CallStatus.Success.toInt(), lastLog().getCallStatus());

		call = lc.receiveCall("sip:8002@127.0.0.1", null);
		// Built with no intent, the screen must still find the ringing call and show the fragment
		// that has the decline button.
		c = Robolectric.buildActivity(ScreenCall.class).setup();
		f = c.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		f.getView().findViewById(R.id.call_decline).performClick();
		assertTrue(c.get().isFinishing());
		// A declined incoming call is stored with the Missed status.
		assertEquals(LinphoneCallLog.CallStatus.Missed.toInt(), lastLog().getCallStatus());
	}
}

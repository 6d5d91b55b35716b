/*
 * Drives the active-call screen. A task that runs once a second rewrites the state line with the
 * elapsed time, a Linphone listener closes the screen when the call ends or fails, and buttons
 * send DTMF, mute, switch the audio route and hang up. The call is read through getCall, which
 * prefers the host's call and falls back to the current one. The timer and the listener run only
 * between onResume and onPause.
 */
package com.gartevo.fcc.app;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.utils.phone.PhoneUtils;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * 通话页面：对方、时长、静音、免提、拨号盘（DTMF）、挂断
 */
public class FragmentInCallAudio extends Fragment {

	/**
	 * Dialpad keys in on-screen order, one button per character.
	 */
	private static final String DIAL_KEYS = "123456789*0#";

	private ScreenCall activity;
	private TextView stateView, dtmfView;
	private Handler handler = new Handler();

	private Runnable durationTask = new Runnable() {
		@Override
		public void run() {
			updateState();
			// The task reschedules itself, so it keeps running until it is removed in onPause or
			// at call end.
			handler.postDelayed(this, 1000);
		}
	};

	private LinphoneCoreListenerBase listener = new LinphoneCoreListenerBase() {
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
			// Events for any other call are ignored.
			if (call != getCall()) {
				return;
			}
			if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
				handler.removeCallbacks(durationTask);
				// Stops the timer before finishCall so that no tick runs against the ended call.
				PhoneUtils.finishCall(activity, call);
			} else {
				updateState();
			}
		}
	};

	public static FragmentInCallAudio newInstance(ScreenCall activity) {
		FragmentInCallAudio fragment = new FragmentInCallAudio();
		fragment.activity = activity;
		return fragment;
	}

	public void setActivity(ScreenCall activity) {
		this.activity = activity;
	}

	/**
	 * activity must be set before this is used; newInstance sets it, or onCreateView recovers it.
	 */
	private LinphoneCall getCall() {
		LinphoneCall call = activity.getCall();
		return call != null ? call : PhoneUtils.getCurrentCall();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (activity == null) {
			// After the system recreates the fragment, the field set in newInstance is gone, so
			// the host is taken from the attached activity.
			activity = (ScreenCall) getActivity();
		}
		View view = inflater.inflate(R.layout.fragment_in_call_audio, container, false);
		PhoneUtils.showRemoteParty(view, activity);
		stateView = (TextView) view.findViewById(R.id.call_state);
		dtmfView = (TextView) view.findViewById(R.id.call_dtmf);
		final GridLayout dialpad = (GridLayout) view.findViewById(R.id.call_dialpad);
		for (int i = 0; i < DIAL_KEYS.length(); i++) {
			// The final copy gives each click listener its own key.
			final char key = DIAL_KEYS.charAt(i);
			Button button = new Button(activity);
			button.setText(String.valueOf(key));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhoneUtils.sendAndPlayDTMF(key);
					// Typed digits keep adding to this view for as long as the screen lives.
					dtmfView.append(String.valueOf(key));
				}
			});
			dialpad.addView(button);
		}
		((CompoundButton) view.findViewById(R.id.call_show_dialpad)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton b, boolean isChecked) {
						dialpad.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					}
				});
		((CompoundButton) view.findViewById(R.id.call_mute)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton b, boolean isChecked) {
						LinphoneManager.getLc().muteMic(isChecked);
					}
				});
		((CompoundButton) view.findViewById(R.id.call_speaker)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton b, boolean isChecked) {
						if (isChecked) {
							LinphoneManager.getInstance().routeAudioToSpeaker();
						} else {
							LinphoneManager.getInstance().routeAudioToReceiver();
						}
					}
				});
		view.findViewById(R.id.call_hangup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneCall call = getCall();
				if (call != null) {
					PhoneUtils.hangUp(call);
				} else {
					// With no call left, hang-up only closes the screen.
					activity.finish();
				}
			}
		});
		return view;
	}

	/** 接通后显示通话时长，否则显示正在呼叫 */
	private void updateState() {
		LinphoneCall call = getCall();
		if (call == null || stateView == null) {
			return;
		}
		LinphoneCall.State state = call.getState();
		if (state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning) {
			// Duration is in seconds; for example, 125 shows as 02:05. Minutes do not roll over
			// into hours, so 3725 shows as 62:05.
			int d = call.getDuration();
			stateView.setText(getString(R.string.call_in_progress)
					+ String.format(" %02d:%02d", d / 60, d % 60));
		} else {
			stateView.setText(R.string.call_outgoing);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		PhoneUtils.addListener(listener);
		LinphoneCall call = getCall();
		// A call that ended while paused closes the screen at once, before the timer starts.
		if (call == null || call.getState() == LinphoneCall.State.CallEnd) {
			activity.finish();
			return;
		}
		// post runs the first tick on the next main-loop pass, not after a second.
		handler.post(durationTask);
	}

	@Override
	public void onPause() {
		// Removing the timer and listener here matches onResume, so nothing updates a hidden
		// fragment.
		handler.removeCallbacks(durationTask);
		PhoneUtils.removeListener(listener);
		super.onPause();
	}
}

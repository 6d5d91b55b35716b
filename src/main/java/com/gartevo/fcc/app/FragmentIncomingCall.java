/*
 * Shows the caller for the ringing call held by ScreenCall. Answering relaunches ScreenCall,
 * declining hangs up, and a listener registered while resumed closes the call when it ends or
 * fails.
 */
package com.gartevo.fcc.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartevo.fcc.R;
import com.gartevo.fcc.utils.phone.PhoneUtils;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * 来电页面：接听 / 拒接
 */
public class FragmentIncomingCall extends Fragment {

	private ScreenCall activity;

	private LinphoneCoreListenerBase listener = new LinphoneCoreListenerBase() {
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
			// Only the host's own call counts; with no host, every event is ignored.
			if (activity != null && call == activity.getCall()
					&& (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error)) {
				// 拒接或对方挂断：记为未接
				PhoneUtils.finishCall(activity, call);
			}
		}
	};

	public static FragmentIncomingCall newInstance() {
		return new FragmentIncomingCall();
	}

	public void setActivity(ScreenCall activity) {
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (activity == null) {
			// Recovers the host when setActivity was not called, such as after the fragment is
			// recreated.
			activity = (ScreenCall) getActivity();
		}
		View view = inflater.inflate(R.layout.fragment_incoming_call, container, false);
		PhoneUtils.showRemoteParty(view, activity);
		view.findViewById(R.id.call_answer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a successful answer relaunches ScreenCall; if answering fails, this screen
				// stays.
				if (PhoneUtils.answer(activity, activity.getCall())) {
					// 已接通，由ScreenCall切换到通话页面
					startActivity(new Intent(activity, ScreenCall.class));
				}
			}
		});
		view.findViewById(R.id.call_decline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneUtils.hangUp(activity.getCall());
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener lives from onResume to onPause, so this fragment does not see a call that
		// ends while it is paused.
		PhoneUtils.addListener(listener);
	}

	@Override
	public void onPause() {
		PhoneUtils.removeListener(listener);
		super.onPause();
	}
}

/*
 * Holding screen while an outgoing call is set up. On resume, or on any call-state change other
 * than end or error, it relaunches ScreenCall once; end or error closes the screen only when no
 * calls remain.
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
 * 呼出初始页面：显示被叫，呼叫在linphone中建立后交给ScreenCall切换到通话页面
 */
public class FragmentOutgoingCallInit extends Fragment {

	private ScreenCall activity;
	/**
	 * Guards moveToCall so that ScreenCall is started at most once per fragment instance.
	 */
	private boolean moved;

	private LinphoneCoreListenerBase listener = new LinphoneCoreListenerBase() {
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
			// This listener does not filter by call, so a state change on any call moves on to the
			// call screen.
			if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
				// Closes only when the core has no calls left, so ending one of several calls
				// keeps the screen open.
				if (activity != null && lc.getCallsNb() == 0) {
					activity.finish();
				}
			} else {
				moveToCall();
			}
		}
	};

	public static FragmentOutgoingCallInit newInstance(ScreenCall activity) {
		FragmentOutgoingCallInit fragment = new FragmentOutgoingCallInit();
		fragment.activity = activity;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (activity == null) {
			activity = (ScreenCall) getActivity();
		}
		View view = inflater.inflate(R.layout.fragment_outgoing_call_init, container, false);
		PhoneUtils.showRemoteParty(view, activity);
		view.findViewById(R.id.call_hangup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneUtils.hangUp(PhoneUtils.getCurrentCall());
				// Finishes right away instead of waiting for the end event.
				activity.finish();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered before the check, so a state change just after resume is
		// still caught.
		PhoneUtils.addListener(listener);
		// 呼叫已建立（OutgoingInit），由ScreenCall重新选择页面并创建通话记录
		if (PhoneUtils.getCurrentCall() != null) {
			moveToCall();
		}
	}

	@Override
	public void onPause() {
		PhoneUtils.removeListener(listener);
		super.onPause();
	}

	private void moveToCall() {
		if (!moved && activity != null) {
			moved = true;
			startActivity(new Intent(activity, ScreenCall.class));
		}
	}
}

/*
 * Shows a small always-on-top button during a call; tapping it brings the call screen forward.
 * onCreate builds the button, adds it as an overlay window and registers a call-state listener
 * through PhoneUtils. That listener stops the service once a call ends or fails and no calls
 * remain. onDestroy then removes the window, unregisters the listener and resets
 * MyApp.isPhoneCallIdle.
 */
package com.gartevo.fcc.core;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.ScreenCall;
import com.gartevo.fcc.utils.phone.PhoneUtils;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * 通话悬浮框：通话期间显示一个小窗口，点击回到通话页面；通话全部结束后自行停止
 */
public class FloatService extends Service {

	private WindowManager windowManager;
	/**
	 * Set only after addView succeeds, so onDestroy removes the view only when it was really
	 * added.
	 */
	private View floatView;

	private LinphoneCoreListenerBase listener = new LinphoneCoreListenerBase() {
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
			// Both checks are needed: with two calls, ending one leaves getCallsNb() at 1, so the
			// button stays.
			if ((state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) && lc.getCallsNb() == 0) {
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Button button = new Button(this);
		button.setText(R.string.call_back_to_call);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FloatService.this, ScreenCall.class);
				// A Service has no task of its own, so starting an activity from it needs a new
				// task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Without overlay permission addView throws; floatView stays null, and the listener below
		// is still registered, so the service still stops when the calls end.
		try {
			windowManager.addView(button, params);
			floatView = button;
		} catch (RuntimeException e) {
			// 没有悬浮窗权限时不显示
			Log.w("FloatService", "addView: " + e);
		}
		PhoneUtils.addListener(listener);
	}

	@Override
	public void onDestroy() {
		if (floatView != null) {
			windowManager.removeView(floatView);
			floatView = null;
		}
		PhoneUtils.removeListener(listener);
		MyApp.isPhoneCallIdle = false;
		super.onDestroy();
	}
}

package com.gartevo.fcc.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.core.NativeService;
import com.tencent.bugly.crashreport.CrashReport;

public class ScreenSplash extends Activity {
	private ServiceWaitThread mThread;// 线程对象
	private Handler mHandler; // UI线程Handler

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_splash);
		mHandler = new Handler();

		// When the service is not ready yet, the wait thread starts first and then the service is
		// started. The thread always ends by calling onServiceReady, whether or not the service
		// became ready.
		if (NativeService.isReady()) { // 如果NativeService已经准备就绪了，就执行后续事件
			onServiceReady();
		} else {
			// 如果没有，则先启动线程等待，再执行后续事件
			mThread = new ServiceWaitThread();
			mThread.start();
			startService(new Intent(Intent.ACTION_MAIN)// 启动服务
					.setClass(this, NativeService.class));
		}
	}

	/**
	 * NativeService准备就绪，执行后续事件
	 */
	protected void onServiceReady() {
		// The screen moves on 1 second after readiness, so the worst case is about 3 s of waiting
		// plus 1 s here. The launch intent's data is passed on to ScreenMain. finish() takes the
		// splash screen off the back stack.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent().setClass(ScreenSplash.this,
						ScreenMain.class).setData(getIntent().getData()));
				finish();
			}
		}, 1000);
	}

	/**
	 * 该线程会在NativeService准备就绪前睡眠，最多等待3秒
	 */
	private class ServiceWaitThread extends Thread {
		/**
		 * 该方法会执行服务组件是否就绪的判断，直到NativeService准备就绪或超时为止
		 */
		@Override
		public void run() {
			// 循环等待，直到执行条件 NativeService.isReady() 满足或等待时间大于3秒
			int time = 0;
			// Polls once a second for at most 3 rounds. An interrupt ends the thread with an
			// exception, and the main screen is then never started.
			while (!NativeService.isReady() && time < 3) {
				try {
					sleep(1000);
					time++;
				} catch (InterruptedException e) {
					throw new RuntimeException(
							"waiting thread sleep() has been interrupted");
				}
			}
			// 执行后续事件
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onServiceReady();
				}
			});
			mThread = null;// 执行完后续事件设置线程对象为null
		}
	}
	
	/***************************************************************************
	 * Bugly
	 */
	private void initBugly(){
		Context context = getApplicationContext();
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", MyApp.buglyisDebug);
        if (MyApp.userInfo != null && MyApp.userInfo.getUser() != null) {
			String nickname = "";
			if (MyApp.userInfo.getUser() != null
					&& MyApp.userInfo.getUser().getName() != null) {
				nickname = "," + MyApp.userInfo.getUser().getName();
			}
			CrashReport.setUserId(MyApp.userInfo.getName() + nickname);
		} else {
			CrashReport.setUserId(getResources().getString(R.string.unknown_user));
		}
	}
}

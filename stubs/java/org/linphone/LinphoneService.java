/*
 * Stand-in for the linphone SDK's org.linphone.LinphoneService (the SIP phone's Android service).
 * No SIP stack: creating the service creates the stand-in LinphoneManager and its core, destroying
 * it destroys them. The app's core.NativeService is this service (it extends it, or starts it),
 * so isReady()/instance() are true only while a service really went through onCreate.
 */
package org.linphone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

public class LinphoneService extends Service {

	private static LinphoneService instance;

	public static boolean isReady() {
		return instance != null && LinphoneManager.isInstanciated();
	}

	public static LinphoneService instance() {
		if (isReady()) {
			return instance;
		}
		throw new RuntimeException("LinphoneService not instantiated yet");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinphoneManager.createAndStart(getApplicationContext());
		instance = this;
	}

	/** 手机（GSM）通话是否空闲：设备没有正在进行的普通电话 */
	public boolean isPhoneCallIdle() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			// without READ_PHONE_STATE the device's call state cannot be read
			return true;
		}
	}

	/** 关闭linphone：结束通话、销毁核心并停止服务 */
	public void destroy() {
		instance = null;
		LinphoneManager.destroy();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		instance = null;
		LinphoneManager.destroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

package com.gartevo.fcc.core;

import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.mqtt.MQTTClientManager;

import org.linphone.LinphoneService;
import org.robolectric.util.ReflectionHelpers;

import schoolserver.SchoolServer;

/**
 * The Application under test: once per JVM starts the school-server stand-in on free ports and, before
 * MyApp.onCreate reads it, points the server setting at it. State a previous test left in the app's
 * statics (login, MQTT, database, notifications, the linphone stand-in) is dropped first, as a new process
 * would start without it.
 */
public class TestMyApp extends MyApp {

	public static SchoolServer server() {
		try {
			return SchoolServer.shared();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onCreate() {
		if (MyApp.userInfo != null || MyApp.mClient != null) {
			LoginControler.getInstance().logOut();
		}
		DatabaseControler.close();
		if (LinphoneService.isReady()) {
			LinphoneService.instance().destroy();// the phone's calls of the previous test
		}
		// the notification singleton keeps the NotificationManager of the app it was first made in
		try {
			java.lang.reflect.Field f = GlobalNotificationControler.class.getDeclaredField("notifyControler");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		SchoolServer s = server();
		// A connect of the previous test's MQTT client ends before the broker drops its sessions: Paho never ends a
		// connect whose connection closes just after the broker's answer, and the manager's lock stays held.
		Object manager = ReflectionHelpers.getStaticField(MQTTClientManager.class, "mClientManager");
		synchronized (manager != null ? manager : s) {
			s.reset();
		}
		getSharedPreferences(SERVER_SETTING, MODE_PRIVATE).edit()
				.putString("host", "127.0.0.1")
				.putString("port", String.valueOf(s.getHttpPort()))
				.putBoolean("https", false)
				.putBoolean("ssl", false)
				.commit();
		super.onCreate();
	}
}

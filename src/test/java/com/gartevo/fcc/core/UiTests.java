package com.gartevo.fcc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.gartevo.fcc.login.LoginControler;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Shared steps of the tests: waiting on the main looper and the stand-in, logging in and out. */
public final class UiTests {
	private UiTests() {
	}

	/** Runs the main looper (advancing its clock) until cond holds; the stand-in and worker threads run meanwhile. */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (cond.call()) {
				return;
			}
			Thread.sleep(30);
		}
		fail("timed out");
	}

	/** Logs in a seed user through LoginControler and waits for the answer. */
	public static void login(String name) throws Exception {
		assertEquals(0, login(name, "123456"));
	}

	/** Logs in through LoginControler; the server's error code, 0 on success (after the login's group list reply has
	 * arrived, so that a later logout does not come before it). */
	public static int login(String name, String password) throws Exception {
		final long groupsBefore = MyApp.lastUpdateGroupListTime;
		final int[] res = { Integer.MIN_VALUE };
		LoginControler.getInstance().login(name, password, new LoginControler.LoginCallback() {
			public void onSuccess() {
				res[0] = 0;
			}

			public void onFailed(int code, String msg) {
				res[0] = code;
			}
		});
		waitFor(() -> res[0] != Integer.MIN_VALUE);
		if (res[0] == 0) {
			waitFor(() -> MyApp.lastUpdateGroupListTime != groupsBefore);
		}
		return res[0];
	}

	/** Seed user uid connected to the stand-in broker with a plain MQTT client; arriving messages go to listener
	 * (if not null). */
	public static MqttClient connectMqtt(String uid, String clientId, final IMqttMessageListener listener)
			throws Exception {
		MqttClient client = new MqttClient("tcp://127.0.0.1:" + TestMyApp.server().getMqttPort(), clientId, null);
		if (listener != null) {
			client.setCallback(new MqttCallback() {
				public void connectionLost(Throwable t) {
				}

				public void messageArrived(String topic, MqttMessage m) throws Exception {
					listener.messageArrived(topic, m);
				}

				public void deliveryComplete(IMqttDeliveryToken t) {
				}
			});
		}
		MqttConnectOptions o = new MqttConnectOptions();
		o.setUserName(uid);
		o.setPassword("123456".toCharArray());
		client.connect(o);
		return client;
	}

	/** After a test: drops the test's own MQTT client (if it connected one) and logs out. */
	public static void disconnectAndLogOut(MqttClient client) throws Exception {
		if (client != null && client.isConnected()) {
			client.disconnectForcibly(1000);
		}
		LoginControler.getInstance().logOut();
	}

	/** The next activity started from a, which must be of class c. */
	public static Intent nextStarted(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i == null ? null : i.getComponent().getClassName());
		return i;
	}
}

/*
 * Keeps at most one pending reconnect as a Timer in a singleton. Each failed attempt schedules the
 * next one through its onFailed callback, with the delay growing from count. reSet cancels the
 * pending timer and zeroes count. The client given to getInstance gates scheduling, but each
 * attempt reconnects MyApp.mClient.
 */
package com.gartevo.fcc.mqtt;

import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.galrazo.library.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * MQTT断线重连：间隔从5秒起逐次加倍，最长5分钟；连接成功或reSet后停止并从头计数。
 */
public class MQTTReconnect {

	private static final long FIRST_DELAY = 5000;
	private static final long MAX_DELAY = 300000;

	private static MQTTReconnect instance;
	private MQTTClientManager client;
	private Timer timer;
	private int count = 0;

	private MQTTReconnect() {
	}

	public static synchronized MQTTReconnect getInstance(MQTTClientManager client) {
		if (instance == null) {
			instance = new MQTTReconnect();
		}
		// A null argument keeps the previously stored client.
		if (client != null) {
			instance.client = client;
		}
		return instance;
	}

	/** 停止重连并清零计数 */
	public synchronized void reSet() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		count = 0;
	}

	/** 安排下一次重连（已安排时不重复） */
	public synchronized void startReConnect() {
		if (timer != null || client == null || !LoginControler.checkIsElggLogin()) {
			return;
		}
		// With count 0 through 5 the delay is 5000, 10000, 20000, 40000, 80000 and 160000 ms; from
		// 6 on, 5000<<6 = 320000 is capped to 300000, and limiting the shift keeps the value from
		// growing further.
		long delay = Math.min(FIRST_DELAY << Math.min(count, 6), MAX_DELAY);
		count++;
		LogUtils.w("MQTTReconnect", "reconnect in " + delay + " ms");
		final Timer t = new Timer();
		timer = t;
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (MQTTReconnect.this) {
					// If reSet or a newer schedule has replaced this timer, this run is stale and
					// does nothing.
					if (timer != t) {
						return;
					}
					// Cleared before reconnecting so that onFailed can schedule the next attempt.
					timer = null;
				}
				MQTTClientManager c = MyApp.mClient;
				if (c == null || !LoginControler.checkIsElggLogin()) {
					return;
				}
				// If the connection is already up, the backoff is reset instead of reconnecting.
				if (c.checkIsConnect()) {
					reSet();
					return;
				}
				c.reConnect(new MQTTClientManager.ConnectCallBack() {
					public void onSuccess() {
					}

					public void onFailed() {
						startReConnect();
					}
				});
			}
		}, delay);
	}
}

/*
 * Keeps the server told of the user's own presence through the shared MyApp.mClient.
 * handleUserPresence sends PRES_ONLINE while ActivityLifecycleManager.isActive is true and
 * PRES_AWAY otherwise. It sends nothing unless the client exists, is connected and
 * LoginControler.checkIsElggLogin passes. setPresence first records the uid as online in
 * MyApp.presenceManager, then asks the server for presence.
 */
package com.gartevo.fcc.mqtt;

import com.gartevo.fcc.core.ActivityLifecycleManager;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.galrazo.library.model.PresenceMessage;

/**
 * 在线状态：前台为在线(1)、后台为离开(2)，连接后登记自己在线并取全量在线表。
 */
public class PresenceHandler {

	public static final int PRES_ONLINE = 1;
	public static final int PRES_AWAY = 2;

	/** 按程序前后台状态上报自己的在线状态 */
	public static void handleUserPresence() {
		MQTTClientManager client = MyApp.mClient;
		if (client != null && client.checkIsConnect() && LoginControler.checkIsElggLogin()) {
			client.sendSetPresStatusMessage(ActivityLifecycleManager.isActive ? PRES_ONLINE : PRES_AWAY);
		}
	}

	/** 连接成功后：本地记下自己在线，并向服务器取全量在线表（回复由messageManager处理） */
	public static void setPresence(String uid, MessageManager messageManager) {
		if (uid == null) {
			return;
		}
		// Written before the client check, so the local entry exists even when no client is
		// available.
		MyApp.presenceManager.put(uid, new PresenceMessage(uid, PresenceMessage.STATUS_ONLINE));
		MQTTClientManager client = MyApp.mClient;
		if (client != null) {
			client.sendPresGetMessage(1);
		}
	}

	public void cancel() {
	}
}

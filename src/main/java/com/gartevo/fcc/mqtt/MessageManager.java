/*
 * Dispatches each decoded MQTT message by type to a handler that writes to DatabaseControler,
 * updates shared MyApp state, shows notifications and sends broadcasts. syncOfflineMessages sends
 * server-held messages through the same IM path. The handlers read the login uid from
 * MyApp.userInfo; handleMessage checks the login first, but syncOfflineMessages does not. After
 * destroy clears context, broadcasts and meeting handling stop, while database writes and
 * notifications continue.
 */
package com.gartevo.fcc.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gartevo.fcc.app.GlobalOrganizationManager;
import com.gartevo.fcc.app.ScreenIMChat;
import com.gartevo.fcc.core.ActivityLifecycleManager;
import com.gartevo.fcc.core.AppConfig;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.GlobalNotificationControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.galrazo.library.BaseException;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.LatestContactObject;
import com.galrazo.library.model.LightAppMessage;
import com.galrazo.library.model.PresenceMessage;
import com.galrazo.library.model.PublicAccount;
import com.galrazo.library.mqtt.MessageDecode;
import com.galrazo.library.utils.LogUtils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 处理MQTT收到的所有消息：IM入库并更新最近会话、未读数，广播并通知；在线状态更新到MyApp.presenceManager；
 * 会议状态广播给会议界面；轻应用消息和群组通知入库并通知。
 */
public class MessageManager {

	private static final String TAG = "MessageManager";
	/** 会议状态广播，extra "mid"、"status"(int)、"json"(消息体) */
	public static final String ACTION_MEETING_STATUS = "com.gartevo.fcc.ACTION_MEETING_STATUS";

	private Context context;

	public MessageManager(Context context) {
		this.context = context;
	}

	public void handleMessage(MessageDecode decode) {
		// All messages are dropped when no user with a token and uid is present.
		if (decode == null || !LoginControler.checkIsElggLogin()) {
			return;
		}
		switch (decode.getType()) {
		case MessageDecode.TYPE_IM:
			handleIM(decode.getIM());
			break;
		case MessageDecode.TYPE_PRESENCE:
			handlePresence(decode);
			break;
		case MessageDecode.TYPE_MEETING:
			handleMeeting(decode.getJson());
			break;
		case MessageDecode.TYPE_LIGHTAPP:
			handleLightAppMessage(decode.getLightAppMessage());
			break;
		case MessageDecode.TYPE_GROUP_NOTIFY:
			handleGroupNotify(decode.getJson());
			break;
		default:
			LogUtils.w(TAG, "unhandled topic " + decode.getTopic());
			break;
		}
	}

	/** 会话类型：0 个人，1 群组，2 公众号 */
	private static int getImType(IM im) {
		switch (im.getMessagetype()) {
		case IM.TYPE_GROUP:
			return 1;
		case IM.TYPE_PUBLIC:
			return 2;
		default:
			return 0;
		}
	}

	/** 登录后取回离线期间服务器保存的消息，按收到的消息处理（已有的按messageid跳过） */
	public void syncOfflineMessages() {
		try {
			String json = MyApp.getIelggControler().syncGetSyncMessage(MyApp.userInfo.getAuthToken(), 0);
			Bundle bundle = MyApp.getIelggResultHandle().analysisGetSyncMessage(json);
			// A null bundle or a missing list means nothing is processed.
			ArrayList<IM> list = bundle == null ? null : bundle.<IM>getParcelableArrayList("imList");
			if (list != null) {
				for (IM im : list) {
					handleIM(im);
				}
			}
		} catch (BaseException e) {
			LogUtils.w(TAG, "syncOfflineMessages " + e.getStatusCode());
		}
	}

	private void handleIM(IM im) {
		if (im == null || im.getSender() == null) {
			return;
		}
		String loginUid = MyApp.userInfo.getUid();
		int imType = getImType(im);
		// 自己发到群里的消息已在发送时入库
		if (imType == 1 && loginUid.equals(im.getSender())) {
			return;
		}
		if (im.getMessageid() == null) {
			// Messages without an id get one from their timestamps, so the duplicate check below
			// still works.
			im.setMessageid(IM.createMessageId(im.getTsc(), im.getTss()));
		}
		if (im.getSeid() == null) {
			im.setSeid(IM.createSessionId(im.getMessagetype(), im.getSender(), im.getReceiver()));
		}
		DatabaseControler db = DatabaseControler.getInstance();
		// A message id already stored for this user is skipped, so replayed offline messages are
		// not saved or shown twice.
		if (db.isIMExist(im.getMessageid(), loginUid)) {
			return;
		}
		String cid;
		// The conversation key is the receiver for group and self messages and the sender for
		// personal and public ones.
		if (imType == 1 || im.getMessagetype() == IM.TYPE_SELF) {
			cid = im.getReceiver();
		} else {
			cid = im.getSender();
		}
		// The creation time is overwritten with the local receive time, and the message starts
		// unread.
		im.setCreattime(System.currentTimeMillis());
		im.setIsread(false);
		long id = db.saveIMToDB(im, loginUid);
		im.setId(id);
		// The database row id is set on the message before the latest-chat update and the
		// broadcast that carries it.
		db.updateLatestChat(imType, cid, loginUid, im);
		if (context != null) {
			Intent intent = new Intent(MyApp.ACTION_RECEIVEWEIXIN);
			intent.putExtra("imType", imType);
			intent.putExtra("cid", cid);
			intent.putExtra("im", im);
			context.sendBroadcast(intent);
		}
		showNotification(im, imType, cid);
	}

	/** 会话不在前台时发出消息通知（点击进入该会话），并按设置响铃、振动 */
	private void showNotification(IM im, int imType, String cid) {
		// No notification is shown when that conversation's chat screen is open.
		if (ScreenIMChat.isShowing(cid)) {
			return;
		}
		Object obj;
		String name;
		if (imType == 1) {
			Group group = DatabaseControler.getInstance().getGroup(cid, MyApp.userInfo.getUid());
			// When the group or contact cannot be found, a placeholder built from the id is used
			// and the id serves as the display name.
			obj = group != null ? group : new Group(cid, 0);
			name = group != null ? group.getName() : cid;
		} else if (imType == 2) {
			obj = new PublicAccount(cid, cid, null, null);
			name = cid;
		} else {
			Contacts c = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, im.getSender());
			obj = c != null ? c : new Contacts(cid, null, cid);
			name = c != null ? c.getName() : cid;
		}
		// The notification shows the text of the first content entry, or "" when there is none.
		String text = im.getContent() != null && !im.getContent().isEmpty() && im.getContent().get(0).getText() != null
				? im.getContent().get(0).getText() : "";
		GlobalNotificationControler notification = GlobalNotificationControler.getInstance();
		notification.showRingNotification();
		notification.showVibrateNotification();
		notification.showIMNotification2(name + ":" + text, imType, obj);
	}

	/** 轻应用消息：该应用的会话未读数加1，应用页面不在前台时发通知（点击进入应用页面） */
	private void handleLightAppMessage(LightAppMessage lam) {
		String loginUid = MyApp.userInfo.getUid();
		DatabaseControler db = DatabaseControler.getInstance();
		// For example, app id "7" gives type 1007, and the stored unread count for 1007 plus one
		// becomes the chat's count.
		int type = Integer.parseInt(lam.getLight_app_id()) + 1000;
		LatestContactObject chat = AppConfig.lightAppMessageToLatertContactObject(lam,
				db.getAllAppNotRead(loginUid, type) + 1);
		// A null conversion result means nothing is saved, notified or broadcast.
		if (chat == null) {
			return;
		}
		db.saveLightAppChat(chat, loginUid);
		// No notification is shown while that light app's page is showing.
		if (!lam.getLight_app_id().equals(ActivityLifecycleManager.showingLAppID)) {
			GlobalNotificationControler.getInstance().showLAppNotification(chat, chat.getName() + ":" + lam.getTitle());
		}
		if (context != null) {
			context.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
		}
	}

	/** 群组通知（如被加入群组）：入库、发通知、刷新群组列表 */
	private void handleGroupNotify(JSONObject json) {
		DatabaseControler.getInstance().saveGroupNotify(json, MyApp.userInfo.getUid());
		GlobalNotificationControler.getInstance().showGroupNotification(json.optString("text"));
		AppConfig.asyncGetAllGroup();
		if (context != null) {
			context.sendBroadcast(new Intent(MyApp.ACTION_NEW_GROUP_NOTIFY));
		}
	}

	private void handlePresence(MessageDecode decode) {
		if (decode.getPresenceList() == null) {
			return;
		}
		if (decode.isAllPresence()) {
			// A full list replaces the whole map, while a partial list only overwrites the entries
			// it contains.
			MyApp.presenceManager.clear();
		}
		for (PresenceMessage p : decode.getPresenceList()) {
			MyApp.presenceManager.put(p.getUid(), p);
		}
		// 自己始终在线
		String loginUid = MyApp.userInfo.getUid();
		// Self is added as online only when missing, so a status for self sent by the server is
		// kept.
		if (!MyApp.presenceManager.containsKey(loginUid)) {
			MyApp.presenceManager.put(loginUid, new PresenceMessage(loginUid, PresenceMessage.STATUS_ONLINE));
		}
		if (context != null) {
			context.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_PRESENCE));
		}
	}

	private void handleMeeting(JSONObject json) {
		// The only effects here are broadcasts, so the message is dropped without a context.
		if (json == null || context == null) {
			return;
		}
		Intent intent = new Intent(ACTION_MEETING_STATUS);
		intent.putExtra("mid", json.optString("mid"));
		intent.putExtra("status", json.optInt("status"));
		intent.putExtra("json", json.toString());
		context.sendBroadcast(intent);
		// optInt gives 0 for a missing status too, so a message without a status also sends the
		// meeting-end broadcast.
		if (json.optInt("status") == 0) {
			context.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_MEET_END));
		}
	}

	/**
	 * After this call, messages are still saved and notified, but no broadcasts are sent and
	 * meeting messages are ignored.
	 */
	public void destroy() {
		context = null;
	}
}

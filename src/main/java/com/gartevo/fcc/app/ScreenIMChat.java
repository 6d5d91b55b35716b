/*
 * Opens one conversation chosen by the intent extras, shows its stored messages and sends new text
 * messages. readExtras fixes cid and title. The message type, login uid and cid give the session
 * id that loadMessages uses to read history. A sent message is stored as SENDING, shown at once
 * and handed to the MQTT client, then setSendResult rewrites it as sent or failed. While resumed,
 * the screen publishes its cid through showingCid and clears unread counts, and a receiver reloads
 * when a new message for this cid is broadcast.
 */
package com.gartevo.fcc.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.GlobalNotificationControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.mqtt.MQTTClientManager;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.IMContent;
import com.galrazo.library.model.PublicAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面。extra："imType"（0 个人，1 群组，2 公众号），"currentFriend"（Contacts）、"group"（Group）
 * 或 "publicAccount"（PublicAccount），"content"（预填的文字）。
 * 显示会话的历史消息；发送的消息先入库，再经 MyApp.mClient 发送，按回调标为已发送或发送失败。
 */
public class ScreenIMChat extends Activity {

	/** 消息发送状态（IM.sendtype） */
	public static final int SEND_SUCCESS = 0;
	public static final int SEND_FAILED = 1;
	public static final int SENDING = 2;

	/** 正在显示的会话（对方uid或群id），没有时为null */
	private static volatile String showingCid;

	private int imType;
	private String cid;
	private String seid;
	private String loginUid;
	private String title;
	private EditText input;
	private ListView listView;
	/**
	 * In-memory copy of the session's messages; reloaded from the database on incoming messages
	 * and appended to directly on send.
	 */
	private final List<IM> messages = new ArrayList<IM>();
	private ChatAdapter adapter;
	private BroadcastReceiver receiver;

	/** 该会话的聊天界面是否正在显示（此时新消息不发通知） */
	public static boolean isShowing(String cid) {
		// A null cid never matches, and nothing matches while no chat screen is resumed.
		return cid != null && cid.equals(showingCid);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_im_chat);
		// Closes at once without a login or a usable conversation; onDestroy copes because
		// receiver is still null then.
		if (!LoginControler.checkIsElggLogin() || !readExtras(getIntent())) {
			finish();
			return;
		}
		loginUid = MyApp.userInfo.getUid();
		// This session id keys every history read in loadMessages.
		seid = IM.createSessionId(IM.getMessageDetialType(imType), loginUid, cid);
		((TextView) findViewById(R.id.chat_title)).setText(title);
		input = (EditText) findViewById(R.id.chat_input);
		String content = getIntent().getStringExtra("content");
		if (content != null) {
			input.setText(content);
		}
		listView = (ListView) findViewById(R.id.chat_list);
		adapter = new ChatAdapter();
		listView.setAdapter(adapter);
		findViewById(R.id.chat_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText(input.getText().toString());
			}
		});
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts for other conversations are ignored; a match reloads history and
				// clears the unread count again, since the chat is open.
				if (cid.equals(intent.getStringExtra("cid"))) {
					loadMessages();
					clearUnread();
				}
			}
		};
		IntentFilter filter = new IntentFilter(MyApp.ACTION_RECEIVEWEIXIN);
		// From API 33 a runtime receiver must say whether it is exported; this one takes only
		// broadcasts from the app itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		loadMessages();
	}

	/** 读出会话对象，不完整时返回false */
	private boolean readExtras(Intent intent) {
		// Any type other than 1 or 2 is read as a person chat.
		imType = intent.getIntExtra("imType", 0);
		if (imType == 1) {
			Group group = (Group) intent.getSerializableExtra("group");
			if (group == null) {
				return false;
			}
			cid = group.getId();
			title = group.getName();
		} else if (imType == 2) {
			PublicAccount account = (PublicAccount) intent.getSerializableExtra("publicAccount");
			if (account == null) {
				return false;
			}
			cid = account.getUid();
			title = account.getName();
		} else {
			Contacts friend = (Contacts) intent.getSerializableExtra("currentFriend");
			if (friend == null) {
				return false;
			}
			cid = friend.getUid();
			title = friend.getName();
		}
		// A conversation with a null id counts as incomplete.
		return cid != null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on resume and cleared on pause, so isShowing is true only while this screen is in
		// front.
		showingCid = cid;
		clearUnread();
	}

	@Override
	protected void onPause() {
		super.onPause();
		showingCid = null;
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			// The receiver is null when onCreate ended early, so there is nothing to unregister
			// then.
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	/** 清除该会话的未读数和消息通知，并通知消息页和角标刷新 */
	private void clearUnread() {
		if (cid == null || !LoginControler.checkIsElggLogin()) {
			return;
		}
		// Zeroes this chat's stored count, cancels the IM status-bar notification and broadcasts
		// so the message tab refreshes its badge.
		DatabaseControler.getInstance().updateLatestChatCount(cid, loginUid, 0);
		GlobalNotificationControler.getInstance().cancelIMNotification();
		sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
	}

	private void loadMessages() {
		messages.clear();
		messages.addAll(DatabaseControler.getInstance().getIMListBySeid(seid, loginUid));
		adapter.notifyDataSetChanged();
		// Scrolls to the newest message, which is last in the list.
		listView.setSelection(messages.size() - 1);
	}

	/** 发送一条文字消息：入库、更新最近会话、经MQTT发送，空文字不发送 */
	private void sendText(String text) {
		// Empty or whitespace-only text is neither sent nor stored.
		if (TextUtils.isEmpty(text) || text.trim().length() == 0) {
			return;
		}
		long now = System.currentTimeMillis();
		// The new message is outgoing and SENDING; its creation time also feeds the message id and
		// later finds the row in setSendResult.
		final IM im = new IM(loginUid, cid, now, true, SENDING, false, IM.getMessageDetialType(imType),
				IM.createMessageId(now, 0), seid, 0, now);
		List<IMContent> contents = new ArrayList<IMContent>();
		contents.add(new IMContent(0, text));
		im.setContent(contents);
		final DatabaseControler db = DatabaseControler.getInstance();
		// The database id is stored back on the message.
		im.setId(db.saveIMToDB(im, loginUid));
		// Updates the recent-chat entry so the message page shows this as the newest text.
		db.updateLatestChat(imType, cid, loginUid, im);
		input.setText("");
		// Appended directly instead of reloading the whole history.
		messages.add(im);
		adapter.notifyDataSetChanged();
		sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
		MQTTClientManager client = MyApp.mClient;
		// With no client, or a disconnected one, the message is marked failed at once.
		if (client == null || !client.checkIsConnect()) {
			setSendResult(im, false);
			return;
		}
		client.sendMessage(imType, im, new MQTTClientManager.SendCallback() {
			@Override
			public void load(boolean isSuccess) {
				setSendResult(im, isSuccess);
			}
		});
	}

	private void setSendResult(IM im, boolean isSuccess) {
		im.setSendtype(isSuccess ? SEND_SUCCESS : SEND_FAILED);
		// The row is found by creation time, and the new send state is written back.
		DatabaseControler.getInstance().updateTheSendMessage(this, im.getCreattime(), 0, null, im.getSendtype());
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private String getSenderName(String uid) {
		Contacts c = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid);
		// Falls back to the uid when the sender is not in the organization tree or has no name.
		return c != null && c.getName() != null ? c.getName() : uid;
	}

	private class ChatAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.chat_item, parent, false);
			}
			IM im = messages.get(position);
			// Own messages align to the end, others to the start.
			boolean isMine = loginUid.equals(im.getSender());
			((LinearLayout) convertView).setGravity(isMine ? Gravity.END : Gravity.START);
			((TextView) convertView.findViewById(R.id.chat_item_name)).setText(getSenderName(im.getSender()));
			StringBuilder text = new StringBuilder();
			if (im.getContent() != null) {
				for (IMContent content : im.getContent()) {
					// Each part adds its text or, if it has none, its content name; parts with
					// neither add nothing.
					if (content.getText() != null) {
						text.append(content.getText());
					} else if (content.getContentName() != null) {
						text.append(content.getContentName());
					}
				}
			}
			((TextView) convertView.findViewById(R.id.chat_item_text)).setText(text);
			TextView state = (TextView) convertView.findViewById(R.id.chat_item_state);
			// Only the user's own failed or still-sending messages get a status label; otherwise a
			// recycled row's label is cleared.
			if (isMine && im.getSendtype() == SEND_FAILED) {
				state.setText(R.string.chat_send_failed);
			} else if (isMine && im.getSendtype() == SENDING) {
				state.setText(R.string.chat_sending);
			} else {
				state.setText("");
			}
			return convertView;
		}
	}
}

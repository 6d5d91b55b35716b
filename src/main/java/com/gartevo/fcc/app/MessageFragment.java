/*
 * Shows the logged-in user's recent conversations from the database, one row per person, group,
 * public account or light-app chat, with name, icon, latest text, time and unread count. onResume
 * and handleBroadCast both call updateList, which refills the shared chats list and notifies the
 * adapter, so the list mirrors the database instead of being patched in place. A tapped row goes
 * to openChat, which picks the target screen by chat type, zeroes that chat's unread count and
 * broadcasts a badge refresh. handleBroadCast also shows or hides a banner for the network and
 * MQTT connection state.
 */
package com.gartevo.fcc.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.ldap.LDAPControler;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.utils.URLUtils;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.LatestContactObject;
import com.galrazo.library.model.PublicAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息页：最近会话列表（latestchat表），个人、群组和轻应用会话，显示名称、头像、最新消息、时间和未读数。
 * 点击打开会话并清除其未读数；ScreenMain把新消息、网络和MQTT连接等广播交给handleBroadCast。
 */
public class MessageFragment extends Fragment {

	/** latestchat.type：个人 0，群组 1，公众号 2，轻应用为应用id+1000 */
	private static final int TYPE_LAPP_BASE = 1000;

	private ListView listView;
	private TextView netStateView;
	private TextView emptyView;
	/**
	 * Backing list shared by the adapter, the item click handler and the unread search; only
	 * updateList replaces its contents.
	 */
	private final List<LatestContactObject> chats = new ArrayList<LatestContactObject>();
	private ChatListAdapter adapter;

	public static MessageFragment newInstance() {
		return new MessageFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message, container, false);
		listView = (ListView) view.findViewById(R.id.message_list);
		netStateView = (TextView) view.findViewById(R.id.message_net_state);
		emptyView = (TextView) view.findViewById(R.id.message_empty);
		adapter = new ChatListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes chats directly because the list has no header rows.
				openChat(chats.get(position));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up unread counts cleared in the chat screen and messages
		// stored while this fragment was hidden.
		updateList();
	}

	/** ScreenMain转来的广播 */
	public void handleBroadCast(String action) {
		// Network-connected and MQTT events share one check: the MQTT banner shows only when a
		// client exists and reports disconnected, so a null client hides the banner. Every action,
		// including unknown ones, ends in a list reload.
		if (MyApp.ACTION_NET_DISCONNECTED.equals(action)) {
			showState(R.string.net_disconnected);
		} else if (MyApp.ACTION_NET_CONNECTED.equals(action) || MyApp.ACTION_MQTT_CONNECT_EVENT.equals(action)) {
			if (MyApp.mClient != null && !MyApp.mClient.checkIsConnect()) {
				showState(R.string.mqtt_disconnected);
			} else {
				showState(0);
			}
		}
		updateList();
	}

	private void showState(int resId) {
		// Broadcasts can arrive before onCreateView has found the view; then nothing is shown.
		if (netStateView == null) {
			return;
		}
		// Zero is the hide signal, not a string resource.
		if (resId == 0) {
			netStateView.setVisibility(View.GONE);
		} else {
			netStateView.setText(resId);
			netStateView.setVisibility(View.VISIBLE);
		}
	}

	/** 从数据库重新读取会话列表 */
	private void updateList() {
		// Skips calls that arrive before the view exists or after the fragment is detached.
		if (adapter == null || !isAdded()) {
			return;
		}
		chats.clear();
		// Without a login the list stays empty and the empty view is shown.
		if (LoginControler.checkIsElggLogin()) {
			chats.addAll(DatabaseControler.getInstance().getLatestChats(MyApp.userInfo.getUid()));
		}
		emptyView.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	/** 双击消息标签：移到下一个有未读消息的会话 */
	public void moveToNextUnreadCountPosition() {
		if (listView == null || chats.isEmpty()) {
			return;
		}
		int n = chats.size();
		// The search starts one row past the first visible row and wraps, so repeated taps cycle
		// through unread chats. Example: with five chats and first visible row 3, it checks 4, 0,
		// 1, 2, 3.
		int start = listView.getFirstVisiblePosition() + 1;
		for (int i = 0; i < n; i++) {
			int pos = (start + i) % n;
			if (chats.get(pos).getChatCount() > 0) {
				listView.setSelection(pos);
				return;
			}
		}
	}

	private void openChat(LatestContactObject chat) {
		String loginUid = MyApp.userInfo.getUid();
		String cid = chat.getCid();
		Intent intent = new Intent(getActivity(), ScreenIMChat.class);
		int type = chat.getType();
		// Type 1 is a group, 2 a public account and 0 a person; any other type, light-app types
		// included, opens the web browser.
		if (type == 1) {
			Group group = DatabaseControler.getInstance().getGroup(cid, loginUid);
			if (group == null) {
				// A group missing from the database still opens, with its id as the name.
				group = new Group(cid, 0);
				group.setName(cid);
			}
			intent.putExtra("imType", 1);
			intent.putExtra("group", group);
		} else if (type == 2) {
			intent.putExtra("imType", 2);
			intent.putExtra("publicAccount", new PublicAccount(cid, getChatName(chat), null, null));
		} else if (type == 0) {
			Contacts friend = findContact(cid);
			if (friend == null) {
				friend = new Contacts(cid, null, cid);
			}
			intent.putExtra("imType", 0);
			intent.putExtra("currentFriend", friend);
		} else {
			// 轻应用会话：与轻应用通知相同，多条消息进入应用页面，否则进入目标页面
			intent = new Intent(getActivity(), ScreenWebBrowser.class);
			// More than one unread message opens the app's page; one or none opens the message's
			// target page.
			String url = chat.getChatCount() > 1 ? chat.getLappUrl() : chat.getTargetURL();
			intent.putExtra("url", URLUtils.changeURL(url, loginUid, MyApp.userInfo.getEguid(),
					MyApp.userInfo.getAuthToken(), "", "", MyApp.currentChildId, false));
			intent.putExtra("title", "");
			intent.putExtra("lappID", "" + cid);
		}
		// The unread count is cleared before the chat opens; the list itself refreshes in onResume
		// on return.
		DatabaseControler.getInstance().updateLatestChatCount(cid, loginUid, 0);
		startActivity(intent);
		getActivity().sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
	}

	private static Contacts findContact(String uid) {
		// Looks in the in-memory organization tree first, and falls back to the database only when
		// user info is present.
		Contacts c = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid);
		if (c == null && MyApp.userInfo != null) {
			c = DatabaseControler.getInstance().getContactsInfo(uid, MyApp.userInfo.getUid());
		}
		return c;
	}

	private String getChatName(LatestContactObject chat) {
		String cid = chat.getCid();
		int type = chat.getType();
		// Public accounts and light apps use their stored name; other types look the name up,
		// falling back to the id.
		if (type >= TYPE_LAPP_BASE || type == 2) {
			return chat.getName() != null ? chat.getName() : cid;
		}
		if (type == 1) {
			Group group = DatabaseControler.getInstance().getGroup(cid, MyApp.userInfo.getUid());
			return group != null && group.getName() != null ? group.getName() : cid;
		}
		// A person chat whose id is the user's own uid is labelled with the "my computer" string.
		if (cid != null && cid.equals(MyApp.userInfo.getUid())) {
			return getString(R.string.menu_my_computer);
		}
		Contacts c = findContact(cid);
		return c != null && c.getName() != null ? c.getName() : cid;
	}

	private class ChatListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chats.size();
		}

		@Override
		public Object getItem(int position) {
			return chats.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.message_item, parent, false);
			}
			LatestContactObject chat = chats.get(position);
			((TextView) convertView.findViewById(R.id.chat_name)).setText(getChatName(chat));
			((TextView) convertView.findViewById(R.id.chat_newest)).setText(chat.getNewest());
			long time = chat.getTime();
			((TextView) convertView.findViewById(R.id.chat_time)).setText(DateUtils.isToday(time)
					? DateFormat.format("HH:mm", time) : DateFormat.format("MM-dd", time));
			TextView count = (TextView) convertView.findViewById(R.id.chat_count);
			if (chat.getChatCount() > 0) {
				// Counts above 99 show as "99+"; zero hides the badge so a recycled row does not
				// keep an old number.
				count.setText(chat.getChatCount() > 99 ? "99+" : String.valueOf(chat.getChatCount()));
				count.setVisibility(View.VISIBLE);
			} else {
				count.setVisibility(View.GONE);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.chat_icon);
			if (chat.getType() == 0) {
				// The default icon is set first so a recycled row does not show the previous
				// chat's avatar while the user icon loads asynchronously.
				icon.setImageResource(MyApp.defaultIconResId);
				LDAPControler.getInstance().asyncGetUserIcon(chat.getCid(),
						LDAPControler.createUserIconPath(chat.getCid()), icon);
			} else if (chat.getType() >= TYPE_LAPP_BASE) {
				icon.setImageResource(R.drawable.light_app_default);
			} else {
				// Groups, public accounts and other types below the light-app range share the
				// group icon.
				icon.setImageResource(R.drawable.default_group_icon);
			}
			return convertView;
		}
	}
}

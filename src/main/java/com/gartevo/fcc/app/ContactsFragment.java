/*
 * Builds the contacts page as one flat list of typed rows. At the top level the rows are headed
 * sections of favourite contacts, groups and the root organization's children; inside a department
 * they are an up row followed by its sub-departments and visible members. orgStack holds how deep
 * the user has gone, and refresh rebuilds rows from it and from the database every time. Typing in
 * the search box swaps the list for a results view that SearchContacts fills asynchronously, and
 * clearing the box swaps back. Clicks open contact details or group chats, or open a department.
 */
package com.gartevo.fcc.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.adapter.SearchResultAdapter;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.ldap.LDAPControler;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.model.CallLogWrapper;
import com.gartevo.fcc.model.ContactBeanSearchItem;
import com.gartevo.fcc.model.ContactSearchItem;
import com.gartevo.fcc.model.GroupSearchItem;
import com.gartevo.fcc.model.OrganizationSearchItem;
import com.gartevo.fcc.model.SearchResultModel;
import com.gartevo.fcc.model.SearchType;
import com.gartevo.fcc.utils.SearchContacts;
import com.gartevo.fcc.utils.view.GeneralContactsListView;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.Organization;
import com.galrazo.library.model.PresenceMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 通讯录页：常用联系人、群组和组织架构（MyApp.root_org，部门打开为其成员，显示在线状态），以及搜索。
 * ScreenMain把通讯录、在线状态、签名、收藏、群组列表和加载的广播交给handleBroadCast。
 */
public class ContactsFragment extends Fragment {

	/**
	 * These are the row kinds. ROW_HEADER rows are section titles and are disabled in the adapter,
	 * so they cannot be clicked.
	 */
	private static final int ROW_HEADER = 0, ROW_UP = 1, ROW_ORG = 2, ROW_CONTACT = 3, ROW_GROUP = 4;

	/**
	 * Pairs a row kind with its payload: a header string, an Organization, a Contacts or a Group.
	 * ROW_UP carries null.
	 */
	private static class Row {
		final int kind;
		final Object data;

		Row(int kind, Object data) {
			this.kind = kind;
			this.data = data;
		}
	}

	private ListView listView;
	private GeneralContactsListView searchListView;
	private EditText searchInput;
	private TextView loadingView;
	/**
	 * The rows currently shown. The adapter reads this list directly, and refresh follows each
	 * rebuild with notifyDataSetChanged.
	 */
	private final List<Row> rows = new ArrayList<Row>();
	/**
	 * The path of opened departments from the top; an empty stack means the top level. The last
	 * entry is the department being listed.
	 */
	private final LinkedList<Organization> orgStack = new LinkedList<Organization>();
	private RowAdapter adapter;
	private SearchResultAdapter searchAdapter;

	public static ContactsFragment newInstance(Activity activity) {
		return new ContactsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contacts, container, false);
		listView = (ListView) view.findViewById(R.id.contacts_list);
		searchListView = (GeneralContactsListView) view.findViewById(R.id.contacts_search_list);
		searchInput = (EditText) view.findViewById(R.id.contacts_search);
		loadingView = (TextView) view.findViewById(R.id.contacts_loading);
		adapter = new RowAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes rows directly because no header or footer views are added
				// to the list.
				onRowClick(rows.get(position));
			}
		});
		searchAdapter = new SearchResultAdapter(getActivity(), searchListView, null, true, false);
		searchListView.setAdapter(searchAdapter);
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onSearchResultClick((SearchResultModel) searchAdapter.getItem(position));
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Each edit starts a new search with the trimmed text, so whitespace alone counts
				// as empty and restores the main list.
				search(s.toString().trim());
			}
		});
		// Fills rows now that the adapter exists; any earlier refresh call returned early.
		refresh();
		return view;
	}

	/** ScreenMain转来的广播 */
	public void handleBroadCast(Intent intent) {
		String action = intent.getAction();
		// Broadcasts can arrive before the view exists, so the loading indicator is null-checked
		// here, and refresh does its own check on the adapter.
		if (loadingView != null) {
			if (MyApp.ACTION_START_UPDATE_CONTACTS.equals(action)) {
				loadingView.setVisibility(View.VISIBLE);
			} else if (MyApp.ACTION_FINISH_LOADING_CONTACTS.equals(action)) {
				loadingView.setVisibility(View.GONE);
			}
		}
		if (MyApp.ACTION_UPDATE_CONTACTS.equals(action) || MyApp.ACTION_FINISH_LOADING_CONTACTS.equals(action)
				|| MyApp.ACTION_OUTSYN_CONTACTS.equals(action) || MyApp.ACTION_USERLOGINSUCCESS.equals(action)) {
			// 组织架构已重新加载，回到顶层
			orgStack.clear();
		}
		// Every forwarded broadcast rebuilds the list, so presence text is read again in getView
		// even when only status changed.
		refresh();
	}

	/** 重新生成当前一级的列表 */
	private void refresh() {
		// Skips the work before onCreateView or while detached, because getString below needs an
		// attached fragment.
		if (adapter == null || !isAdded()) {
			return;
		}
		rows.clear();
		// Without login the list stays empty after the clear above.
		if (LoginControler.checkIsElggLogin()) {
			String loginUid = MyApp.userInfo.getUid();
			if (MyApp.root_org == null) {
				// Loads the organization tree for the logged-in user only when the shared tree is
				// not already set.
				MyApp.root_org = DatabaseControler.getInstance().getOrganization(loginUid);
			}
			// peekLast returns null on an empty stack, which selects the top-level layout.
			Organization org = orgStack.peekLast();
			if (org != null) {
				rows.add(new Row(ROW_UP, null));
				addOrg(org);
			} else {
				List<String> fUids = DatabaseControler.getInstance().getFContactUids(loginUid);
				rows.add(new Row(ROW_HEADER, getString(R.string.contacts_favourites)));
				for (String uid : fUids) {
					// Favourites are looked up in the in-memory tree; a uid not found there is
					// skipped instead of being shown blank.
					Contacts c = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid);
					if (c != null) {
						rows.add(new Row(ROW_CONTACT, c));
					}
				}
				rows.add(new Row(ROW_HEADER, getString(R.string.contacts_groups)));
				for (Group g : DatabaseControler.getInstance().getGroupList(loginUid)) {
					rows.add(new Row(ROW_GROUP, g));
				}
				rows.add(new Row(ROW_HEADER, getString(R.string.contacts_org)));
				// At the top level the root's children are listed under the organization header;
				// the root itself gets no row.
				addOrg(MyApp.root_org);
			}
		}
		adapter.notifyDataSetChanged();
		if (searchInput != null && searchInput.getText().length() > 0) {
			search(searchInput.getText().toString().trim());
		}
	}

	private void addOrg(Organization org) {
		if (org == null) {
			return;
		}
		if (org.getOrganizationList() != null) {
			for (Organization sub : org.getOrganizationList()) {
				rows.add(new Row(ROW_ORG, sub));
			}
		}
		if (org.getContactsList() != null) {
			for (Contacts c : org.getContactsList()) {
				// Members whose invisible flag equals 1 are left out; any other value is shown.
				if (c.getInvisible() != 1) {
					rows.add(new Row(ROW_CONTACT, c));
				}
			}
		}
	}

	private void onRowClick(Row row) {
		switch (row.kind) {
		case ROW_UP:
			// Goes up one level. The up row exists only when the stack is non-empty, so this never
			// pops an empty stack.
			orgStack.pollLast();
			refresh();
			break;
		case ROW_ORG:
			// Pushes the tapped department so that refresh lists its contents below an up row.
			orgStack.add((Organization) row.data);
			refresh();
			break;
		case ROW_CONTACT:
			openContact((Contacts) row.data);
			break;
		case ROW_GROUP:
			openGroupChat((Group) row.data);
			break;
		default:
			break;
		}
	}

	private void openContact(Contacts contacts) {
		Intent intent = new Intent(getActivity(), ScreenContactDetail.class);
		if (contacts != null) {
			// A null contact starts the detail screen without this extra, as the stranger case
			// below relies on.
			intent.putExtra(FragmentContactDetail.CONTACT, (Serializable) contacts);
		}
		startActivity(intent);
	}

	private void openGroupChat(Group group) {
		Intent intent = new Intent(getActivity(), ScreenIMChat.class);
		intent.putExtra("imType", 1);
		intent.putExtra("group", group);
		startActivity(intent);
	}

	private void search(String key) {
		if (key.length() == 0) {
			searchListView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			return;
		}
		SearchContacts searchContacts = SearchContacts.getInstance();
		searchContacts.setParams(true, true, true, true, true, null, true, true, true, true, true,
				new SearchContacts.CallBack() {
					@Override
					public void onComplete(ArrayList<SearchResultModel> result) {
						// Results can arrive after the box was cleared; dropping them then keeps
						// the main list visible instead of reopening old results.
						if (searchAdapter == null || searchInput.getText().toString().trim().length() == 0) {
							return;
						}
						searchAdapter.setData(result);
						searchAdapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						searchListView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onError() {
					}
				});
		searchContacts.search(key, "");
	}

	private void onSearchResultClick(SearchResultModel model) {
		if (model instanceof OrganizationSearchItem) {
			// A department hit resets navigation to that single department. Clearing the text then
			// fires the watcher, which hides the search results.
			orgStack.clear();
			orgStack.add(((OrganizationSearchItem) model).getOrganization());
			searchInput.setText("");
		} else if (model instanceof GroupSearchItem) {
			openGroupChat(((GroupSearchItem) model).getGroup());
		} else if (model instanceof ContactBeanSearchItem) {
			openContact(((ContactBeanSearchItem) model).getContactBean());
		} else if (model instanceof ContactSearchItem) {
			Contacts c = ((ContactSearchItem) model).getContact();
			// The stranger data is passed through a static field on ScreenContactDetail, so it is
			// set before openContact starts that screen.
			if (model.getMatchType() == SearchType.UNKNOWN_NUM) {
				// 未知号码：以陌生人打开联系人详情
				ScreenContactDetail.strangerWrapper = new CallLogWrapper(c.getMobileNum(), c.getMobileNum(),
						CallLogWrapper.WrapperType.EXTERNAL_NUM_UNKOWN);
				openContact(null);
			} else {
				openContact(c);
			}
		}
	}

	private class RowAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return rows.get(position).kind != ROW_HEADER;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.contacts_item, parent, false);
			}
			Row row = rows.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.contacts_item_icon);
			TextView name = (TextView) convertView.findViewById(R.id.contacts_item_name);
			TextView info = (TextView) convertView.findViewById(R.id.contacts_item_info);
			// Recycled views keep state from earlier rows, so icon visibility, info text and
			// background are reset before each kind applies its own.
			icon.setVisibility(View.VISIBLE);
			info.setText("");
			convertView.setBackgroundColor(0);
			switch (row.kind) {
			case ROW_HEADER:
				icon.setVisibility(View.GONE);
				name.setText((String) row.data);
				convertView.setBackgroundResource(R.color.main_bg);
				break;
			case ROW_UP:
				icon.setVisibility(View.GONE);
				name.setText(R.string.contacts_up);
				break;
			case ROW_ORG:
				icon.setImageResource(R.drawable.icon_o_contacts);
				name.setText(((Organization) row.data).getName());
				break;
			case ROW_GROUP:
				icon.setImageResource(R.drawable.default_group_icon);
				name.setText(((Group) row.data).getName());
				break;
			// The default case covers ROW_CONTACT. Presence comes from the in-memory presence map
			// and falls back to offline when there is no entry.
			default:
				Contacts c = (Contacts) row.data;
				name.setText(c.getName());
				PresenceMessage p = MyApp.presenceManager.get(c.getUid());
				info.setText(p != null && p.checkUserIsPresence() ? R.string.presence_online
						: R.string.presence_offline);
				// The default icon is set first, so a recycled row does not keep the previous
				// contact's picture while the async load for this uid is pending.
				icon.setImageResource(MyApp.defaultIconResId);
				LDAPControler.getInstance().asyncGetUserIcon(c.getUid(), LDAPControler.createUserIconPath(c.getUid()),
						icon);
				break;
			}
			return convertView;
		}
	}
}

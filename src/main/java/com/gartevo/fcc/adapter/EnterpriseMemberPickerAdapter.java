/*
 * Shows the picker's organisation data as an expandable list whose groups are either departments
 * or single members. Every call reads the data again from the list view's getOrgData, so the
 * adapter keeps no copy. Department groups expand into their contact lists. Member rows, top-level
 * or child, share one builder that shows avatar, name, presence and a toggle whose state comes
 * from the picking activity and the list view.
 */
package com.gartevo.fcc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.PickerActivity;
import com.gartevo.fcc.app.common.CommonEnterpriseMemberPickerListView;
import com.gartevo.fcc.app.common.CommonUtils;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.utils.view.CircleView;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Organization;
import com.galrazo.library.model.PresenceMessage;

import java.util.List;

/**
 * 选择成员的组织架构列表：组项为部门（类型0，展开为其成员）或成员（类型2在线，3不在线）。
 */
public class EnterpriseMemberPickerAdapter extends BaseExpandableListAdapter {

	private PickerActivity context;
	private CommonEnterpriseMemberPickerListView listView;
	private LayoutInflater inflater;

	public EnterpriseMemberPickerAdapter(PickerActivity context, CommonEnterpriseMemberPickerListView listView) {
		this.context = context;
		this.listView = listView;
		this.inflater = LayoutInflater.from(context);
	}

	public Context getContext() {
		return context;
	}

	private List<Object> data() {
		// The list is read on every call, so the adapter reflects the list view's current data
		// whenever the widget asks.
		return listView.getOrgData();
	}

	@Override
	public int getGroupCount() {
		return data().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Object o = data().get(groupPosition);
		// Members, and departments without a contact list, have no children.
		if (o instanceof Organization && ((Organization) o).getContactsList() != null) {
			return ((Organization) o).getContactsList().size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return data().get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Only valid for department groups. getChildrenCount returns 0 for the other groups, so
		// the widget does not ask for their children.
		return ((Organization) data().get(groupPosition)).getContactsList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getGroupTypeCount() {
		// Group type values must lie below this count. getGroupType returns 0, 2 or 3.
		return 4;
	}

	@Override
	public int getGroupType(int groupPosition) {
		Object o = data().get(groupPosition);
		if (o instanceof Organization) {
			return 0;
		}
		// Any entry that is not a department is cast to Contacts. Member groups get separate types
		// for online and offline presence.
		return isOnline(((Contacts) o).getUid()) ? 2 : 3;
	}

	private static boolean isOnline(String uid) {
		// A null uid, or no presence record for it, counts as offline.
		PresenceMessage p = uid == null ? null : MyApp.presenceManager.get(uid);
		return p != null && p.checkUserIsPresence();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Object o = data().get(groupPosition);
		if (o instanceof Organization) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.picker_org_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.org_name)).setText(((Organization) o).getName());
			return convertView;
		}
		return getMemberView((Contacts) o, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return getMemberView((Contacts) getChild(groupPosition, childPosition), convertView, parent);
	}

	@Override
	public int getChildTypeCount() {
		return 1;
	}

	private View getMemberView(Contacts contacts, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is a member row, detected by its toggle. A
		// department row passed in is replaced by a freshly inflated member layout.
		if (convertView == null || convertView.findViewById(R.id.toggle_button) == null) {
			convertView = inflater.inflate(R.layout.picker_member_item, parent, false);
		}
		String uid = contacts.getUid();
		CommonUtils.generateCircleView(contacts.getName(), uid, context,
				(CircleView) convertView.findViewById(R.id.circleViewIcon));
		((TextView) convertView.findViewById(R.id.contact_name)).setText(contacts.getName());
		((TextView) convertView.findViewById(R.id.presence)).setText(isOnline(uid) ? R.string.presence_online
				: R.string.presence_offline);
		ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.toggle_button);
		// The toggle is display-only. Keeping it unclickable and unfocusable lets taps reach the
		// list row.
		toggle.setClickable(false);
		toggle.setFocusable(false);
		// Members for whom the activity's checkIsMyself, checkIsExisted or checkIsMeeting returns
		// true are locked: the toggle is disabled and shown checked whatever the list view's
		// selection says.
		boolean fixed = context.checkIsMyself(uid) || context.checkIsExisted(uid) || context.checkIsMeeting(uid);
		toggle.setEnabled(!fixed);
		toggle.setChecked(fixed || listView.checkIsSelected(uid));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are selectable, so tapping a member row inside a department reaches the list's
		// child click handling.
		return true;
	}
}

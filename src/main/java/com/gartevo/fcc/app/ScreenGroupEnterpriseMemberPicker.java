/*
 * Lets the user pick members from the organization tree provided by the common picker. The
 * selection is kept in listView.selectedMemberListUid, and the chosen Contacts objects are
 * mirrored in selectedContacts. The list view calls back through the HandleItem methods to add or
 * remove objects and avatars, read the count and limit, and refresh the confirm label. enter
 * either creates a discussion group from the selection or returns the uids to the caller.
 */
package com.gartevo.fcc.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.common.CommonEnterpriseMemberPickerListView;
import com.gartevo.fcc.app.common.CommonUtils;
import com.gartevo.fcc.app.common.ScreenCommonEnterpriseMemberPicker;
import com.gartevo.fcc.core.Config;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.utils.GroupSubmit;
import com.gartevo.fcc.utils.view.CircleView;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.GroupMember;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从组织架构中选择成员。extra "isCreateDisGroup" 为 true 时用所选成员创建讨论组（GroupSubmit），
 * 否则以 "dataList"（所选uid的ArrayList）返回结果；"MAX_GROUPMEMBERS_NUM" 为最多可选人数。
 */
public class ScreenGroupEnterpriseMemberPicker extends ScreenCommonEnterpriseMemberPicker
		implements CommonEnterpriseMemberPickerListView.HandleItem {

	private boolean isCreateDisGroup;
	private int maxPickNum;
	/**
	 * Keyed by uid in insertion order; supplies member names when a discussion group is built.
	 */
	private final Map<String, Contacts> selectedContacts = new LinkedHashMap<String, Contacts>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		isCreateDisGroup = intent.getBooleanExtra("isCreateDisGroup", false);
		// A missing or non-positive limit falls back to the configured default.
		maxPickNum = intent.getIntExtra("MAX_GROUPMEMBERS_NUM", Config.MAX_GROUP_PICK_NUM);
		if (maxPickNum <= 0) {
			maxPickNum = Config.MAX_GROUP_PICK_NUM;
		}
		companyName = MyApp.root_org != null && MyApp.root_org.getName() != null ? MyApp.root_org.getName()
				: getString(R.string.select_members);
		// The button label is set last, after the views have been set up.
		initView();
		initListener();
		onRegist();
		setOkButton();
	}

	@Override
	protected void enter() {
		// Copies the uid set so later changes to the selection do not affect the result.
		ArrayList<String> uids = new ArrayList<String>(listView.selectedMemberListUid);
		if (uids.isEmpty()) {
			Toast.makeText(this, "请选择成员", Toast.LENGTH_SHORT).show();
			return;
		}
		if (isCreateDisGroup) {
			List<GroupMember> members = new ArrayList<GroupMember>();
			for (String uid : uids) {
				Contacts c = selectedContacts.get(uid);
				GroupMember member = new GroupMember();
				member.setUid(uid);
				// A uid with no recorded Contacts uses the uid as its name.
				member.setName(c != null ? c.getName() : uid);
				members.add(member);
			}
			new GroupSubmit(this, members, null, uids).submitResult(true);
		} else {
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			// The result is the uid ArrayList, stored as a Serializable under "dataList".
			bundle.putSerializable("dataList", uids);
			data.putExtras(bundle);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean checkIsMyself(String uid) {
		// False when either the uid or the user info is null.
		return uid != null && MyApp.userInfo != null && uid.equals(MyApp.userInfo.getUid());
	}

	@Override
	public boolean checkIsSelected(String uid) {
		return listView.checkIsSelected(uid);
	}

	@Override
	public void setOkButton() {
		// Example: three selected members give the confirm string followed by "(3)".
		okButton.setText(getString(R.string.confirm) + "(" + listView.selectedMemberListUid.size() + ")");
	}

	// ---- HandleItem ----
	@Override
	public int setMembersNumber() {
		return listView.selectedMemberListUid.size();
	}

	@Override
	public int setMaxPickNum() {
		return maxPickNum;
	}

	@Override
	public void removeObjectForListView(String uid) {
		selectedContacts.remove(uid);
	}

	@Override
	public void removeImageViewForListView(String uid) {
		// Finds the avatar by the uid tag set in generateImageViewForListView.
		View v = selectedImageLayout.findViewWithTag(uid);
		if (v != null) {
			selectedImageLayout.removeView(v);
		}
	}

	@Override
	public void addObjectForListView(Contacts contacts) {
		selectedContacts.put(contacts.getUid(), contacts);
	}

	@Override
	public void removeAll() {
		// Clears the contacts map, the list view's uid set and every avatar, then refreshes the
		// count.
		selectedContacts.clear();
		listView.selectedMemberListUid.clear();
		selectedImageLayout.removeAllViews();
		setOkButton();
	}

	@Override
	public void setOkButtonForListView() {
		setOkButton();
	}

	@Override
	public boolean checkIsExistedForListView(String uid) {
		return checkIsExisted(uid);
	}

	@Override
	public boolean checkIsMeetingForListView(String uid) {
		return checkIsMeeting(uid);
	}

	@Override
	public boolean checkIsMyselfForListView(String uid) {
		return checkIsMyself(uid);
	}

	@Override
	public void generateImageViewForListView(final Contacts contacts) {
		CircleView circleView = new CircleView(this);
		int size = getResources().getDimensionPixelSize(R.dimen.picker_selected_icon);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		// The margins are raw pixels, while the size comes from a dimension resource.
		lp.setMargins(4, 4, 4, 4);
		circleView.setTag(contacts.getUid());
		CommonUtils.generateCircleView(contacts.getName(), contacts.getUid(), this, circleView);
		// 点击已选头像取消选择
		circleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a chosen avatar runs the list's own click handling for that contact, so
				// deselecting follows the same path as in the list.
				listView.handleItemClick(contacts);
			}
		});
		selectedImageLayout.addView(circleView, lp);
	}
}

/*
 * A vertical layout holding a loading label above an ExpandableListView of one organization level.
 * updateDataAndUI refills the shared orgData list with the organization's sub-departments followed
 * by its contacts, shows the list and notifies the adapter given to setAdapter.
 * setSelectLayoutGone and setSelectLayoutVisible swap between the label and the list while data
 * loads. Subclasses attach their listeners through initListener.
 */
package com.gartevo.fcc.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.adapter.EnterpriseMemberPickerAdapter;
import com.galrazo.library.model.Organization;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织架构的可展开列表：每一项是当前部门的一个下级部门（可展开为其成员）或一个成员。
 * orgData 中混放 Organization 和 Contacts。
 */
public class GeneralGroupListView extends LinearLayout {

	protected Context context;
	protected ExpandableListView groupList;
	protected EnterpriseMemberPickerAdapter adapter;
	/**
	 * The same list instance is cleared and refilled on every update, so a reference taken from
	 * getOrgData() stays current.
	 */
	protected List<Object> orgData = new ArrayList<Object>();
	protected Organization tempRootOrg;
	private TextView loadingView;

	public GeneralGroupListView(Context context) {
		super(context);
		init(context);
	}

	public GeneralGroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GeneralGroupListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		setOrientation(VERTICAL);
		loadingView = new TextView(context);
		loadingView.setText(R.string.loading_contacts);
		loadingView.setVisibility(View.GONE);
		addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		groupList = new ExpandableListView(context);
		groupList.setGroupIndicator(null);
		addView(groupList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// This runs from the constructor after both views exist, so an override already sees
		// groupList, but a subclass's own field initializers have not run yet.
		initListener();
	}

	/** 绑定事件，子类可覆盖 */
	protected void initListener() {
	}

	public void setAdapter(EnterpriseMemberPickerAdapter adapter) {
		this.adapter = adapter;
		groupList.setAdapter(adapter);
	}

	public List<Object> getOrgData() {
		return orgData;
	}

	public ExpandableListView getGroupList() {
		return groupList;
	}

	/** 显示列表（通讯录已加载） */
	public void setSelectLayoutVisible() {
		loadingView.setVisibility(View.GONE);
		groupList.setVisibility(View.VISIBLE);
	}

	/** 通讯录加载中，隐藏列表 */
	public void setSelectLayoutGone() {
		loadingView.setVisibility(View.VISIBLE);
		groupList.setVisibility(View.GONE);
	}

	/** 收起已展开的部门 */
	public void clearSelectedLayout() {
		if (adapter != null) {
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				groupList.collapseGroup(i);
			}
		}
	}

	public void setTempRootOrg(Organization org) {
		this.tempRootOrg = org;
	}

	/** 显示部门org的下级部门和成员 */
	public void updateDataAndUI(Organization org) {
		// A null organization leaves the previous rows and the current loading state unchanged.
		if (org == null) {
			return;
		}
		orgData.clear();
		if (org.getOrganizationList() != null) {
			orgData.addAll(org.getOrganizationList());
		}
		if (org.getContactsList() != null) {
			orgData.addAll(org.getContactsList());
		}
		setSelectLayoutVisible();
		// Without an adapter the data changes but nothing is redrawn.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}

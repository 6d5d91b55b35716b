/*
 * Expandable organisation tree for picking enterprise members: tapping an organisation group moves
 * into it, and tapping a member group or child toggles that member's selection. The selected uids
 * live in selectedMemberListUid and selectedOrgMap and change only through CommonUtils. The
 * hosting Context must implement HandleItem: it is asked whether a member may be picked and is
 * told to add or remove that member's object and image view, and to update the count and OK
 * button. groupList, adapter, orgData and context are inherited from GeneralGroupListView.
 */
package com.gartevo.fcc.app.common;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.gartevo.fcc.utils.view.CircleView;
import com.gartevo.fcc.utils.view.GeneralGroupListView;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Organization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonEnterpriseMemberPickerListView extends
		GeneralGroupListView {

	/**
	 * Uids of the currently selected members; CommonUtils adds to, removes from and looks up in
	 * this list.
	 */
	public ArrayList<String> selectedMemberListUid = new ArrayList<String>();
	public Map<String, ImageView> selectedImageViewMap = new HashMap<String, ImageView>();
	public Map<String, CircleView> selectedCircleView = new HashMap<String, CircleView>();
	public Map<String, String> selectedOrgMap = new HashMap<String, String>();
	/**
	 * Created on the thread that builds the view, so runnables posted to it run on that thread's
	 * looper.
	 */
	public Handler updateHandler = new Handler();

	public CommonEnterpriseMemberPickerListView(Context context) {
		super(context);
	}

	public CommonEnterpriseMemberPickerListView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public CommonEnterpriseMemberPickerListView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * 绑定事件
	 */
	protected void initListener(){
		super.initListener();
		// Both listeners return false, which lets ExpandableListView carry on with its default
		// expand or collapse for the click.
		groupList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition,
					long id) {
				int type = adapter.getGroupType(groupPosition);
				// 0: organization group; 2, 3: member groups
				if(type==0){
					// The field is public and could have been set to null, so it is recreated on
					// demand.
					if(updateHandler == null){
						updateHandler = new Handler();
					}
					// Posting defers the collapse and the move into the organisation until the
					// current click has finished dispatching. The default expand, which happens
					// because the listener returns false, therefore runs first and is then undone.
					updateHandler.post(new Runnable() {
						
						@Override
						public void run() {
							groupList.collapseGroup(groupPosition);
							updateDataAndUI((Organization) orgData.get(groupPosition));
						}
					});
				}else if(type==2 || type==3){
					// Member groups hold a Contacts at that position in orgData; organisation
					// groups hold an Organization.
					Contacts contacts = (Contacts) orgData.get(groupPosition);
					// A member who already exists, is in the meeting, or is the user themself
					// cannot be toggled. If the context does not implement HandleItem, these casts
					// throw ClassCastException.
					if(!((HandleItem)context).checkIsExistedForListView(contacts.getUid()) 
							&& !((HandleItem)context).checkIsMeetingForListView(contacts.getUid()) 
							&& !((HandleItem)context).checkIsMyselfForListView(contacts.getUid())){
						handleItemClick(contacts);
					}
				}
				return false;
			}
		});

		groupList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// Children sit inside the Organization at the group position, so childPosition
				// indexes straight into its contacts list.
				List<Contacts> list = ((Organization) orgData.get(groupPosition)).getContactsList();
				Contacts contacts = list.get(childPosition);
				// These are the same three checks in another order; the outcome is unchanged
				// because all three must be false.
				if(!((HandleItem)context).checkIsMeetingForListView(contacts.getUid()) 
						&& !((HandleItem)context).checkIsExistedForListView(contacts.getUid()) 
						&& !((HandleItem)context).checkIsMyselfForListView(contacts.getUid())){
					handleItemClick(contacts);
				}
				return false;
			}
		});
	}

	/**
	 * 添加选择的成员
	 * @param contact
	 */
	public void addSelected(Contacts contact) {
		CommonUtils.addSelected(contact.getUid(), selectedMemberListUid, selectedOrgMap);
	}

	/**
	 * 删除成员选择
	 * @param key
	 * @param oidkey
	 */
	public void removeSelected(String key, String oidkey) {
		// oidkey is not passed on; CommonUtils removes by uid alone.
		CommonUtils.removeSelected(key, selectedMemberListUid, selectedOrgMap);
	}

	/**
	 * Hands the toggle to CommonUtils.handleItemClick, along with the host's current member count
	 * and maximum pick number. The callbacks keep this view's selection and the host's objects,
	 * image views and OK button in step.
	 */
	public void handleItemClick(final Contacts contacts) {
		CommonUtils.handleItemClick(contacts, new CommonUtils.IHandleItem(){

			@Override
			public int setNumber() {
				return ((HandleItem)context).setMembersNumber();
			}

			@Override
			public void remove(String uid, String oid) {
				// Uses the clicked contact's oid instead of the oid argument; removeSelected drops
				// it either way.
				CommonEnterpriseMemberPickerListView.this.removeSelected(uid, contacts.getOid());
				((HandleItem)context).removeObjectForListView(uid);
			}

			@Override
			public void removeImageView(String uid) {
				((HandleItem)context).removeImageViewForListView(uid);
			}

			// Builds the image view from the clicked contacts captured by this handler, not from
			// the contact argument.
			@Override
			public void handleGenerateImageView(Contacts contact) {
				((HandleItem)context).generateImageViewForListView(contacts);
			}

			@Override
			public boolean isSelected(String uid) {
				return CommonEnterpriseMemberPickerListView.this.checkIsSelected(uid);
			}

			// Records the uid in this view before the host adds its own object.
			@Override
			public void add() {
				CommonEnterpriseMemberPickerListView.this.addSelected(contacts);
				((HandleItem)context).addObjectForListView(contacts);
			}

			@Override
			public void setOkButton() {
				((HandleItem)context).setOkButtonForListView();
			}

			@Override
			public void removeAll() {
				((HandleItem)context).removeAll();
			}
		}, ((HandleItem)context).setMembersNumber(), ((HandleItem)context).setMaxPickNum(), adapter);
	}

	/**
	 * 当前联系人是否被选择
	 * @param uid
	 * @return
	 */
	public boolean checkIsSelected(String uid){
		return CommonUtils.checkIsSelected(uid, selectedMemberListUid);
	}
	
	/**
	 * Contract the hosting Context must fulfil; each ForListView method answers or acts for a
	 * click that comes from this list.
	 */
	public interface HandleItem{
		public int setMembersNumber();
		public int setMaxPickNum();
		public void removeObjectForListView(String uid);
		public void removeImageViewForListView(String uid);
		public void addObjectForListView(Contacts contacts);
		public void removeAll();
		public void setOkButtonForListView();
		public boolean checkIsExistedForListView(String uid);
		public boolean checkIsMeetingForListView(String uid);
		public boolean checkIsMyselfForListView(String uid);
		public void generateImageViewForListView(Contacts contacts);
	}
}

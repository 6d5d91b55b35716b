/*
 * Defines what a member-picking screen offers its list and search views: queries that decide
 * whether a uid may be chosen or is already chosen, and callbacks that add or remove selections,
 * their avatar views and objects, and refresh the confirm button.
 */
package com.gartevo.fcc.app;

import android.app.Activity;

import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Organization;

/**
 * 选择联系人界面的基类：列表和搜索结果通过这些方法询问和修改选择状态。
 */
public abstract class PickerActivity extends Activity {

	/** 是否是当前登录用户 */
	public abstract boolean checkIsMyself(String uid);

	/** 是否已在会议中 */
	public abstract boolean checkIsMeeting(String uid);

	/** 是否已存在（如已是群成员），不可再选 */
	public abstract boolean checkIsExisted(String uid);

	public abstract boolean checkIsSelected(String uid);

	/** 部门的选择状态，见CommonUtils.NONE */
	public abstract int checkIsOrgSelect(String oid, int sum);

	public abstract void addSelected(Contacts contacts);

	public abstract void generateImageView(Contacts contacts);

	public abstract void removeSelected(String key, String oidkey);

	public abstract void removeSelected(String uid);

	public abstract void removeObject(String uid);

	public abstract void removeImageView(String uid);

	public abstract void addObject(Contacts contacts);

	public abstract void setOkButton();

	public abstract boolean checkMaxMember(Organization org);
}

/*
 * LdapResultHandle implements it, receiving the raw JSON from IElggControler and ISoapControler
 * replies.
 */
package com.galrazo.library.interfaces;

import android.os.Bundle;

import com.galrazo.library.BaseException;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.ContactsAttr;
import com.galrazo.library.model.LAppModel;
import com.galrazo.library.model.LightAppTabModel;
import com.galrazo.library.model.Organization;

import java.util.HashMap;
import java.util.List;

/**
 * 通讯录（组织、联系人、属性）、轻应用、用户信息与会议请求的结果解析。
 * 服务器错误（error_code）以BaseException抛出，10106/10103的处理同ElggResultHandle。
 */
public interface IldapResultHandle {

	/**
	 * Both this and analysisSetWXFlag come down to analysisNormal in LdapResultHandle.
	 */
	boolean analysisUpdateUserInfo(String json) throws BaseException;

	boolean analysisSetWXFlag(String json) throws BaseException;

	/** result.success == 1 */
	boolean analysisNormal(String json) throws BaseException;

	/** 全部部门（平铺，pid为上级部门id，"0"为根） */
	List<Organization> analysisGetOrganization(String json) throws BaseException;

	/**
	 * In LdapResultHandle, a missing array gives an empty list.
	 */
	List<Contacts> analysisGetContacts(String json) throws BaseException;

	/**
	 * In LdapResultHandle, returns null when there is no result object.
	 */
	Contacts analysisGetPersonContact(String json) throws BaseException;

	List<ContactsAttr> analysisGetContactsAttr(String json) throws BaseException;

	/**
	 * In LdapResultHandle, returns null when there is no result and an empty list when there are
	 * no apps.
	 */
	List<LAppModel> analysisGetLightAppList(String json) throws BaseException;

	/** 键为tabID的字符串 */
	HashMap<String, LightAppTabModel> analysisGetLightAppTabs(String json) throws BaseException;

	/** {success:int, mid, confName} */
	Bundle analysisCreateConference(String json) throws BaseException;
}

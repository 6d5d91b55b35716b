/*
 * Contract for turning raw server replies into Bundles, model lists, single models or success
 * flags, each method throwing BaseException on failure. getResultObject and getResultArray expose
 * the opened envelope, and LdapResultHandle relies on them instead of parsing the outer layer
 * again. Callers pass in the JSON strings returned by the IElggControler requests.
 */
package com.galrazo.library.interfaces;

import android.os.Bundle;

import com.galrazo.library.BaseException;
import com.galrazo.library.model.AppVersion;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.PublicAccount;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器（Elgg 接口）返回结果的解析，实现见 ElggResultHandle。
 */
public interface IElggResultHandle {
	Bundle analysisElggLoginResult(String json) throws BaseException;

	Bundle analysisGetSipInfoResult(String json) throws BaseException;

	List<Group> analysisGetGroupResult(String json) throws BaseException;

	List<Group> analysisGetGroupsVersionResult(String json) throws BaseException;

	Bundle analysisCreateGroup(String json) throws BaseException;

	Group analysisGetGroupInfo(String json, String groupId) throws BaseException;

	List<PublicAccount> analysisGetPAList(String json) throws BaseException;

	List<PublicAccount> analysisSearchPAList(String json) throws BaseException;

	boolean analysisCheckIsAttentionPA(String json) throws BaseException;

	boolean analysisAttentionPA(String json) throws BaseException;

	boolean analysisCancelAttentionPA(String json) throws BaseException;

	AppVersion analysisGetAppVersion(String json) throws BaseException;

	/**
	 * LdapResultHandle treats a null return as having no result.
	 */
	JSONObject getResultObject(String json) throws BaseException;

	/**
	 * Array form of getResultObject, used by LdapResultHandle for organization, contact and
	 * attribute lists.
	 */
	JSONArray getResultArray(String json) throws BaseException;

	boolean analysisInviteJoinGroup(String json) throws BaseException;

	boolean analysisLeaveGroup(String json) throws BaseException;

	boolean analysisRemoveGroup(String json) throws BaseException;

	boolean analysisForceLeaveGroup(String json) throws BaseException;

	boolean analysisTransferOwnerGroup(String json) throws BaseException;

	boolean analysisUploadGroupAvator(String json) throws BaseException;

	boolean analysisModifyGroupInfo(String json) throws BaseException;

	boolean analysisJoinGroup(String json) throws BaseException;

	boolean analysisRefuseJoinGroup(String json) throws BaseException;

	boolean analysisSendMessage(String json) throws BaseException;

	void analysisGetOfficeLineMsgList(String json) throws BaseException;

	Bundle analysisGetSyncMessage(String json) throws BaseException;
}

/*
 * ElggControler implements it. Most sync methods take the auth token as an argument, while the
 * signature, password, flag and message calls take none because the implementation reads the
 * current user's token itself. Each async method passes the raw reply to listener.onComplete, or a
 * BaseException to onError.
 */
package com.galrazo.library.interfaces;

import com.galrazo.library.BaseException;
import com.galrazo.library.utils.net.RequestListener;

import java.io.File;

/**
 * 学校服务器（Elgg接口）的请求。sync*方法阻塞并返回服务器的原始JSON，网络或HTTP失败时抛出
 * BaseException；async*方法在主线程回调（asyncInviteJoinGroup在请求线程回调）。返回的JSON由IElggResultHandle / IldapResultHandle解析。
 */
public interface IElggControler {

	/**
	 * Returns the login reply as raw JSON; the credentials go in the request body.
	 */
	String syncLogin(String username, String password) throws BaseException;

	String syncGetNewToken(String username, String password) throws BaseException;

	String syncGetSipInfo(String authToken) throws BaseException;

	String syncGetOrganization(String authToken) throws BaseException;

	String syncGetContacts(String authToken) throws BaseException;

	String syncGetContactsAttr(String authToken) throws BaseException;

	String syncGetPersonContact(String uid, String authToken) throws BaseException;

	String syncGetLightAppList(String uid, String eguid, String authToken) throws BaseException;

	/**
	 * The group type is sent as decimal text along with the token.
	 */
	void asyncGetGroup(int type, String authToken, RequestListener listener);

	String syncGetGroupInfo(String groupId, String authToken) throws BaseException;

	void asyncCreateGroup(String name, String desc, int type, String authToken, RequestListener listener);

	/**
	 * ElggControler joins uids with commas and sends isDirect as 1 or 0.
	 */
	void asyncInviteJoinGroup(String groupId, String[] uids, String authToken, boolean isDirect,
			RequestListener listener);

	void asyncModifySignature(String uid, String signature, RequestListener listener);

	void asyncModifyPassword(String uid, String oldPassword, String newPassword, RequestListener listener);

	/** 上传头像和签名（同步），失败返回null */
	String updateUserInfo(String uid, String sign, File icon);

	void asyncSetWXFLag(int flag, RequestListener listener);

	/** 挂机短信通知 */
	void asyncSendMessage(String number, RequestListener listener);

	/**
	 * lastTss is sent as the tss query value.
	 */
	String syncGetSyncMessage(String authToken, long lastTss) throws BaseException;

	/** 版本信息（无外层status的JSON），updateService为MyApp.updateService */
	void asyncGetAppVersion(String updateService, RequestListener listener);

	/** 用户头像的下载地址 */
	String getUserIconUrl(String uid);
}

/*
 * Sends the two requests of the fccinterface server: a nickname change as a POST with form fields,
 * and a person-info fetch as a GET whose arguments sit in the query string. The asynchronous
 * nickname call goes through AsyncNetRequestRunner.request, and the asynchronous person-info call
 * goes through requestUseAsyncTask. The synchronous call blocks on HttpManager.openUrl and lets
 * its FcException reach the caller. Both person-info paths build their URL with personInfoUrl, so
 * they always ask for the same address.
 */
package com.galrazo.fccinterface;

import com.galrazo.fccinterface.net.AsyncNetRequestRunner;
import com.galrazo.fccinterface.net.HttpManager;
import com.galrazo.fccinterface.net.RequestListener;
import com.galrazo.library.utils.net.ServerApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * fccinterface服务器的请求（地址与路径见ServerApi）。
 */
public class FcController {

	/**
	 * 修改昵称；回调在工作线程（已准备Looper），同AsyncNetRequestRunner.request
	 */
	public static void asyncEditName(String uid, String token, String name, RequestListener listener) {
		// The three values go as form fields in the body, in the order uid, token, name.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("name", name));
		AsyncNetRequestRunner.request(ServerApi.url(ServerApi.FC_EDIT_NAME), params, HttpManager.HTTPMETHOD_POST,
				listener);
	}

	/**
	 * 取用户的个人信息（孩子、班级等）；回调在主线程
	 */
	public static void asyncGetPersonInfo(String uid, String token, RequestListener listener) {
		// The parameter list is null because personInfoUrl has already put every argument into the
		// URL.
		AsyncNetRequestRunner.requestUseAsyncTask(personInfoUrl(uid, token), null, HttpManager.HTTPMETHOD_GET,
				listener);
	}

	/**
	 * 同上（同步）
	 */
	public static String syncGetPersonInfo(String uid, String token) throws FcException {
		return HttpManager.openUrl(personInfoUrl(uid, token), HttpManager.HTTPMETHOD_GET, null);
	}

	/**
	 * A null token becomes an empty string before encoding, but uid is encoded as given, so it
	 * must not be null. For example, uid "a b" gives "?uid=a+b".
	 */
	private static String personInfoUrl(String uid, String token) {
		try {
			return ServerApi.url(ServerApi.FC_PERSON_INFO) + "?uid=" + URLEncoder.encode(uid, "UTF-8") + "&token="
					+ URLEncoder.encode(token == null ? "" : token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available on the Java platform, so this branch does not run in
			// practice; rethrowing unchecked keeps the checked exception out of the callers'
			// signatures.
			throw new IllegalStateException(e);
		}
	}
}

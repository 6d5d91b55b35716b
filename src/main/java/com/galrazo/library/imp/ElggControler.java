/*
 * Implements the school-server requests on top of HttpManager.openUrl. Every request goes through
 * get or post, which turn alternating key/value varargs into a query string or a form list and
 * drop pairs whose value is null, and then through open, which turns FcException into
 * BaseException. The async variants wrap a Callable: runRequest turns the result into either a
 * String or a BaseException, and deliverResult passes that to the listener. async delivers on the
 * main thread through an AsyncTask, while asyncOnWorker delivers on a new plain thread. Methods
 * that call token() inside the Callable read the current user's token when the request runs, not
 * when it is scheduled.
 */
package com.galrazo.library.imp;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.galrazo.fccinterface.FcException;
import com.galrazo.fccinterface.net.HttpManager;
import com.galrazo.library.BaseException;
import com.galrazo.library.LibApplication;
import com.galrazo.library.interfaces.IElggControler;
import com.galrazo.library.utils.net.RequestListener;
import com.galrazo.library.utils.net.ServerApi;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * IElggControler的实现：经fccinterface的HttpManager向ServerApi中的地址发请求。
 */
public class ElggControler implements IElggControler {
	/**
	 * Created lazily by getInstance.
	 */
	private static ElggControler instance;

	/**
	 * synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ElggControler getInstance() {
		if (instance == null) {
			instance = new ElggControler();
		}
		return instance;
	}

	/** 当前登录用户的令牌 */
	static String token() {
		// Returns null when no user is set; because get, post and query drop null values, the
		// auth_token pair is then left out entirely.
		return LibApplication.userInfo == null ? null : LibApplication.userInfo.getAuthToken();
	}

	/** 拼接查询串，kv为键、值交替；值为null的项略去 */
	static String query(String url, String... kv) {
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		try {
			// An odd trailing key has no value and is ignored; with three arguments only i = 0
			// runs.
			for (int i = 0; i + 1 < kv.length; i += 2) {
				if (kv[i + 1] == null) {
					continue;
				}
				// Only values are URL-encoded, so keys must already be URL-safe.
				sb.append(sep).append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on the Java platform, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	static String get(String path, String... kv) throws BaseException {
		// Every argument is in the URL, so no form list and no file are sent.
		return open(query(ServerApi.url(path), kv), HttpManager.HTTPMETHOD_GET, null, null);
	}

	static String post(String path, String... kv) throws BaseException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Uses the same pairing rule as query: a null value leaves the field out rather than
		// sending it empty.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
			}
		}
		return open(ServerApi.url(path), HttpManager.HTTPMETHOD_POST, params, null);
	}

	/**
	 * The only place FcException is converted, so every sync method here throws BaseException
	 * alone.
	 */
	static String open(String url, String method, List<NameValuePair> params, File file) throws BaseException {
		try {
			return HttpManager.openUrl(url, method, params, file);
		} catch (FcException e) {
			// The body is preferred as the message. For example, FcException(404) has a null body
			// and the message "404 null", so it becomes BaseException(404, "404 null");
			// String.valueOf turns a null message into "null".
			throw new BaseException(e.getStatusCode(), e.getBody() != null ? e.getBody() : String.valueOf(e
					.getMessage()));
		}
	}

	/** 在后台线程执行请求，在主线程回调listener */
	static void async(final Callable<String> request, final RequestListener listener) {
		// THREAD_POOL_EXECUTOR lets requests run in parallel instead of queueing on the default
		// serial executor.
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				// runRequest never throws, so onPostExecute always receives either a String or a
				// BaseException.
				return runRequest(request);
			}

			@Override
			protected void onPostExecute(Object result) {
				// With no listener the request still runs, but its outcome is dropped.
				if (listener == null) {
					return;
				}
				deliverResult(result, listener);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** 在新线程上请求并在该线程上回调（供在请求线程上处理结果的调用者，如GroupSubmit的邀请，它再把提示交给自己的Handler） */
	static void asyncOnWorker(final Callable<String> request, final RequestListener listener) {
		// The listener runs on this new thread, not the main thread, and it is not null-checked
		// here, so callers must pass one.
		new Thread() {
			public void run() {
				deliverResult(runRequest(request), listener);
			}
		}.start();
	}

	/** 执行请求，返回结果；失败时返回BaseException */
	private static Object runRequest(Callable<String> request) {
		// A BaseException keeps its server code; any other exception, runtime ones included,
		// becomes code -1 with its message text.
		try {
			return request.call();
		} catch (BaseException e) {
			return e;
		} catch (Exception e) {
			return new BaseException(-1, String.valueOf(e.getMessage()));
		}
	}

	/** 把runRequest的返回交给listener */
	private static void deliverResult(Object result, RequestListener listener) {
		if (result instanceof BaseException) {
			listener.onError((BaseException) result);
		} else {
			// The cast holds because runRequest only returns call()'s String or a BaseException; a
			// null String reaches onComplete as null.
			listener.onComplete((String) result);
		}
	}

	@Override
	public String syncLogin(String username, String password) throws BaseException {
		// Username and password go as form fields in the body, not in the URL.
		return post(ServerApi.LOGIN, "username", username, "password", password);
	}

	@Override
	public String syncGetNewToken(String username, String password) throws BaseException {
		return post(ServerApi.TOKEN, "username", username, "password", password);
	}

	@Override
	public String syncGetSipInfo(String authToken) throws BaseException {
		// The URL is ServerApi.url(SIP_INFO) followed by "?auth_token=" and the encoded token.
		return get(ServerApi.SIP_INFO, "auth_token", authToken);
	}

	@Override
	public String syncGetOrganization(String authToken) throws BaseException {
		return get(ServerApi.ORGANIZATION, "auth_token", authToken);
	}

	@Override
	public String syncGetContacts(String authToken) throws BaseException {
		return get(ServerApi.CONTACTS, "auth_token", authToken);
	}

	@Override
	public String syncGetContactsAttr(String authToken) throws BaseException {
		return get(ServerApi.CONTACTS_ATTR, "auth_token", authToken);
	}

	@Override
	public String syncGetPersonContact(String uid, String authToken) throws BaseException {
		return get(ServerApi.CONTACT, "uid", uid, "auth_token", authToken);
	}

	@Override
	public String syncGetLightAppList(String uid, String eguid, String authToken) throws BaseException {
		// A null eguid is simply left out of the query.
		return get(ServerApi.LIGHT_APPS, "uid", uid, "eguid", eguid, "auth_token", authToken);
	}

	/**
	 * Not part of IElggControler; asyncGetGroup runs it on the worker thread.
	 */
	public String syncGetGroup(int type, String authToken) throws BaseException {
		return get(ServerApi.GROUPS, "type", String.valueOf(type), "auth_token", authToken);
	}

	@Override
	public void asyncGetGroup(final int type, final String authToken, RequestListener listener) {
		async(new Callable<String>() {
			public String call() throws Exception {
				return syncGetGroup(type, authToken);
			}
		}, listener);
	}

	@Override
	public String syncGetGroupInfo(String groupId, String authToken) throws BaseException {
		return get(ServerApi.GROUP_INFO, "guid", groupId, "auth_token", authToken);
	}

	@Override
	public void asyncCreateGroup(final String name, final String desc, final int type, final String authToken,
			RequestListener listener) {
		async(new Callable<String>() {
			public String call() throws Exception {
				// type is sent as decimal text; a null desc leaves out the description field.
				return post(ServerApi.GROUP_CREATE, "name", name, "description", desc, "type",
						String.valueOf(type), "auth_token", authToken);
			}
		}, listener);
	}

	@Override
	public void asyncInviteJoinGroup(final String groupId, final String[] uids, final String authToken,
			final boolean isDirect, RequestListener listener) {
		asyncOnWorker(new Callable<String>() {
			public String call() throws Exception {
				// uids {"a","b"} are sent as "a,b" and isDirect as "1" or "0"; because this uses
				// asyncOnWorker, the listener runs on the request thread.
				return post(ServerApi.GROUP_INVITE, "guid", groupId, "uids", TextUtils.join(",", uids), "direct",
						isDirect ? "1" : "0", "auth_token", authToken);
			}
		}, listener);
	}

	@Override
	public void asyncModifySignature(final String uid, final String signature, RequestListener listener) {
		async(new Callable<String>() {
			public String call() throws Exception {
				// token() is read when the Callable runs, so a token replaced before then is the
				// one sent.
				return post(ServerApi.SIGNATURE, "uid", uid, "signature", signature, "auth_token", token());
			}
		}, listener);
	}

	@Override
	public void asyncModifyPassword(final String uid, final String oldPassword, final String newPassword,
			RequestListener listener) {
		async(new Callable<String>() {
			public String call() throws Exception {
				return post(ServerApi.PASSWORD, "uid", uid, "old_password", oldPassword, "new_password",
						newPassword, "auth_token", token());
			}
		}, listener);
	}

	@Override
	public String updateUserInfo(String uid, String sign, File icon) {
		try {
			// 文字参数放在URL中（UTF-8），文件为multipart的"file"部分
			String url = query(ServerApi.url(ServerApi.USER_INFO), "uid", uid, "sign", sign, "auth_token", token());
			return open(url, HttpManager.HTTPMETHOD_POST, new ArrayList<NameValuePair>(), icon);
		} catch (BaseException e) {
			// Failure is only printed, and the caller gets null in place of the reply.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void asyncSetWXFLag(final int flag, RequestListener listener) {
		async(new Callable<String>() {
			public String call() throws Exception {
				return post(ServerApi.WX_FLAG, "flag", String.valueOf(flag), "auth_token", token());
			}
		}, listener);
	}

	@Override
	public void asyncSendMessage(final String number, RequestListener listener) {
		async(new Callable<String>() {
			public String call() throws Exception {
				return post(ServerApi.SEND_MESSAGE, "number", number, "auth_token", token());
			}
		}, listener);
	}

	@Override
	public String syncGetSyncMessage(String authToken, long lastTss) throws BaseException {
		// lastTss is sent as decimal text, for example tss=0.
		return get(ServerApi.SYNC_MESSAGE, "tss", String.valueOf(lastTss), "auth_token", authToken);
	}

	public String syncGetAppVersion(String updateService) throws BaseException {
		// APP_VERSION is appended straight to updateService, without the ServerApi.url base.
		return open(updateService + ServerApi.APP_VERSION, HttpManager.HTTPMETHOD_GET, null, null);
	}

	@Override
	public void asyncGetAppVersion(final String updateService, RequestListener listener) {
		async(new Callable<String>() {
			public String call() throws Exception {
				return syncGetAppVersion(updateService);
			}
		}, listener);
	}

	@Override
	public String getUserIconUrl(String uid) {
		// Makes no request and only builds the address: uid "7" gives the base plus "?uid=7", and
		// a null uid gives the bare base.
		return query(ServerApi.url(ServerApi.USER_ICON), "uid", uid);
	}
}

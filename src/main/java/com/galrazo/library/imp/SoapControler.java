/*
 * Sends conference requests (create, finish, leave) through ElggControler's package helpers. Each
 * method wraps a post to a conference path in a Callable, and the Callable reads the current token
 * when it runs. ElggControler.async then delivers the reply or the BaseException on the main
 * thread. The instance is a lazily created singleton guarded by the class lock.
 */
package com.galrazo.library.imp;

import android.text.TextUtils;

import com.galrazo.library.interfaces.ISoapControler;
import com.galrazo.library.utils.net.RequestListener;
import com.galrazo.library.utils.net.ServerApi;

import java.util.concurrent.Callable;

/**
 * ISoapControler的实现：会议的创建、结束与离开，在主线程回调。
 */
public class SoapControler implements ISoapControler {
	private static SoapControler instance;

	public static synchronized SoapControler getInstance() {
		if (instance == null) {
			instance = new SoapControler();
		}
		return instance;
	}

	@Override
	public void asyncCreateConference(final String confName, final String[] memberUids, RequestListener listener) {
		ElggControler.async(new Callable<String>() {
			public String call() throws Exception {
				// Member uids are joined with commas, so {"u1","u2"} is sent as "u1,u2".
				return ElggControler.post(ServerApi.CONF_CREATE, "name", confName, "members",
						TextUtils.join(",", memberUids), "auth_token", ElggControler.token());
			}
		}, listener);
	}

	@Override
	public void asyncConferDelorFinish(final String mid, RequestListener listener) {
		ElggControler.async(new Callable<String>() {
			public String call() throws Exception {
				// A null mid leaves the field out of the form.
				return ElggControler.post(ServerApi.CONF_FINISH, "mid", mid, "auth_token", ElggControler.token());
			}
		}, listener);
	}

	@Override
	public void asyncLeaveLyncServer(final String number, RequestListener listener) {
		ElggControler.async(new Callable<String>() {
			public String call() throws Exception {
				return ElggControler.post(ServerApi.CONF_LEAVE, "number", number, "auth_token",
						ElggControler.token());
			}
		}, listener);
	}
}

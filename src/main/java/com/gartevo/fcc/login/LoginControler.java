/*
 * Drives the login lifecycle through static state in MyApp. login and autoLogin call syncLogin on
 * the shared executor, then afterLogin runs on that same background thread: settings, the native
 * service, SIP registration, the organization tree, MQTT, offline messages, the group list and the
 * person type, and finally the connection check and a login-success broadcast. saveUserInfo writes
 * the credentials to a private SharedPreferences file, which getSavedUserInfo reads back for
 * autoLogin. getNewToken and checkIsReGetToken renew the token before it expires, and logOut tears
 * down MQTT and SIP and wipes both memory and the file.
 */
package com.gartevo.fcc.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.gartevo.fcc.core.Config;
import com.gartevo.fcc.core.AppConfig;
import com.gartevo.fcc.core.ConfigControler;
import com.gartevo.fcc.core.ConnectManager;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.core.NativeService;
import com.gartevo.fcc.ldap.RootOrgControler;
import com.gartevo.fcc.mqtt.MessageManager;
import com.gartevo.fcc.mqtt.MQTTClientManager;
import com.gartevo.fcc.mqtt.MQTTReconnect;
import com.galrazo.fccinterface.FcController;
import com.galrazo.fccinterface.FcException;
import com.galrazo.fccinterface.FcResultHandler;
import com.galrazo.fccinterface.model.PersonInfo;
import com.galrazo.library.BaseException;
import com.galrazo.library.LibApplication;
import com.galrazo.library.interfaces.ILoginControler;
import com.galrazo.library.model.SipInfo;
import com.galrazo.library.model.UserInfo;

/**
 * 登录控制：登录、自动登录、令牌刷新、SIP注册、MQTT连接与注销。
 */
public class LoginControler implements ILoginControler {

	private static final String SHARE_USER_INFO = "share_user_info";
	/** 令牌在过期前这么多秒内重新获取 */
	private static final long TOKEN_REFRESH_AHEAD = 600;

	private static LoginControler instance;
	/**
	 * login runs on the executor, so LoginCallback results are posted here to reach the main
	 * thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private LoginControler() {
	}

	public static synchronized LoginControler getInstance() {
		if (instance == null) {
			instance = new LoginControler();
			// The first creation also registers this singleton as the library's login controller.
			LibApplication.loginControler = instance;
		}
		return instance;
	}

	/** 登录结果回调，在主线程调用 */
	public interface LoginCallback {
		void onSuccess();

		/** code为服务器的error_code，网络等其他错误为-1 */
		void onFailed(int code, String msg);
	}

	/**
	 * 自动登录后交给ConnectManager的Handler：MQTT客户端尚未建立时（what 0）连接MQTT。
	 */
	public static class RegistSipHandler extends Handler {
		public RegistSipHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// A token and uid are checked again because the message may arrive after a logout.
			if (msg.what == 0 && checkIsElggLogin()) {
				getInstance().connectMqtt();
			}
		}
	}

	public static boolean checkIsElggLogin() {
		UserInfo user = MyApp.userInfo;
		// "Logged in" means a user exists with a non-empty token and uid; autoLogin makes this
		// true from saved data before any server call has succeeded.
		return user != null && !TextUtils.isEmpty(user.getAuthToken()) && !TextUtils.isEmpty(user.getUid());
	}

	public static boolean checkIsMqttLogin() {
		MQTTClientManager client = MyApp.mClient;
		return client != null && client.checkIsConnect();
	}

	/** 用户名密码登录（后台线程），成功后完成登录后的初始化 */
	public void login(final String name, final String password, final LoginCallback callback) {
		MyApp.GLOABLE_ASYNC_TASK_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					// On failure, the callback receives the error and afterLogin is skipped, so no
					// setup or success broadcast happens.
					syncLogin(name, password);
				} catch (final BaseException e) {
					if (callback != null) {
						mainHandler.post(new Runnable() {
							public void run() {
								callback.onFailed(e.getStatusCode(), e.getMessage());
							}
						});
					}
					return;
				}
				// afterLogin blocks on several network calls on this thread, so onSuccess is
				// posted only after all post-login setup has finished.
				afterLogin(new RegistSipHandler());
				if (callback != null) {
					mainHandler.post(new Runnable() {
						public void run() {
							callback.onSuccess();
						}
					});
				}
			}
		});
	}

	/** 向服务器登录并填写、保存userInfo；失败时抛出BaseException，不改变当前登录状态 */
	private void syncLogin(String name, String password) throws BaseException {
		String json = MyApp.getIelggControler().syncLogin(name, password);
		Bundle bundle = MyApp.getIelggResultHandle().analysisElggLoginResult(json);
		// A null result or empty token becomes code -1; MyApp.userInfo stays unchanged until the
		// new user is fully built.
		if (bundle == null || TextUtils.isEmpty(bundle.getString("auth_token"))) {
			throw new BaseException(-1);
		}
		UserInfo user = new UserInfo();
		user.setUid(bundle.getString("uid"));
		user.setEid(bundle.getString("eid"));
		user.setGuid(bundle.getString("guid"));
		user.setEguid(bundle.getString("eguid"));
		user.setAuthToken(bundle.getString("auth_token"));
		user.setExpires(bundle.getString("expires"));
		user.setName(name);
		user.setPassWord(password);
		// Addresses are set before saveUserInfo because saveUserInfo reads MyApp.mqttUrl and
		// MyApp.updateService.
		setServerAddress(bundle.getString("mqtt_ip"), bundle.getString("update_ip"));
		UserInfo old = MyApp.userInfo;
		// Only the same uid keeps the previous user's own-contact data; a different account starts
		// without it.
		if (old != null && user.getUid() != null && user.getUid().equals(old.getUid())) {
			user.setUser(old.getUser());// 自动登录时保留已恢复的本人信息
		}
		MyApp.userInfo = user;
		saveUserInfo(user);
	}

	private static void setServerAddress(String mqttIp, String updateIp) {
		if (!TextUtils.isEmpty(mqttIp)) {
			MyApp.mqttUrl = mqttIp.contains("://") ? mqttIp : (MyApp.isUseSSL ? "ssl://" : "tcp://") + mqttIp;
		}
		if (!TextUtils.isEmpty(updateIp)) {
			// An empty update address leaves MyApp.updateService unchanged; otherwise the
			// configured suffix is appended.
			MyApp.updateService = updateIp + Config.updateServiceSuffix;
		}
	}

	/** 登录后的初始化（后台线程）：设置、SIP、组织通讯录、MQTT、连接检测，最后广播登录成功 */
	private void afterLogin(Handler handler) {
		// Called only for the side effect of creating the settings instance.
		ConfigControler.getInstance();// 登录后初始化用户设置
		Context context = MyApp.getContext();
		// The native service is started only when it is not ready and a context exists.
		if (!NativeService.isReady() && context != null) {
			context.startService(new Intent(context, NativeService.class));
		}
		registSip();
		// Each of these steps runs synchronously in this order, so MQTT connects only after the
		// SIP attempt and the organization load have returned.
		RootOrgControler.getInstance().loadRootOrg();
		connectMqtt();
		new MessageManager(context).syncOfflineMessages();// 离线期间的消息
		AppConfig.asyncGetAllGroup();// 群组列表
		try {// 本人的身份类型（联系人详情按它显示）
			// If this fails, MyApp.currentDutype keeps its previous value.
			PersonInfo info = FcResultHandler.analysisPersonInfo(FcController.syncGetPersonInfo(
					MyApp.userInfo.getUid(), MyApp.userInfo.getAuthToken()));
			MyApp.currentDutype = info.getDutype();
		} catch (FcException e) {
			e.printStackTrace();
		}
		// The handler is a fresh RegistSipHandler after login, or the caller's handler after
		// autoLogin.
		ConnectManager.getInstance(handler).startConnectCheck();
		// A logOut during setup makes this check false, so no success broadcast is sent.
		if (context != null && checkIsElggLogin()) {
			context.sendBroadcast(new Intent(MyApp.ACTION_USERLOGINSUCCESS));
		}
	}

	/**
	 * 自动登录：恢复保存的登录信息（之后checkIsElggLogin即为真），再在后台用保存的账号重新登录。
	 * 账号或密码已失效时注销并广播ACTION_USERLOGOUTMUSTSUCCESS。
	 */
	public void autoLogin(final RegistSipHandler handler) {
		// Nothing happens when a user with a token and uid is already present.
		if (checkIsElggLogin()) {
			return;
		}
		final UserInfo saved = getSavedUserInfo();
		if (saved == null) {
			return;
		}
		// The saved user is installed at once, so the app acts as logged in with the saved token
		// while the network login is pending.
		MyApp.userInfo = saved;
		// The MQTT URL goes through setServerAddress, which adds a scheme if missing; the update
		// address keeps its current value when none was saved.
		setServerAddress(getSharedPreferences().getString("mqttUrl", null), null);
		MyApp.updateService = getSharedPreferences().getString("updateService", MyApp.updateService);
		MyApp.GLOABLE_ASYNC_TASK_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					syncLogin(saved.getName(), saved.getPassWord());
				} catch (BaseException e) {
					// 服务器返回的error_code（如10101）：账号信息已改变，需要重新登录；
					// 网络或HTTP错误（-1、HTTP状态码）时沿用保存的令牌继续
					if (e.getStatusCode() >= 10000) {
						logOut();
						Context context = MyApp.getContext();
						if (context != null) {
							context.sendBroadcast(new Intent(MyApp.ACTION_USERLOGOUTMUSTSUCCESS));
						}
						return;
					}
				}
				afterLogin(handler);
			}
		});
	}

	/** 用保存的账号重新获取令牌（同步），成功返回true */
	@Override
	public synchronized boolean getNewToken() {
		UserInfo user = MyApp.userInfo;
		if (user == null || user.getName() == null || user.getPassWord() == null) {
			return false;
		}
		try {
			String json = MyApp.getIelggControler().syncGetNewToken(user.getName(), user.getPassWord());
			Bundle bundle = MyApp.getIelggResultHandle().analysisElggLoginResult(json);
			// The token is dropped if MyApp.userInfo was replaced or cleared while the request
			// ran.
			if (bundle == null || TextUtils.isEmpty(bundle.getString("auth_token")) || MyApp.userInfo != user) {
				return false;
			}
			user.setAuthToken(bundle.getString("auth_token"));
			user.setExpires(bundle.getString("expires"));
			saveUserInfo(user);
			if (MyApp.mClient != null) {
				// The MQTT client uses the token as its password, so it receives the new one.
				MyApp.mClient.resetPD(user.getAuthToken());
			}
			return true;
		} catch (BaseException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 令牌将要过期时重新获取 */
	public void checkIsReGetToken(UserInfo user) {
		if (user == null || TextUtils.isEmpty(user.getExpires())) {
			return;
		}
		try {
			long expires = Long.parseLong(user.getExpires());
			// For example, with expires 1000500 and the current time 1000000 seconds, 500 < 600
			// triggers a refresh; with expires 1000700 the result is 700, so no refresh. An expiry
			// that is not numeric is logged and ignored.
			if (expires - System.currentTimeMillis() / 1000 < TOKEN_REFRESH_AHEAD) {
				getNewToken();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/** 获取SIP账号并注册到SIP服务器（同步）；失败时置MyApp.isRegetSipInfo以便稍后重试 */
	public void registSip() {
		UserInfo user = MyApp.userInfo;
		if (user == null) {
			return;
		}
		try {
			String json = MyApp.getIelggControler().syncGetSipInfo(user.getAuthToken());
			Bundle b = MyApp.getIelggResultHandle().analysisGetSipInfoResult(json);
			// A null bundle throws here and lands in the catch below, which also marks SIP for
			// retry.
			SipInfo sipInfo = new SipInfo(b.getString("sipNum"), b.getString("prefix"), b.getString("cornet"),
					b.getString("number"), b.getString("password"), b.getString("serverUrl"), b.getString("port"),
					b.getString("skey"), b.getString("sport"));
			user.setSipInfo(sipInfo);
			user.setNumber(sipInfo.getNumber());
			MyApp.centrexPrefix = sipInfo.getPrefix();
			// NativeService.registSip returning true means success, so the flag is set only when a
			// retry is needed.
			MyApp.isRegetSipInfo = !NativeService.registSip(sipInfo);
		} catch (Exception e) {
			e.printStackTrace();
			MyApp.isRegetSipInfo = true;
		}
	}

	/** 连接MQTT（用户名为uid，密码为令牌） */
	public void connectMqtt() {
		UserInfo user = MyApp.userInfo;
		if (user == null || TextUtils.isEmpty(MyApp.mqttUrl)) {
			return;
		}
		MQTTClientManager client = MyApp.mClient;
		// The first call creates and initialises the client; later calls only push the current
		// token before connecting again.
		if (client == null) {
			client = MQTTClientManager.getInstance(user.getUid(), user.getAuthToken(), MyApp.getContext());
			client.resetMQTTClient(user.getUid(), user.getAuthToken(), MyApp.getContext());
			MyApp.mClient = client;
		} else {
			client.resetPD(user.getAuthToken());
		}
		client.connect();
	}

	/** 网络无效时断开MQTT */
	public void logoutMqttAtInvalidNet() {
		MQTTClientManager client = MyApp.mClient;
		if (client != null) {
			// The pending reconnect is cancelled, but MyApp.mClient stays set, so a later
			// connectMqtt reuses this client.
			MQTTReconnect.getInstance(client).reSet();
			client.destroy();
		}
	}

	/** 注销：断开MQTT、注销SIP、清除登录状态和保存的账号 */
	public void logOut() {
		MQTTClientManager client = MyApp.mClient;
		if (client != null) {
			MQTTReconnect.getInstance(client).reSet();
			client.cancelAlarm();
			client.destroy();
		}
		// Clearing userInfo below makes checkIsElggLogin false, which stops MQTTReconnect and
		// MessageManager from acting for the old user.
		MyApp.mClient = null;
		NativeService.unregistSip();
		MyApp.userInfo = null;
		MyApp.root_org = null;
		MyApp.currentDutype = 0;
		MyApp.presenceManager.clear();
		MyApp.isRegetSipInfo = false;
		ConfigControler.clear();
		// commit writes synchronously, so an immediate autoLogin finds no saved account.
		getSharedPreferences().edit().clear().commit();
	}

	private static SharedPreferences getSharedPreferences() {
		// Requires MyApp.getContext() to be non-null.
		return MyApp.getContext().getSharedPreferences(SHARE_USER_INFO, Context.MODE_PRIVATE);
	}

	/** 保存登录信息（自动登录用） */
	public void saveUserInfo(UserInfo user) {
		if (user == null) {
			return;
		}
		getSharedPreferences().edit()
				.putString("uid", user.getUid())
				.putString("eid", user.getEid())
				.putString("guid", user.getGuid())
				.putString("eguid", user.getEguid())
				.putString("authToken", user.getAuthToken())
				.putString("expires", user.getExpires())
				.putString("name", user.getName())
				.putString("passWord", user.getPassWord())
				.putString("number", user.getNumber())
				.putInt("groupListVersion", user.getGroupListVersion())
				.putString("mqttUrl", MyApp.mqttUrl)
				.putString("updateService", MyApp.updateService)
				.commit();
	}

	/** 读取保存的登录信息，没有时返回null */
	public UserInfo getSavedUserInfo() {
		SharedPreferences sp = getSharedPreferences();
		// Returns null unless uid, token and name are all present; the password may still be null,
		// which makes getNewToken return false.
		if (TextUtils.isEmpty(sp.getString("uid", null)) || TextUtils.isEmpty(sp.getString("authToken", null))
				|| TextUtils.isEmpty(sp.getString("name", null))) {
			return null;
		}
		UserInfo user = new UserInfo();
		user.setUid(sp.getString("uid", null));
		user.setEid(sp.getString("eid", null));
		user.setGuid(sp.getString("guid", null));
		user.setEguid(sp.getString("eguid", null));
		user.setAuthToken(sp.getString("authToken", null));
		user.setExpires(sp.getString("expires", null));
		user.setName(sp.getString("name", null));
		user.setPassWord(sp.getString("passWord", null));
		user.setNumber(sp.getString("number", null));
		user.setGroupListVersion(sp.getInt("groupListVersion", 0));
		return user;
	}
}

/*
 * Application object that, at startup, reads the stored server address, sets up the image loader
 * and registers a receiver for keep-alive and connectivity broadcasts. It also records each
 * created activity in RLApplication's list so that exit() can finish them. Process-wide state
 * lives in static fields, such as the organization tree, the presence map, the MQTT client, the
 * current conference and UI flags. The class also holds the broadcast action names and hands out
 * the library's controller and result-handler singletons.
 */
package com.gartevo.fcc.core;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.RLApplication;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.mqtt.IMHandler;
import com.gartevo.fcc.mqtt.MQTTClientManager;
import com.galrazo.library.LibApplication;
import com.galrazo.library.imp.ElggControler;
import com.galrazo.library.imp.ElggResultHandle;
import com.galrazo.library.imp.LdapResultHandle;
import com.galrazo.library.imp.SoapControler;
import com.galrazo.library.interfaces.IElggControler;
import com.galrazo.library.interfaces.IElggResultHandle;
import com.galrazo.library.interfaces.ISoapControler;
import com.galrazo.library.interfaces.IldapResultHandle;
import com.galrazo.library.model.ICTLocationInfo;
import com.galrazo.library.model.Organization;
import com.galrazo.library.model.PresenceMessage;
import com.galrazo.library.utils.net.ServerApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 程序的Application。userInfo、centrexPrefix、ACTION_USERLOGOUTMUSTSUCCESS、getContext()
 * 继承自LibApplication，两个名字下是同一个值。
 */
public class MyApp extends LibApplication {

	/**
	 * Every action name is this prefix plus its own name, e.g. ACTION_KEEPALIVE is
	 * "com.gartevo.fcc.ACTION_KEEPALIVE".
	 */
	private static final String ACTION_HEAD = "com.gartevo.fcc.";
	public static final String ACTION_USERLOGINSUCCESS = ACTION_HEAD + "ACTION_USERLOGINSUCCESS";
	public static final String ACTION_USERLOGOUTSUCCESS = ACTION_HEAD + "ACTION_USERLOGOUTSUCCESS";
	public static final String ACTION_FORCESTOP = ACTION_HEAD + "ACTION_FORCESTOP";
	public static final String ACTION_KEEPALIVE = ACTION_HEAD + "ACTION_KEEPALIVE";
	public static final String ACTION_MQTT_CONNECT_EVENT = ACTION_HEAD + "ACTION_MQTT_CONNECT_EVENT";
	public static final String ACTION_NET_CONNECTED = ACTION_HEAD + "ACTION_NET_CONNECTED";
	public static final String ACTION_NET_DISCONNECTED = ACTION_HEAD + "ACTION_NET_DISCONNECTED";
	public static final String ACTION_RECEIVEWEIXIN = ACTION_HEAD + "ACTION_RECEIVEWEIXIN";
	public static final String ACTION_UPDATE_IM_TAG = ACTION_HEAD + "ACTION_UPDATE_IM_TAG";
	public static final String ACTION_UPDATE_PRESENCE = ACTION_HEAD + "ACTION_UPDATE_PRESENCE";
	public static final String ACTION_UPDATE_CONTACTS = ACTION_HEAD + "ACTION_UPDATE_CONTACTS";
	public static final String ACTION_START_UPDATE_CONTACTS = ACTION_HEAD + "ACTION_START_UPDATE_CONTACTS";
	public static final String ACTION_FINISH_LOADING_CONTACTS = ACTION_HEAD + "ACTION_FINISH_LOADING_CONTACTS";
	public static final String ACTION_OUTSYN_CONTACTS = ACTION_HEAD + "ACTION_OUTSYN_CONTACTS";
	public static final String ACTION_UPDATE_F_CONTACTS = ACTION_HEAD + "ACTION_UPDATE_F_CONTACTS";
	public static final String ACTION_UPDATE_LOCALCONTACT = ACTION_HEAD + "ACTION_UPDATE_LOCALCONTACT";
	public static final String ACTION_UPDATE_PARENTS = ACTION_HEAD + "ACTION_UPDATE_PARENTS";
	public static final String ACTION_UPDATE_NICKNAME = ACTION_HEAD + "ACTION_UPDATE_NICKNAME";
	public static final String ACTION_UPDATE_SIGN = ACTION_HEAD + "ACTION_UPDATE_SIGN";
	public static final String ACTION_UPDATE_USERICON = ACTION_HEAD + "ACTION_UPDATE_USERICON";
	public static final String ACTION_NEW_GROUP_NOTIFY = ACTION_HEAD + "ACTION_NEW_GROUP_NOTIFY";
	public static final String ACTION_GROUP_DELETED = ACTION_HEAD + "ACTION_GROUP_DELETED";
	public static final String ACTION_UPDATE_GROUP_LIST = ACTION_HEAD + "ACTION_UPDATE_GROUP_LIST";
	public static final String ACTION_UPDATE_LAPP = ACTION_HEAD + "ACTION_UPDATE_LAPP";
	public static final String ACTION_UPDATE_MEET_CREATE = ACTION_HEAD + "ACTION_UPDATE_MEET_CREATE";
	public static final String ACTION_UPDATE_MEET_END = ACTION_HEAD + "ACTION_UPDATE_MEET_END";
	public static final String ACTION_TRANSFER_RESULT_STATUS = ACTION_HEAD + "ACTION_TRANSFER_RESULT_STATUS";

	/** 服务器设置（SharedPreferences文件及其键），缺省值取自Config */
	public static final String SERVER_SETTING = "server_setting";
	/**
	 * These start from Config; readServerSetting later overwrites isUseSSL from the stored "ssl"
	 * key.
	 */
	public static boolean isUseSSL = Config.isUseSSL;
	public static boolean buglyisDebug = Config.buglyisDebug;

	/**
	 * Replaced as a whole by LDAPControler.syncLoadOrganization on a worker thread; volatile so
	 * other threads see the new tree.
	 */
	public static volatile Organization root_org;
	/**
	 * Shared across threads, hence ConcurrentHashMap; it rejects null keys and values.
	 */
	public static Map<String, PresenceMessage> presenceManager = new ConcurrentHashMap<String, PresenceMessage>();
	public static volatile MQTTClientManager mClient;
	public static String mqttUrl;
	public static String updateService;
	public static String bindWeixinUrl;

	public static int currentTab = 0;
	public static String currentChildId;
	public static int currentDutype;
	/**
	 * Times are "HH:mm:ss" strings; the default window runs from 08:00:00 to 15:00:00.
	 */
	public static String unDisturbStartTime = "08:00:00";
	public static String unDisturbEndTime = "15:00:00";
	/**
	 * FloatService.onDestroy sets this back to false each time the call overlay goes away.
	 */
	public static boolean isPhoneCallIdle = false;
	public static boolean isCallExternal = false;
	/** 正在进行的会议，null为没有会议 */
	public static com.gartevo.fcc.model.ConferenceInfo globalmeet;
	/** 正在进行的上传/下载 */
	public static com.gartevo.fcc.app.webbrowser.FileTransferManager fileUploadManager = com.gartevo.fcc.app.webbrowser.FileTransferManager.getInstance();
	public static boolean isRegetSipInfo = false;
	public static int nativeGroupListVer = 0;
	public static long lastUpdateGroupListTime = 0;
	public static int defaultIconResId = R.drawable.icon_male40;

	/**
	 * Pool of five threads shared by contact sync, single-contact refresh and icon loading; a
	 * sixth concurrent task waits in the queue.
	 */
	public static final ExecutorService GLOABLE_ASYNC_TASK_EXECUTOR = Executors.newFixedThreadPool(5);

	private static ICTLocationInfo myLocationInfo;
	private static final IMHandler imHandler = new IMHandler();
	private GlobalBroadcastReceiver globalBroadcastReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		loginControler = LoginControler.getInstance();
		// Must run before anything builds server URLs, since it sets ServerApi's host and computes
		// bindWeixinUrl.
		readServerSetting(this);
		// 轻应用图标、孩子头像等由Universal Image Loader加载
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(
				com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(this));
		registerGlobalReceiver();
		new ActivityLifecycleManager(this).init();
		// RLApplication的Activity列表：创建时加入，销毁时移除
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle b) {
				RLApplication.getInstance().addActivity(activity);
			}
			public void onActivityDestroyed(Activity activity) {
				RLApplication.getInstance().removeActivity(activity);
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle b) {}
		});
	}

	/** 读取服务器设置，未设置的项使用Config中的缺省值 */
	public static void readServerSetting(Context context) {
		// Keys read are "host", "port", "https" and "ssl"; a missing key falls back to Config, so
		// an empty file gives Config.defaultip and Config.defaultport.
		SharedPreferences sp = context.getSharedPreferences(SERVER_SETTING, Context.MODE_PRIVATE);
		ServerApi.setServer(sp.getString("host", Config.defaultip), sp.getString("port", Config.defaultport),
				sp.getBoolean("https", Config.isUseHttps));
		// Derived from the server just set, so it only changes when readServerSetting runs again.
		bindWeixinUrl = ServerApi.url(ServerApi.BIND_WEIXIN);
		isUseSSL = sp.getBoolean("ssl", Config.isUseSSL);
	}

	private void registerGlobalReceiver() {
		// Makes repeated calls harmless: a second registration of the same receiver is skipped.
		if (globalBroadcastReceiver != null) {
			return;
		}
		globalBroadcastReceiver = new GlobalBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_KEEPALIVE);
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// From Android 13, registerReceiver takes an export flag; RECEIVER_EXPORTED lets
		// broadcasts sent from outside the app reach the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(globalBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(globalBroadcastReceiver, filter);
		}
	}

	public static MyApp getInstance() {
		// The cast holds because this class is the application that LibApplication returns.
		return (MyApp) LibApplication.getInstance();
	}

	public static String getStringResources(int resId) {
		Context context = getContext();
		// Gives "" instead of throwing when no context exists yet.
		return context == null ? "" : context.getResources().getString(resId);
	}

	public static ICTLocationInfo getMyLocationInfo() {
		return myLocationInfo;
	}

	public static void setMyLocationInfo(ICTLocationInfo info) {
		myLocationInfo = info;
	}

	public static IElggResultHandle getIelggResultHandle() {
		return ElggResultHandle.getInstance();
	}

	public static IElggControler getIelggControler() {
		return ElggControler.getInstance();
	}

	public static ISoapControler getIsoapControler() {
		return SoapControler.getInstance();
	}

	public static IldapResultHandle getIldapResultHandle() {
		return LdapResultHandle.getInstance();
	}

	public static IMHandler getIMHandler() {
		return imHandler;
	}

	/** 结束所有Activity */
	public void exit() {
		// finish() does not destroy at once, so the lifecycle callback removes each activity
		// later, not while this loop iterates.
		for (Activity activity : RLApplication.getInstance().getActivitiesList()) {
			activity.finish();
		}
	}
}

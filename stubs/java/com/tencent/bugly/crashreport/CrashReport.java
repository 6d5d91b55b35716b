/*
 * Stand-in for Tencent Bugly's crash reporter (com.tencent.bugly.crashreport.CrashReport), which
 * only reports crashes to its maker's service. The served AAR (4.1.9.3) loads under Robolectric,
 * but its crash handler ends the whole JVM on any uncaught exception in any thread, so this plain
 * stand-in is used instead: it reports nothing and only logs what it is given.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public class CrashReport {

	private static final String TAG = "CrashReport";

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
		Log.i(TAG, "initCrashReport appId=" + appId + " debug=" + isDebug);
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "setUserId " + userId);
	}

	/** 网页的JS异常监控；替身不注入任何脚本，返回false */
	public static boolean setJavascriptMonitor(WebView webView, boolean autoInject, boolean forceInject) {
		Log.i(TAG, "setJavascriptMonitor " + webView);
		return false;
	}
}

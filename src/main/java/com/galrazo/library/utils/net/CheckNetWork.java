/*
 * Reads the active network from the system ConnectivityManager and reports either a plain
 * connected flag or a Bundle holding that flag and a coarse type code. Mobile subtypes are
 * bucketed into 2G, 3G or other. getActiveInfo yields null for a null context or a missing
 * service, and both public methods treat that as no network.
 */
package com.galrazo.library.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

/**
 * 网络状态检查。
 */
public class CheckNetWork {
	public static final int NET_WIFI = 0;
	public static final int NET_2G = 1;
	public static final int NET_3G = 2;
	public static final int NET_OTHER = 3;

	public static boolean isNetWorkAvailable(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return info != null && info.isConnected();
	}

	/** Bundle：isConnected（boolean）、netType（0 Wi-Fi, 1 2G, 2 3G, 3 其他, -1 无网络） */
	public static Bundle getNetWorkType(Context context) {
		Bundle bundle = new Bundle();
		NetworkInfo info = getActiveInfo(context);
		boolean connected = info != null && info.isConnected();
		// -1 is kept only when there is no active network info. A network that exists but is not
		// connected still gets a type code, so the Bundle can hold isConnected false together with
		// netType 0.
		int netType = -1;
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				netType = NET_WIFI;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					netType = NET_2G;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
					netType = NET_3G;
					break;
				// Any mobile subtype not listed above, LTE for example, lands here and reports 3.
				default:
					netType = NET_OTHER;
				}
			} else {
				netType = NET_OTHER;
			}
		}
		bundle.putBoolean("isConnected", connected);
		bundle.putInt("netType", netType);
		return bundle;
	}

	private static NetworkInfo getActiveInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}

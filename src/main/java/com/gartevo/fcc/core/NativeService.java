/*
 * SIP service built on the Linphone service, which also registers and unregisters the SIP account.
 * registSip stores the account in pendingSipInfo and registers at once if a Linphone core exists.
 * Otherwise onCreate registers the stored account when the service starts. unregistSip clears the
 * stored account so a later start does not register it again.
 */
package com.gartevo.fcc.core;

import com.galrazo.library.model.SipInfo;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCore;

/**
 * 程序的SIP服务：即linphone的服务（isReady继承自LinphoneService），并负责SIP账号的注册与注销。
 */
public class NativeService extends LinphoneService {

	/**
	 * Written only inside the two synchronized static methods; onCreate reads it once and passes
	 * it back to registSip.
	 */
	private static SipInfo pendingSipInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		// 服务启动前已取得的SIP账号，在此注册
		SipInfo sipInfo = pendingSipInfo;
		if (sipInfo != null) {
			registSip(sipInfo);
		}
	}

	/** 向SIP服务器注册；服务尚未启动时记下账号，待服务启动后注册。返回是否已注册 */
	public static synchronized boolean registSip(SipInfo sipInfo) {
		// An account with no number is rejected and does not replace the stored one.
		if (sipInfo == null || sipInfo.getNumber() == null) {
			return false;
		}
		pendingSipInfo = sipInfo;
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null) {
			return false;
		}
		String domain = sipInfo.getServerUrl();
		// A server "host" with port "5060" gives "host:5060"; a null or empty port leaves the
		// server unchanged.
		if (sipInfo.getPort() != null && sipInfo.getPort().length() > 0) {
			domain = domain + ":" + sipInfo.getPort();
		}
		lc.register(sipInfo.getNumber(), sipInfo.getPassword(), domain);
		// Reports the core's registration state right after the request, not the outcome of a
		// later server reply.
		return lc.isRegistered();
	}

	/** 注销SIP账号 */
	public static synchronized void unregistSip() {
		pendingSipInfo = null;
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.unregister();
		}
	}
}

/*
 * Stand-in for the linphone SDK's org.linphone.LinphoneManager: holds the one stand-in
 * LinphoneCore while LinphoneService runs (created in its onCreate, gone after onDestroy).
 */
package org.linphone;

import android.content.Context;

import org.linphone.core.LinphoneCore;

public class LinphoneManager {

	private static LinphoneManager instance;

	private final LinphoneCore mLc;

	private LinphoneManager(Context c) {
		mLc = new LinphoneCore();
	}

	/**
	 * A second call is ignored here, whereas linphone's createAndStart throws a RuntimeException
	 * when the manager already exists.
	 */
	static synchronized void createAndStart(Context c) {
		if (instance == null) {
			instance = new LinphoneManager(c);
		}
	}

	static synchronized void destroy() {
		if (instance != null) {
			instance.mLc.destroy();
			instance = null;
		}
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("Linphone Manager should be created before accessed");
		}
		return instance;
	}

	public static synchronized LinphoneCore getLc() {
		return getInstance().mLc;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.mLc;
	}

	/** 免提 */
	public void routeAudioToSpeaker() {
		mLc.enableSpeaker(true);
	}

	/** 听筒 */
	public void routeAudioToReceiver() {
		mLc.enableSpeaker(false);
	}
}

/*
 * Keeps a process-wide registry of live activities in a lazily created singleton, so they can all
 * be finished together. Every method is synchronized, and callers iterate a copy.
 */
package com.gartevo.fcc.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 程序中存活的Activity列表（MyApp在Activity创建时加入、销毁时移除），ScreenMain退出时逐个结束。
 */
public class RLApplication {

	private static RLApplication instance;
	private final List<Activity> activitiesList = new ArrayList<Activity>();

	private RLApplication() {
	}

	public static synchronized RLApplication getInstance() {
		if (instance == null) {
			instance = new RLApplication();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		// Adding the same activity twice leaves one entry.
		if (!activitiesList.contains(activity)) {
			activitiesList.add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity) {
		activitiesList.remove(activity);
	}

	/** 返回列表的副本，遍历时可以安全地finish */
	public synchronized List<Activity> getActivitiesList() {
		return new ArrayList<Activity>(activitiesList);
	}

	/**
	 * Clears and drops the singleton; the next getInstance starts with an empty list.
	 */
	public static synchronized void destry() {
		if (instance != null) {
			instance.activitiesList.clear();
		}
		instance = null;
	}
}

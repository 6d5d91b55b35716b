/*
 * Stand-in for the PullToRefresh library's com.handmark.pulltorefresh.library.PullToRefreshBase:
 * only its static default refresh height, which the app resets; no pull-to-refresh view is used.
 */
package com.handmark.pulltorefresh.library;

public abstract class PullToRefreshBase {

	/** 下拉刷新头部的默认高度（dp） */
	public static int defaultRefreshHeight = 62;
}

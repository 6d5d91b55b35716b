/*
 * A ListView that redraws whenever any message reaches the handler from getShowIconHandler(). The
 * handler is bound to the main looper, so icon loaders on other threads can post to it and the
 * refresh still runs on the UI thread.
 */
package com.gartevo.fcc.utils.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 联系人列表。头像异步取得后向 getShowIconHandler() 发消息，列表随之重绘。
 */
public class GeneralContactsListView extends ListView {

	private final Handler showIconHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The message contents are ignored, and only a BaseAdapter is notified; any other
			// adapter type gets no refresh.
			ListAdapter adapter = getAdapter();
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
		}
	};

	public GeneralContactsListView(Context context) {
		super(context);
	}

	public GeneralContactsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GeneralContactsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Handler getShowIconHandler() {
		return showIconHandler;
	}
}

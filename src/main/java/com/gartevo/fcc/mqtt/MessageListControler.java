/*
 * The executor thread only sends ACTION_UPDATE_IM_TAG and loads nothing itself; the broadcast is
 * skipped when no application context exists.
 */
package com.gartevo.fcc.mqtt;

import android.content.Context;
import android.content.Intent;

import com.gartevo.fcc.core.MyApp;

/**
 * 消息列表：asyncInitData在后台广播ACTION_UPDATE_IM_TAG，使消息页和角标重新读取未读数并重绘。
 */
public class MessageListControler {

	public void asyncInitData() {
		MyApp.GLOABLE_ASYNC_TASK_EXECUTOR.execute(new Runnable() {
			public void run() {
				Context context = MyApp.getContext();
				if (context != null) {
					context.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
				}
			}
		});
	}
}

package com.gartevo.fcc.mqtt;

import android.content.Context;
import android.content.Intent;

import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;

/**
 * 消息列表的数据：当前用户的未读总数。asyncInitData在后台按当前登录状态重新读取（注销后为0），
 * 然后广播ACTION_UPDATE_IM_TAG使消息页和角标重绘。
 */
public class MessageListControler {

	private volatile int allNotReadCount = 0;

	public int getAllNotReadCount() {
		return allNotReadCount;
	}

	public void asyncInitData() {
		MyApp.GLOABLE_ASYNC_TASK_EXECUTOR.execute(new Runnable() {
			public void run() {
				allNotReadCount = LoginControler.checkIsElggLogin()
						? DatabaseControler.getInstance().getAllNotReadCount(MyApp.userInfo.getUid()) : 0;
				Context context = MyApp.getContext();
				if (context != null) {
					context.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
				}
			}
		});
	}
}

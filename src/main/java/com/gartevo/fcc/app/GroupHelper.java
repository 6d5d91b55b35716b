/*
 * Builds a Group from the server's creation data, stores it for the logged-in user and broadcasts
 * a group-list refresh.
 */
package com.gartevo.fcc.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.galrazo.library.model.Group;

/**
 * 群组的本地保存。
 */
public class GroupHelper {

	/**
	 * 保存服务器刚创建的群组：bundle 中有 guid、name、desc、uid、ownerName。
	 * 存入 mygroup 表，并通知群组列表刷新。
	 */
	public static Group saveNewGroup(Activity activity, Bundle bundle, int groupType) {
		// Arguments are positional; the fixed null, 1 and 0 values are set here and are not taken
		// from the bundle.
		Group group = new Group(bundle.getString("guid"), bundle.getString("name"), null,
				bundle.getString("desc"), groupType, 1, bundle.getString("ownerName"), null, 0);
		DatabaseControler.getInstance().saveGroup(group, MyApp.userInfo.getUid());
		// A null activity still saves the group but sends no broadcast.
		if (activity != null) {
			activity.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_GROUP_LIST));
		}
		return group;
	}
}

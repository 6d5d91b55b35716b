/*
 * Fetches the light app list and its tabs from the server in one blocking call. It saves both in
 * the database under the logged-in user's uid, stores them in AppConfig and broadcasts
 * ACTION_UPDATE_LAPP. It returns the list, or null when none is parsed; in that case nothing is
 * saved or broadcast.
 */
package com.gartevo.fcc.lapp;

import android.content.Intent;

import com.gartevo.fcc.core.AppConfig;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.galrazo.library.BaseException;
import com.galrazo.library.LibApplication;
import com.galrazo.library.model.LAppModel;
import com.galrazo.library.model.LightAppTabModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 轻应用列表：从服务器获取，存入数据库和AppConfig，并广播ACTION_UPDATE_LAPP
 */
public class lapp_control {

	public List<LAppModel> syncGetLightAppList(String uid, String eguid, String authToken) throws BaseException {
		String json = MyApp.getIelggControler().syncGetLightAppList(uid, eguid, authToken);
		List<LAppModel> list = MyApp.getIldapResultHandle().analysisGetLightAppList(json);
		// Tabs come from the same response as the list, so there is no second request.
		HashMap<String, LightAppTabModel> tabs = MyApp.getIldapResultHandle().analysisGetLightAppTabs(json);
		if (list == null) {
			return null;
		}
		// Data is keyed by the current login if there is one, else by the uid passed in.
		String loginUid = MyApp.userInfo != null ? MyApp.userInfo.getUid() : uid;
		DatabaseControler.getInstance().saveLightAppList(list, loginUid);
		// Tabs are optional; without them only the list is saved.
		if (tabs != null) {
			DatabaseControler.getInstance().saveLightAppTabs(new ArrayList<LightAppTabModel>(tabs.values()), loginUid);
			AppConfig.setLightAppTabMap(tabs);
		}
		AppConfig.getInstance().setLightList(list);
		// Without a context the data is still saved, but no broadcast is sent.
		if (LibApplication.getContext() != null) {
			LibApplication.getContext().sendBroadcast(new Intent(MyApp.ACTION_UPDATE_LAPP));
		}
		return list;
	}
}

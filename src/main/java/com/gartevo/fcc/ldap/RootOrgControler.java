/*
 * Loads the logged-in user's organization tree. When MyApp.root_org is empty, it first fills it
 * from the local database and attaches the user's own contact entry. It then runs a blocking
 * server sync through LDAPControler and broadcasts whether that sync finished without an
 * exception. The isLoadingRootOrg flag is raised at the start of loadRootOrg and lowered in its
 * finally block.
 */
package com.gartevo.fcc.ldap;

import android.content.Context;
import android.content.Intent;

import com.gartevo.fcc.app.GlobalOrganizationManager;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.galrazo.library.model.Organization;
import com.galrazo.library.model.UserInfo;

/**
 * 组织树的加载：先用数据库中的数据，再从服务器更新；完成后广播ACTION_FINISH_LOADING_CONTACTS（extra success 1/0）。
 */
public class RootOrgControler {

	private static RootOrgControler instance;
	/**
	 * Volatile so that other threads polling isLoadingRootOrg see the change; the finally block
	 * clears it even when the sync throws.
	 */
	private volatile boolean isLoadingRootOrg = false;

	private RootOrgControler() {
	}

	public static synchronized RootOrgControler getInstance() {
		if (instance == null) {
			instance = new RootOrgControler();
		}
		return instance;
	}

	public boolean isLoadingRootOrg() {
		return isLoadingRootOrg;
	}

	/** 加载组织树（同步），返回是否从服务器取得 */
	public boolean loadRootOrg() {
		UserInfo user = MyApp.userInfo;
		if (user == null) {
			return false;
		}
		boolean success = false;
		isLoadingRootOrg = true;
		try {
			if (MyApp.root_org == null) {
				Organization org = DatabaseControler.getInstance().getOrganization(user.getUid());
				// Comparing against the captured user discards the database result if a logout or
				// account switch happened during the query.
				if (org != null && MyApp.userInfo == user) {
					MyApp.root_org = org;
					user.setUser(GlobalOrganizationManager.searchContactsByUid(org, user.getUid()));
				}
			}
			LDAPControler.getInstance().syncLoadOrganization();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			isLoadingRootOrg = false;
		}
		Context context = MyApp.getContext();
		// No broadcast is sent once MyApp.userInfo no longer refers to the user that started this
		// load, which also covers a logout during the sync.
		if (context != null && MyApp.userInfo == user) {
			Intent intent = new Intent(MyApp.ACTION_FINISH_LOADING_CONTACTS);
			intent.putExtra("success", success ? 1 : 0);
			context.sendBroadcast(intent);
		}
		return success;
	}
}

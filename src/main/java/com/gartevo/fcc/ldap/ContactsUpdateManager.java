/*
 * Refreshes one contact on the shared pool: fetch it, set its icon path, then update its database
 * row and its node in MyApp.root_org. For the user's own uid it also updates UserInfo, and it ends
 * by broadcasting through BroadcastSender. Lazily created singleton.
 */
package com.gartevo.fcc.ldap;

import com.gartevo.fcc.app.GlobalOrganizationManager;
import com.gartevo.fcc.core.BroadcastSender;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.UserInfo;

/**
 * 刷新单个联系人：从服务器取最新信息，更新数据库和组织树后广播ACTION_UPDATE_CONTACTS。
 */
public class ContactsUpdateManager {

	private static ContactsUpdateManager instance;

	private ContactsUpdateManager() {
	}

	public static synchronized ContactsUpdateManager getInstance() {
		if (instance == null) {
			instance = new ContactsUpdateManager();
		}
		return instance;
	}

	public void updateVisibleContacts(final Contacts contacts) {
		// Returns silently when there is no contact, no uid or no login.
		if (contacts == null || contacts.getUid() == null || !LoginControler.checkIsElggLogin()) {
			return;
		}
		// Captured before the task runs so the reply can be checked against the login active at
		// that time.
		final UserInfo user = MyApp.userInfo;
		MyApp.GLOABLE_ASYNC_TASK_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					Contacts c = MyApp.getIldapResultHandle().analysisGetPersonContact(
							MyApp.getIelggControler().syncGetPersonContact(contacts.getUid(), user.getAuthToken()));
					// If the login changed during the request, the result is dropped so it is
					// never written under another user.
					if (c == null || MyApp.userInfo != user) {
						return;
					}
					c.setIconPath(LDAPControler.createUserIconPath(c.getUid()));
					DatabaseControler.getInstance().updateContactsInfo(c, user.getUid());
					GlobalOrganizationManager.updateContactsInfo(MyApp.root_org, c);
					if (c.getUid().equals(user.getUid())) {
						user.setUser(c);// 本人信息始终是树中的节点
					}
					BroadcastSender.sendActionContactsUpdate(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}

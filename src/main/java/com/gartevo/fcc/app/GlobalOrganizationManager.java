/*
 * Depth-first search and replacement of contacts by uid over an organization tree, checking direct
 * members before sub-organizations.
 */
package com.gartevo.fcc.app;

import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Organization;

import java.util.List;

/**
 * 在内存中的组织树（MyApp.root_org）里查找、更新联系人。
 */
public class GlobalOrganizationManager {

	/** 按uid查找联系人，没有时返回null */
	public static Contacts searchContactsByUid(Organization org, String uid) {
		if (org == null || uid == null) {
			return null;
		}
		if (org.getContactsList() != null) {
			for (Contacts c : org.getContactsList()) {
				if (uid.equals(c.getUid())) {
					return c;
				}
			}
		}
		if (org.getOrganizationList() != null) {
			for (Organization child : org.getOrganizationList()) {
				// Returns the first match in depth-first order; when a uid appears in several
				// departments, the one found first wins.
				Contacts c = searchContactsByUid(child, uid);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/** 用contacts替换树中uid相同的联系人 */
	public static void updateContactsInfo(Organization org, Contacts contacts) {
		if (org == null || contacts == null || contacts.getUid() == null) {
			return;
		}
		List<Contacts> list = org.getContactsList();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (contacts.getUid().equals(list.get(i).getUid())) {
					// Every matching entry in every department is replaced, not only the first,
					// and all of them then share the same object.
					list.set(i, contacts);
				}
			}
		}
		if (org.getOrganizationList() != null) {
			for (Organization child : org.getOrganizationList()) {
				updateContactsInfo(child, contacts);
			}
		}
	}
}

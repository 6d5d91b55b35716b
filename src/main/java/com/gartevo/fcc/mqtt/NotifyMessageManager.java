/*
 * Deletes the icon file cached for a user, at the path LDAPControler builds from the uid; a null
 * uid is ignored.
 */
package com.gartevo.fcc.mqtt;

import com.gartevo.fcc.ldap.LDAPControler;
import com.galrazo.library.utils.FileUtils;

/**
 * 通知类消息的处理：用户信息变更后清除其头像缓存，下次显示时重新获取。
 */
public class NotifyMessageManager {

	public static void deleteIconCache(String uid) {
		if (uid != null) {
			FileUtils.deleteFile(LDAPControler.createUserIconPath(uid));
		}
	}
}

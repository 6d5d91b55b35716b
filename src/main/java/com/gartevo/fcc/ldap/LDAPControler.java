/*
 * Loads the organization directory and handles avatar caching. syncLoadOrganization uses the
 * current user's token to fetch organizations, contacts and attribute config. It saves them,
 * builds the tree into MyApp.root_org and attaches the user's own contact. The icon methods read
 * the cache file first, download on a miss, and deliver the result to the main thread or to the
 * caller's Handler.
 */
package com.gartevo.fcc.ldap;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.lanfea.circleicon.CircleIcon;
import com.galrazo.library.BaseException;
import com.galrazo.library.LibApplication;
import com.galrazo.library.interfaces.IldapResultHandle;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.ContactsAttr;
import com.galrazo.library.model.Organization;
import com.galrazo.library.model.UserInfo;
import com.galrazo.library.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * 组织通讯录：从服务器取组织、联系人和属性配置，存入数据库和MyApp.root_org；用户头像的本机缓存与下载。
 */
public class LDAPControler {

	private static LDAPControler instance;
	/**
	 * Icons load on pool threads, so views are updated through this handler.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private LDAPControler() {
	}

	public static synchronized LDAPControler getInstance() {
		if (instance == null) {
			instance = new LDAPControler();
		}
		return instance;
	}

	/**
	 * 从服务器取组织、联系人（同步），存库并设置MyApp.root_org和当前用户的Contacts。
	 */
	public Organization syncLoadOrganization() throws BaseException {
		// Read once, so the token and the logout check below refer to the same login.
		UserInfo user = MyApp.userInfo;
		if (user == null) {
			throw new BaseException(-1);
		}
		String token = user.getAuthToken();
		IldapResultHandle handle = MyApp.getIldapResultHandle();
		// The three requests run in sequence and block, which is why callers such as
		// LocationContactUndateService run this on the executor.
		List<Organization> orgs = handle.analysisGetOrganization(MyApp.getIelggControler().syncGetOrganization(token));
		List<Contacts> contacts = handle.analysisGetContacts(MyApp.getIelggControler().syncGetContacts(token));
		List<ContactsAttr> attrs = handle.analysisGetContactsAttr(MyApp.getIelggControler().syncGetContactsAttr(token));
		// Attributes are optional; missing organizations or contacts fail before anything is
		// saved.
		if (orgs == null || contacts == null) {
			throw new BaseException(-1);
		}
		if (MyApp.userInfo != user) {
			throw new BaseException(-1);// 期间已注销
		}
		for (Contacts c : contacts) {
			// Icon paths are set first so the database stores them with each contact.
			c.setIconPath(createUserIconPath(c.getUid()));
		}
		if (attrs != null) {
			LibApplication.getInstance().setAttrList(attrs);
		}
		DatabaseControler.getInstance().saveOrganizationAndContacts(orgs, contacts, user.getUid());
		Organization root = DatabaseControler.buildOrganizationTree(orgs, contacts);
		// Published only after saving, so readers never see a tree that is not yet stored.
		MyApp.root_org = root;
		for (Contacts c : contacts) {
			// The user's own entry is found by uid; if no contact matches, UserInfo stays
			// unchanged.
			if (user.getUid().equals(c.getUid())) {
				user.setUser(c);
			}
		}
		return root;
	}

	/** 用户头像在本机的缓存路径 */
	public static String createUserIconPath(String uid) {
		// uid "u1" gives the type-1 cache folder followed by "usericon_u1.jpg".
		return FileUtils.getCacheFolderNameByType(1) + getUserIconName(uid);
	}

	private static String getUserIconName(String uid) {
		return "usericon_" + uid + ".jpg";
	}

	/** 取用户头像：先读本机缓存，没有时从服务器下载；取得后在主线程显示 */
	public void asyncGetUserIcon(String uid, String path, ImageView view) {
		asyncShowUserIcon(uid, path, view);
	}

	/** 同上，显示到CircleIcon */
	public void asyncGetUserIcon(String uid, String path, CircleIcon view) {
		asyncShowUserIcon(uid, path, view);
	}

	/** view为ImageView或CircleIcon */
	private void asyncShowUserIcon(final String uid, final String path, final View view) {
		// A null uid or view does nothing.
		if (uid == null || view == null) {
			return;
		}
		MyApp.GLOABLE_ASYNC_TASK_EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = getUserIcon(uid, path);
				if (bitmap != null) {
					mainHandler.post(new Runnable() {
						public void run() {
							// The public overloads only pass ImageView or CircleIcon, so the else
							// branch casts to ImageView.
							if (view instanceof CircleIcon) {
								((CircleIcon) view).setInnerImgBitmap(bitmap);
							} else {
								((ImageView) view).setImageBitmap(bitmap);
							}
						}
					});
				}
			}
		});
	}

	/** 同步取用户头像（缓存或网络），没有时返回null */
	public Bitmap getUserIcon(String uid, String path) {
		// A null path falls back to the default cache path for the uid.
		String iconPath = path != null ? path : createUserIconPath(uid);
		Bitmap bitmap = FileUtils.getBitmapFromFile(iconPath);
		if (bitmap == null) {
			File file = FileUtils.downloadFile(1, MyApp.getIelggControler().getUserIconUrl(uid), getUserIconName(uid));
			if (file != null) {
				// The download lands under the default cache name; a caller-supplied path that
				// differs gets the file moved there before decoding.
				if (!file.getAbsolutePath().equals(new File(iconPath).getAbsolutePath())) {
					file.renameTo(new File(iconPath));
				}
				bitmap = FileUtils.getBitmapFromFile(iconPath);
			}
		}
		return bitmap;
	}

	/**
	 * 从本机缓存目录或网络取图片（fileName为缓存文件名），取得后向handler发送消息（obj为uid）。
	 */
	public void asyncGetUserIconFromSDOrNet(final String uid, final String url, final String fileName,
			final Handler handler) {
		MyApp.GLOABLE_ASYNC_TASK_EXECUTOR.execute(new Runnable() {
			public void run() {
				String path = FileUtils.getCacheFolderNameByType(1) + fileName;
				// Downloads only when the cache file is missing.
				if (FileUtils.getFileFromSD(path) == null) {
					FileUtils.downloadFile(1, url, fileName);
				}
				Bitmap bitmap = FileUtils.getBitmapFromFile(path);
				if (bitmap != null && handler != null) {
					// The message carries only what 0 and the uid, not the bitmap, and is sent
					// only if the file decodes.
					handler.sendMessage(Message.obtain(handler, 0, uid));
				}
			}
		});
	}
}

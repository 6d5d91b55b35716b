package com.galrazo.library.utils;

import android.text.TextUtils;

import com.galrazo.library.LibApplication;
import com.galrazo.library.model.UserInfo;

/**
 * 轻应用 URL 工具的基类。
 */
public class ICTURLUtils {

	/** 把当前用户的 uid、eguid、auth_token 填入轻应用 URL 中的空参数 "&uid=" 等 */
	public static String GenerateLAppUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		String finalurl = url.trim();
		UserInfo user = LibApplication.userInfo;
		if (user != null) {
			finalurl = fill(finalurl, "uid", user.getUid());
			finalurl = fill(finalurl, "eguid", user.getEguid());
			finalurl = fill(finalurl, "auth_token", user.getAuthToken());
		}
		return finalurl;
	}

	private static String fill(String url, String name, String value) {
		if (value == null) {
			return url;
		}
		for (String sep : new String[] { "&", "?" }) {
			String empty = sep + name + "=";
			int i = url.indexOf(empty);
			if (i >= 0 && (i + empty.length() == url.length() || url.charAt(i + empty.length()) == '&')) {
				return url.substring(0, i + empty.length()) + value + url.substring(i + empty.length());
			}
		}
		return url;
	}
}

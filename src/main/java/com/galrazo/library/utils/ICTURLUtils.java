package com.galrazo.library.utils;

import android.text.TextUtils;

/**
 * 轻应用 URL 工具的基类。
 */
public class ICTURLUtils {

	/** 轻应用消息的目标 URL:去掉首尾空白,空参数 "&uid=" 等留给打开时的 changeURL 填写 */
	public static String GenerateLAppUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		return url.trim();
	}
}

/*
 * Splits a semicolon-separated string into trimmed, non-blank items.
 */
package com.gartevo.fcc.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用工具
 */
public class CommonUtils {

	/** 以分号分隔的字符串拆为列表（去掉空项） */
	public static List<String> SplitStringUseSemicolon(String str) {
		// A null or empty input yields an empty list, never null; e.g. " a; ;b;" gives ["a", "b"].
		List<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(str)) {
			for (String s : str.split(";")) {
				if (!TextUtils.isEmpty(s.trim())) {
					list.add(s.trim());
				}
			}
		}
		return list;
	}
}

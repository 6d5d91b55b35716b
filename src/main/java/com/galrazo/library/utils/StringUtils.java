/*
 * Reports whether a string is null or has length zero.
 */
package com.galrazo.library.utils;

/**
 * 字符串工具。
 */
public class StringUtils {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
}

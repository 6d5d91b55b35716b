/*
 * Hashes a string's UTF-8 bytes with MessageDigest MD5 and renders the 16 digest bytes as
 * lowercase hex text.
 */
package com.galrazo.library.utils;

import java.security.MessageDigest;

/**
 * MD5 摘要（32 位小写十六进制）。null 按空字符串计算。
 */
public class MD5Util {

	public static String getDigest(String str) {
		if (str == null) {
			str = "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] b = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte x : b) {
				// Masking with 0xff turns a negative byte such as -1 into 255, so the format
				// writes ff instead of a sign-extended value.
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

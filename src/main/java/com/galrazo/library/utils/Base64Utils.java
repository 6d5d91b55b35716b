package com.galrazo.library.utils;

import android.util.Base64;

/**
 * Base64 编解码。
 */
public class Base64Utils {

	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String str) {
		if (str == null) {
			return null;
		}
		return Base64.decode(str, Base64.DEFAULT);
	}
}

/*
 * Decrypts a byte array with RC4 under a UTF-8 key and decodes the output as UTF-8 text. The
 * private routine runs the key schedule over a 256-entry state table, then XORs each input byte
 * with the next keystream byte.
 */
package com.galrazo.library.utils;

import java.io.UnsupportedEncodingException;

/**
 * RC4 流加密（服务器下发的 SIP 密码为 RC4 后再 Base64）。
 */
public class RC4Utils {

	/** 用 key 解密 data，结果按 UTF-8 转为字符串；data 为空返回 null */
	public static String decry_RC4(byte[] data, String key) {
		if (data == null || key == null) {
			return null;
		}
		try {
			return new String(RC4(data, key.getBytes("UTF-8")), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * The state table is local, so each call restarts the keystream from the key, and the same
	 * routine both encrypts and decrypts. The key must be non-empty, because key[i % key.length]
	 * divides by its length.
	 */
	private static byte[] RC4(byte[] input, byte[] key) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[input.length];
		int x = 0;
		int y = 0;
		for (int k = 0; k < input.length; k++) {
			x = (x + 1) & 0xff;
			y = (y + s[x]) & 0xff;
			int t = s[x];
			s[x] = s[y];
			s[y] = t;
			out[k] = (byte) (input[k] ^ s[(s[x] + s[y]) & 0xff]);
		}
		return out;
	}
}

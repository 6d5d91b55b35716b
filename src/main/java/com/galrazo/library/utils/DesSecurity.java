package com.galrazo.library.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES（ECB, PKCS5Padding）加解密，用于本机保存的配置。
 */
public class DesSecurity {
	private static final byte[] KEY = "galrazo.library.config.k".getBytes();

	public static byte[] des3EncodeECB(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key());
		return cipher.doFinal(data);
	}

	public static byte[] ees3DecodeECB(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key());
		return cipher.doFinal(data);
	}

	private static SecretKey key() throws Exception {
		return SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(KEY));
	}
}

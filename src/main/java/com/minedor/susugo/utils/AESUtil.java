/*
 * Encrypts a string's UTF-8 bytes with AES, using the key's UTF-8 bytes directly as key material,
 * and returns the result as single-line Base64.
 */
package com.minedor.susugo.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * AES/ECB/PKCS5Padding 加密，密钥为 16 个字符，结果为 Base64 (NO_WRAP)。
 */
public class AESUtil {

	public static String Encrypt(String src, String key) throws Exception {
		// The key's UTF-8 byte length must be a valid AES key size, or cipher.init throws.
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		byte[] encrypted = cipher.doFinal(src.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
}

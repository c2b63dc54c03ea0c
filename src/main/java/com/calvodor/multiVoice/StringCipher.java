/*
 * Turns a string into URL-safe Base64 of a random 12-byte IV followed by the AES-GCM ciphertext
 * and its 128-bit tag, and back again. Decryption takes the IV from the first 12 bytes and returns
 * null on any failure. Example: 10 bytes of text give 12 + 10 + 16 = 38 bytes, or 51 characters
 * without padding.
 */
package com.calvodor.multiVoice;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 会议ID加解密：AES-GCM，每台设备用同一密钥，密文为URL安全的Base64，可放入JSON和HTTP参数
 */
final class StringCipher {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final SecretKeySpec KEY = new SecretKeySpec("multiVoice.room!".getBytes(UTF8), "AES");
	private static final int IV_LENGTH = 12;
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	private StringCipher() {
	}

	static String encrypt(String text) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV per call makes equal texts encrypt differently, so ciphertexts are
			// compared by decrypting them.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(text.getBytes(UTF8));
			byte[] out = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.encodeToString(out, FLAGS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return 明文，无法解密时为null
	 */
	static String decrypt(String text) {
		try {
			byte[] in = Base64.decode(text, FLAGS);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, in, 0, IV_LENGTH));
			// An altered or truncated input fails the IV read or the tag check and ends in the
			// catch.
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
		} catch (Exception e) {
			return null;
		}
	}
}

/* Stand-in for the platform's crypto helper: 3DES (DESede) with a fixed key, Base64 text. */
package com.allavan.system.utility;

import java.nio.charset.Charset;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	// 24 bytes: the fixed key of this stand-in.
	private static final byte[] KEY = "access-module-3des-key!!".getBytes(UTF8);

	private CryptoUtil() {
	}

	public static String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(UTF8));
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException("encrypt failed", e);
		}
	}

	public static String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			byte[] in = Base64.getDecoder().decode(encrypted.trim());
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), UTF8);
		} catch (Exception e) {
			throw new IllegalArgumentException("decrypt failed", e);
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(KEY, "DESede"));
		return cipher;
	}
}

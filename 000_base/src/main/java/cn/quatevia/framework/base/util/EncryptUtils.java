/*
 * Hashes text with MD5 into a 32-character lowercase hex string, two digits for each of the 16
 * digest bytes.
 */
package cn.quatevia.framework.base.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtils {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of text.
	 */
	public static String md5Encrypt(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// %02x formats a byte as unsigned and zero-padded, so -1 gives ff and 10 gives 0a.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so the checked exception is rethrown unchecked
			// instead of being declared.
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Hashes strings with MD5 into 32 upper-case hex characters.
 */
package com.velrito.trade.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/** The MD5 digest of the string's UTF-8 bytes, as upper-case hex. */
	public static String getMD5(String src) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// For a byte, %02X prints its unsigned value, so -1 gives "FF" and never a sign.
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this failure is wrapped as unchecked.
			throw new IllegalStateException(e);
		}
	}
}

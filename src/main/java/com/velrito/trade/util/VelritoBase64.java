/*
 * Wraps android.util.Base64. encode writes a single line with no line breaks, and decode turns the
 * platform's IllegalArgumentException on bad input into the checked Base64DecoderException.
 */
package com.velrito.trade.util;

import android.util.Base64;

public class VelritoBase64 {

	/** Standard Base64 in one line. */
	public static String encode(byte[] source) {
		return Base64.encodeToString(source, Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return Base64.decode(s, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}

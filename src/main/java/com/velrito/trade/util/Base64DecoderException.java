/*
 * Checked exception holding just a message, with a fixed serial version.
 */
package com.velrito.trade.util;

public class Base64DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}

/*
 * Checked exception that FileHelper.writeFile throws when the SD card is not mounted.
 */
package com.velrito.exception;

/**
 * SD卡不可用
 */
public class SDUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDUnavailableException(String message) {
		super(message);
	}
}

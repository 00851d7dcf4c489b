/*
 * Checked exception that FileHelper.writeFile throws when free SD space is smaller than the data
 * size.
 */
package com.velrito.exception;

/**
 * SD卡空间不足
 */
public class SDNotEnouchSpaceException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDNotEnouchSpaceException(String message) {
		super(message);
	}
}

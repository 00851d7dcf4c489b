/*
 * Checked exception built around an ObvaNiaResult. Its message is the result's message, which
 * already has the code appended, so response 3 with "x" reads "x (response: 3)".
 */
package com.velrito.trade.util;

public class ObvaNiaException extends Exception {

	private static final long serialVersionUID = 1L;
	private ObvaNiaResult mResult;

	public ObvaNiaException(int response, String message) {
		this(response, message, null);
	}

	public ObvaNiaException(int response, String message, Exception cause) {
		this(new ObvaNiaResult(response, message), cause);
	}

	private ObvaNiaException(ObvaNiaResult result, Exception cause) {
		super(result.getMessage(), cause);
		mResult = result;
	}

	public ObvaNiaResult getResult() {
		return mResult;
	}
}

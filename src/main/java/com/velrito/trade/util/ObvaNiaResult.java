package com.velrito.trade.util;

/** The outcome of a billing operation: a response code (0 is success) and a message. */
public class ObvaNiaResult {
	private int mResponse;
	private String mMessage;

	public ObvaNiaResult(int response, String message) {
		mResponse = response;
		// The code is appended to the message: response 3 with "Failed" gives "Failed (response:
		// 3)", and a null message gives "null (response: 3)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == ObvaNiaUtil.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "ObvaNiaResult: " + mMessage;
	}
}

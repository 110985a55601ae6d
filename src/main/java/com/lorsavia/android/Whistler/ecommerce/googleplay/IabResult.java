package com.lorsavia.android.Whistler.ecommerce.googleplay;

/**
 * Represents the result of an in-app billing operation. A result is composed of a response code
 * (an integer) and possibly a message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You can also inquire whether
 * the result is a success or a failure by calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {

	String message;

	int response;

	public IabResult(int r, String m) {
		this.response = r;
		// A message that is null or only whitespace is replaced by the description of the response
		// code. Any other message gets that description appended, e.g. "x" becomes "x (response:
		// <desc>)".
		if (m == null || m.trim().length() == 0) {
			this.message = IabHelper.getResponseDesc(r); // if no message, then try to get one from
															// the response code
		} else {
			this.message = m + " (response: " + IabHelper.getResponseDesc(r) + ")";
		}
	}

	/** Returns the numeric response code. */
	public int getResponse() {
		return response;
	}

	/** Returns the human-readable message for this result. */
	public String getMessage() {
		return message;
	}

	/** Whether this result is a success or not. */
	public boolean isSuccess() {
		// Only code 0 counts as success. Every other code, including negative ones, is a failure.
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + getMessage();
	}
}

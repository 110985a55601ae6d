package com.lorsavia.android.Whistler.ecommerce.googleplay;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an associated
 * IabResult (an error). To get the IAB result that caused this exception to be thrown, call
 * {@link #getResult()}.
 */
public class IabException extends Exception {
	/**
	 * The message passed to the superclass is taken from this result, so both always agree.
	 */
	IabResult result;

	public IabException(IabResult result) {
		this(result, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * r must be non-null, because its message is read before the field is set.
	 */
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		result = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/**
	 * Returns the IAB result (error) that this exception signals.
	 */
	public IabResult getResult() {
		return result;
	}
}

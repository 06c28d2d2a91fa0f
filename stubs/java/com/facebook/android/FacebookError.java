/* Stand-in for the Facebook Android SDK's error of a Graph answer. */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	/**
	 * The SDK's also has a constructor taking an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}

/* Stand-in for the Facebook Android SDK's error of its sign-in dialog. */
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}

/* Stand-in for the Facebook Android SDK's error of its sign-in dialog; the stand-in's sign-in never raises it. */
package com.facebook.android;

/**
 * Has no constructor taking a message, error code and failing URL, unlike the SDK's.
 */
public class DialogError extends Throwable {
}

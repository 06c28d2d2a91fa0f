/*
 * Stand-in for the GCM client library: there is no GCM service here, so it never hands out a
 * registration id and registering does nothing.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	/**
	 * Never throws; the library's checkDevice throws UnsupportedOperationException on a device
	 * lacking GCM.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
	}

	public static void unregister(Context context) {
	}

	public static boolean isRegistered(Context context) {
		return false;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return false;
	}

	public static void onDestroy(Context context) {
	}
}

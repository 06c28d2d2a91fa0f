/* Stand-in for Google Analytics' EasyTracker: the analytics service can't be had here, so nothing is sent. */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Keeps no context, whereas the library's setContext loads its settings from the app's
	 * analytics.xml.
	 */
	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}

/*
 * Stores the application context in a static field when the application is created, so
 * getAppContext returns null until onCreate has run.
 */
package com.caltefen.snoxter;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the classes that have none (Storage's static paths first).
 */
public class Sharium extends Application {

	private static Context s_context;

	@Override
	public void onCreate() {
		s_context = getApplicationContext();
		super.onCreate();
	}

	public static Context getAppContext() {
		return s_context;
	}
}

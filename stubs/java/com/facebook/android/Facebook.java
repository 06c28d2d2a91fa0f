/*
 * Stand-in for the Facebook Android SDK's sign-in and Graph client (the sign-in service can't be had here).
 * authorize() signs in the user whose access token the host gives in the system property
 * "facebook.access_token" (unset: the sign-in is cancelled); request() is a real GET of the Graph path.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

	public static final String GRAPH_URL = "https://graph.facebook.com/";

	private String mAccessToken;

	/**
	 * The app id is ignored, whereas the SDK's constructor throws IllegalArgumentException on a
	 * null one.
	 */
	public Facebook(String appId) {
	}

	public void authorize(Activity activity, DialogListener listener) {
		String token = System.getProperty("facebook.access_token");
		if (token == null || token.length() == 0) {
			listener.onCancel();
			return;
		}
		setAccessToken(token);
		Bundle values = new Bundle();
		values.putString("access_token", token);
		listener.onComplete(values);
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Only checks that a token is set; the SDK's check also needs the expiry to be unset or still
	 * ahead.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		String url = GRAPH_URL + graphPath + (graphPath.contains("?") ? "&" : "?")
				+ "access_token=" + URLEncoder.encode(mAccessToken, "UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		return body.toString("UTF-8");
	}

	/**
	 * Calls no server and clears no cookies, unlike the SDK's logout.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		mAccessToken = null;
		return "true";
	}

	public static interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}

package com.caltefen.snoxter.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Requests to the Snoxter servers that give their answer as text.
 */
public final class ServerUtilities {

	/** A GET of the URL; a reader over the answer's body, or null when the request fails. */
	public static BufferedReader getResponseFromURL(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			return new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		} catch (IOException e) {
			Logger.log(e.toString());
			return null;
		}
	}

	/** Posts the GCM registration id to the server; true when it answers 200. */
	public static boolean register(Context context, String regId) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(CommonUtilities.SERVER_URL + "/register").openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8"));
			out.close();
			boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			conn.disconnect();
			return ok;
		} catch (IOException e) {
			Logger.log(e.toString());
			return false;
		}
	}
}

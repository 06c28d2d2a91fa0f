/*
 * Signs the user in through Facebook and exchanges the Facebook access token for the service token
 * before opening the main screen. signIn opens the Facebook dialog, and its success runs
 * LoginTask: the background step fetches the Graph "me" object and calls the login URL, and the
 * UI-thread step either starts the main screen or asks to retry. Every failure path ends in the
 * retry dialog, whose positive answer calls signIn again and whose negative answer closes the
 * activity.
 */
package com.caltefen.snoxter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.caltefen.snoxter.facebook.FacebookWorker;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ServerUtilities;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.net.URLEncoder;

/**
 * The launcher: Facebook sign-in, the user's Graph "me", then the server's login turns the
 * Facebook token into the Snoxter token. The tokens and the user go to the "pref" preferences and
 * ShariumMainActivity starts with the extra "token". A cancelled or failed sign-in asks to retry.
 */
public class StartActivity extends FragmentActivity implements FacebookCancelAuthRequest.FacebookCancelAuthDlgListener {

	private static final String LOGIN_URL = "https://service.example/login_m?fbtoken=";
	private static final String CANCEL_DLG = "FB_CANCEL_DLG";

	private Facebook m_facebook;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_facebook = new Facebook(getString(R.string.app_id));
		signIn();
	}

	private void signIn() {
		// All three failure callbacks show the same retry dialog, so a cancel and an error look
		// the same to the user.
		m_facebook.authorize(this, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				new LoginTask().execute();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				askRetry();
			}

			@Override
			public void onError(DialogError e) {
				askRetry();
			}

			@Override
			public void onCancel() {
				askRetry();
			}
		});
	}

	private void askRetry() {
		new FacebookCancelAuthRequest().show(getSupportFragmentManager(), CANCEL_DLG);
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		signIn();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		finish();
	}

	/**
	 * Gives the Snoxter token, or null when Graph or the login fails.
	 */
	private class LoginTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				String fbToken = m_facebook.getAccessToken();
				JSONObject me = Util.parseJson(m_facebook.request("me"));
				// The token goes into the query string, so it is URL-encoded as UTF-8; a null
				// reader means the request failed.
				BufferedReader in = ServerUtilities.getResponseFromURL(LOGIN_URL + URLEncoder.encode(fbToken, "UTF-8"));
				if (in == null) return null;
				// Only the first line of the reply is used; on an empty reply readLine gives null,
				// so onPostExecute shows the retry dialog.
				String token = in.readLine();
				in.close();
				// commit writes synchronously, which this background thread can afford, and the
				// preferences are saved before the main screen starts.
				getSharedPreferences("pref", MODE_PRIVATE).edit()
					.putString("token", token)
					.putString("fbtoken", fbToken)
					.putString("whoiam", me.getString("name"))
					.putString(FacebookWorker.FB_UID, me.getString("id"))
					.commit();
				return token;
			} catch (Exception e) {
				Logger.log(this, e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String token) {
			if (token == null) {
				askRetry();
				return;
			}
			Intent main = new Intent(StartActivity.this, ShariumMainActivity.class);
			main.putExtra("token", token);
			startActivity(main);
			finish();
		}
	}
}

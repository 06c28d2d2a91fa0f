/*
 * Sends one tracking hit for a user action. run() builds a GET query with the token and an action
 * label, then, if the device is online, requests it with a 30 second connect and read timeout.
 * Codes up to 1000 are translated into labels by getUIType, while codes above 1000 are sent as
 * their number. The outcome is only logged; failures are caught, and nothing is returned or
 * retried.
 */
package com.caltefen.snoxter.photoeditor;

import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Reports a UI interaction type to the tracking service
 */
public class PhotoeditorUIInteractionHandler implements Runnable {
	
	/**
	 * Ends with '?', so the encoded query is appended directly.
	 */
	private static final String REQUEST_URL = "https://photoapp.example/trackui.php?";
	private static final String REQUEST_PARAM_KEY_TOKEN = "token";
	private static final String REQUEST_PARAM_KEY_UITYPE = "action";
	private static final String REQUEST_PARAM_PHOTOGALLERY = "photogallery";
	private static final String REQUEST_PARAM_PHOTOCAMERA = "photocamera";

	private static final String REQUEST_PARAM_PHOTO = "photo";
	private static final String REQUEST_PARAM_PHOTOED_FRAMES = "frames";
	private static final String REQUEST_PARAM_PHOTOED_CROP = "crop"; 
	private static final String REQUEST_PARAM_PHOTOED_EFFECTS = "effects";
	private static final String REQUEST_PARAM_PHOTOED_ORIENT = "orient";

	private static final String CLEINT_PROTOCOL_EXCEPTION = "client protocol exception";
	private static final String IO_EXCEPTION = "io exception";
	
	
	/**
	 * Action codes read by getUIType; the values serve only as keys for its switch.
	 */
	public static final int DIALOG_GALLERY = 163;
	public static final int DIALOG_CAMERA = 234;
	
	public static final int DIALOG_BEFORE = 547;	
	public static final int PHOTOED_FRAMES = 534;
	public static final int PHOTOED_CROP = 737;
	public static final int PHOTOED_EFFECTS = 215;
	public static final int PHOTOED_ORIENT = 742;
	/**
	 * No case in getUIType maps this code, so it is sent as an empty action.
	 */
	public static final int PHOTOED_SUGGESION = 120;
	
	
	private String m_token;
	private int m_uiType;
	
	public PhotoeditorUIInteractionHandler(String token, int uiType) {
		m_token = token;
		m_uiType = uiType;
	}
	
	@Override
	public void run() {
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair(REQUEST_PARAM_KEY_TOKEN, m_token));
		
		// For example, 737 becomes "crop", while 1500 is sent as "1500".
		final String formatUiType = m_uiType > 1000 ? String.valueOf(m_uiType) : getUIType(m_uiType);      
		 
		vars.add(new BasicNameValuePair(REQUEST_PARAM_KEY_UITYPE, formatUiType));
		
		// When offline, the hit is dropped, not queued.
		if(ShariumUtils.isOnline()) {
			String requestURL =  REQUEST_URL + URLEncodedUtils.format(vars, null);
			sendRequest(requestURL);
		}
	}
	
	private String getUIType(int uiType) {
		// Codes with no case return this empty string.
		String value = "";
		switch (uiType) {
		case DIALOG_CAMERA:
			value = REQUEST_PARAM_PHOTOCAMERA;
			break;
		case DIALOG_BEFORE:
			value = REQUEST_PARAM_PHOTO;
			break;
		case DIALOG_GALLERY:
			value = REQUEST_PARAM_PHOTOGALLERY;
			break;
		case PHOTOED_CROP:
			value = REQUEST_PARAM_PHOTOED_CROP;
			break;
		case PHOTOED_EFFECTS:
			value = REQUEST_PARAM_PHOTOED_EFFECTS;
			break;
		case PHOTOED_FRAMES:
			value = REQUEST_PARAM_PHOTOED_FRAMES;
			break;
		case PHOTOED_ORIENT:
			value = REQUEST_PARAM_PHOTOED_ORIENT;
			break;
		}
		return value;
	}
	
	private void sendRequest(String request) {
		// 30000 ms applies both to connecting and to waiting for data.
		int timeoutConnection = 30000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		HttpGet httpget = new HttpGet(request);
		try {
			HttpResponse response = httpClient.execute(httpget);
			StatusLine status = response.getStatusLine();
			// Only status 200 counts as success; the response body is not read.
			String responseBody = status.getStatusCode() == HttpStatus.SC_OK ? "Send ok" : "Something wrong in client"; 
			// the request query carries the token, so only the base URL is logged
			Logger.log(this, new String[]{REQUEST_URL, responseBody});
		} catch (ClientProtocolException e){
			// Exceptions are logged here and never leave run().
			Logger.log(this, new String[]{CLEINT_PROTOCOL_EXCEPTION, e != null ? e.getMessage() : ""});
		} catch (IOException e) {
			Logger.log(this, new String[]{IO_EXCEPTION, e != null ? e.getMessage() : ""});
		}
	}

}

package com.caltefen.snoxter.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class 
 * Official GC2DM help
 */

public final class CommonUtilities {
	
    // give your server registration url here
    public static final String SERVER_URL = "http://my_host:8080/gcm-demo";
    // Google project id
    public static final String SENDER_ID = "123"; 
    /**
     * Tag used on log messages.
     */
    public static final String TAG = "DEBUG";
    /**
     * Receivers must filter on this action and read the text from EXTRA_MESSAGE.
     */
    public static final String DISPLAY_MESSAGE_ACTION = "com.caltefen.snoxter";
    public static final String EXTRA_MESSAGE = "message";
    
    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Delivered asynchronously to every receiver registered for the action.
        context.sendBroadcast(intent);
    }
}

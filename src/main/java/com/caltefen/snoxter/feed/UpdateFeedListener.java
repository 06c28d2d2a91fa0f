/*
 * Declares a setTimer hook and a 180000 ms (three-minute) update interval constant.
 */
package com.caltefen.snoxter.feed;

public interface UpdateFeedListener {

	public static final int TIME_FOR_UPDATE = 180000;

	public void setTimer();

}

/*
 * Package-private contract for a player: play, pause, stop and resume control, queries for
 * playback position and song duration, and a download progress value.
 */
package com.caltefen.snoxter.service;

interface IPlayer {
	public abstract void play();

	public abstract void pause();

	public abstract void stop();

	public abstract boolean isPlaying();

	public abstract void continuePlaying();

	public abstract int getCurrentPosition();

	public abstract void setCurrentPosition(int position);

	public abstract int getSongDuration();

	public abstract int getDownloadingProgress();

}

/*
 * Full-screen player for one audio file: the path is prepared asynchronously, playback starts in
 * onPrepared, and the player is stopped on pause and released on destroy.
 */
package com.caltefen.snoxter;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.TextView;

import com.caltefen.snoxter.utils.Logger;

import java.io.IOException;

/**
 * Plays the audio at the "path" extra and shows the "m_name" extra. Leaving the screen stops it,
 * and a playback error closes it.
 */
public class SoundListeningActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	MediaPlayer m_player;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_player);
		((TextView) findViewById(R.id.sound_track_name)).setText(getIntent().getStringExtra("m_name"));

		m_player = new MediaPlayer();
		m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		m_player.setOnPreparedListener(this);
		m_player.setOnErrorListener(this);
		try {
			m_player.setDataSource(getIntent().getStringExtra("path"));
			// Returns at once, so start waits for onPrepared; a path that fails during preparation
			// reaches onError, not the catch below.
			m_player.prepareAsync();
		} catch (IOException e) {
			Logger.log(this, e.getMessage());
			finish();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		// Returning true marks the error as handled, so the player does not go on to call an
		// OnCompletionListener.
		return true;
	}

	@Override
	protected void onPause() {
		if (m_player.isPlaying()) {
			m_player.stop();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		m_player.release();
		super.onDestroy();
	}
}

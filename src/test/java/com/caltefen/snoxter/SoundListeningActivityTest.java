/*
 * Starts SoundListeningActivity with a stream path and a track name in its Intent. It checks the
 * activity's MediaPlayer against the outcome ShadowMediaPlayer has registered for that path: a
 * known stream plays, and one whose data source throws makes the activity finish.
 */
package com.caltefen.snoxter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SoundListeningActivityTest {

	/**
	 * Used both as the Intent's "path" and as the key under which each test registers the media's
	 * outcome, so the two always match.
	 */
	private static final String URL = "http://s1.mediavault.example/users/123/5123/WEB_VIDEO/abc.m4v?PHPSESSID=x";

	private SoundListeningActivity start() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SoundListeningActivity.class);
		i.putExtra("path", URL);
		i.putExtra("m_name", "song.mp3");
		SoundListeningActivity a = Robolectric.buildActivity(SoundListeningActivity.class, i).setup().get();
		// Runs what the start posted to the main looper before the test looks at the activity.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void playsThePathAndShowsTheName() {
		// 60000 ms of duration and no preparation delay, so the player can start at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
		SoundListeningActivity a = start();
		assertEquals("song.mp3", ((TextView) a.findViewById(R.id.sound_track_name)).getText().toString());
		assertTrue(a.m_player.isPlaying());
	}

	@Test
	public void anUnreadableStreamClosesThePlayer() {
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("no stream"));
		assertTrue(start().isFinishing());
	}
}

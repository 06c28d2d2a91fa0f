/*
 * Drives the Music tab: its expandable list of playlists and songs, playback through Robolectric's
 * media player shadow, seeking, pull to refresh, playlist caching and the offline fallback to
 * saved song lists. Tests set a media info provider first, so each song reports a fixed duration,
 * and some make the shadow player reject calls made in the wrong state. `playlist` works out from
 * the server store how many playlists to expect, waits until the list shows that many, then finds
 * one by name. `tap` expands it and clicks a child row. Waits on status text and icons follow the
 * player's state as it changes in the background.
 */
package com.caltefen.snoxter.content.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.content.MySnoxter;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.service.MusicManagerDefault;
import com.caltefen.snoxter.utils.ShariumUtils;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ShariumPlayerTest extends MySnoxter {

	/**
	 * The pull-to-refresh wrapper holds the real expandable list as its refreshable view.
	 */
	private static ExpandableListView playlists(Fragment player) {
		return ((PullToRefreshExpandableListView) player.getView().findViewById(R.id.shariumMusicList)).getRefreshableView();
	}

	private static String name(Object row, String key) {
		// Group and child rows are maps, read here by the keys "playlistName" and "songName".
		return ((Map<?, ?>) row).get(key).toString();
	}

	/** The row on screen for the packed position (a playlist or a song). */
	private static View row(ExpandableListView list, long packed) {
		// getChildAt indexes only on-screen rows, so the flat position is shifted by the first
		// visible position; a row scrolled out of view gives null.
		return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
	}

	/** The position of the playlist, once the list shows all the user's playlists: her Music and those with songs. */
	private static int playlist(ExpandableListView list, String name) throws InterruptedException {
		int playlists = 0;
		for (Store.Folder f : server.store.folders(alice)) {
			// Music always counts as a playlist; any other folder counts only if it holds music
			// items. With Music plus Road that is 2.
			playlists += f.name.equals("Music") || !server.store.items(alice, f.name, "music").isEmpty() ? 1 : 0;
		}
		int count = playlists;
		waitFor("the playlists", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == count);
		for (int i = 0; i < count; i++) {
			if (name(list.getExpandableListAdapter().getGroup(i), "playlistName").equals(name)) {
				return i;
			}
		}
		// -1 means the complete list has no playlist by that name.
		return -1;
	}

	/** Expands the playlist and taps its song. */
	private static void tap(ExpandableListView list, int group, int song) throws InterruptedException {
		list.expandGroup(group);
		// The idle step lets the list lay out the new child rows before one is clicked.
		idle();
		long packed = ExpandableListView.getPackedPositionForChild(group, song);
		list.performItemClick(row(list, packed), list.getFlatListPosition(packed), 0);
	}

	private static int icon(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aSongPlaysPausesPlaysAgainAndSeeksAndAPullShowsANewPlaylist() throws Exception {
		server.store.addItem(alice, "songA", "Road", "one.mp3", "music", new byte[20000]);
		byte[] bytes = new byte[30000];
		// Each byte holds its own position, truncated to a byte, so a range read starting at the
		// wrong offset gives different content, which an all-zero song would not show.
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		server.store.addItem(alice, "songB", "Road", "two.mp3", "music", bytes);
		// the host's decoder: every song lasts 2:05
		List<DataSource> sources = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			// 125000 ms is the 2:05 that the duration text must show as "02:05".
			return new ShadowMediaPlayer.MediaInfo(125000, 10);
		});
		Fragment player = open(signIn(), "Music");
		ExpandableListView list = playlists(player);
		int road = playlist(list, "Road");
		ExpandableListAdapter playlists = list.getExpandableListAdapter();
		assertEquals(2, playlists.getChildrenCount(road));
		assertEquals("one.mp3", name(playlists.getChild(road, 0), "songName"));
		assertEquals("two.mp3", name(playlists.getChild(road, 1), "songName"));

		tap(list, road, 1);
		TextView song = (TextView) player.getView().findViewById(R.id.songNameTxt);
		TextView status = (TextView) player.getView().findViewById(R.id.bufStatusTxt);
		assertEquals("two.mp3", song.getText().toString());
		assertEquals("Buffering...", status.getText().toString());
		waitFor("it plays", () -> status.getText().toString().equals("Playing"));
		assertEquals("02:05", ((TextView) player.getView().findViewById(R.id.songDurationTxt)).getText().toString());
		SeekBar bar = (SeekBar) player.getView().findViewById(R.id.songPosSb);
		assertTrue(bar.isEnabled());
		ImageButton playPause = (ImageButton) player.getView().findViewById(R.id.playpauseBtn);
		assertEquals(R.drawable.audio_pause_hl, icon(playPause));
		String url = "http://s1.media.example/users/123/5123/Road/two.mp3?PHPSESSID=" + alice.session;
		// The seek bar counts seconds, since 60 shows as "01:00" below, so a secondary progress of
		// 125 is the whole 125-second song, and the cached copy must hold all 30000 bytes.
		waitFor("the song is downloaded", () -> bar.getSecondaryProgress() == 125
				&& new File(Storage.CONTENT_MUSIC, ShariumUtils.takeHash(url) + ".mp3").length() == 30000);
		// the player fetches the song from the app's local stream server, from a byte on, as a phone's does
		String source = ReflectionHelpers.getField(sources.get(sources.size() - 1), "dataSource");
		HttpURLConnection stream = (HttpURLConnection) new URL(source).openConnection();
		stream.setRequestProperty("Range", "bytes=100-");
		// A Range request must get 206 Partial Content and the bytes from 100 to the end, 29900 of
		// them.
		assertEquals(206, stream.getResponseCode());
		assertArrayEquals(Arrays.copyOfRange(bytes, 100, 30000), stream.getInputStream().readAllBytes());

		playPause.performClick();
		// Pause and play update the status text and the icon at once, without waiting for the
		// background.
		assertEquals("Paused", status.getText().toString());
		assertEquals(R.drawable.audio_play, icon(playPause));
		playPause.performClick();
		assertEquals("Playing", status.getText().toString());
		assertEquals(R.drawable.audio_pause_hl, icon(playPause));

		// the user drags the bar to 1:00
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60, true);
		TextView time = (TextView) player.getView().findViewById(R.id.songPlayingTimeTxt);
		waitFor("it plays from 1:00", () -> time.getText().toString().equals("01:00"));

		server.store.addItem(alice, "songC", "Chill", "three.mp3", "music", new byte[1000]);
		pull(player.getView().findViewById(R.id.shariumMusicList));
		// The new playlist is found only once the group count reaches the new total computed from
		// the store.
		assertTrue(playlist(list, "Chill") >= 0);
	}

	@Test
	public void aSongTappedAfterThePlaylistEndedPlays() throws Exception {
		server.store.addItem(alice, "songE", "Short", "five.mp3", "music", new byte[1000]);
		// the host's decoder: the song lasts a second; its player, as a phone's, refuses calls its state forbids
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
		// EMULATE makes the shadow player reject calls its state forbids, as a device player
		// would.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		Fragment player = open(signIn(), "Music");
		ExpandableListView list = playlists(player);
		int group = playlist(list, "Short");
		TextView status = (TextView) player.getView().findViewById(R.id.bufStatusTxt);
		MusicManagerDefault music = ((ShariumMainActivity) player.getActivity()).getMusicMng();
		// Tapping the same song a second time, after playback of the one-song playlist has ended,
		// must start it playing again.
		for (String time : new String[] {"at first", "after the playlist ended"}) {
			tap(list, group, 0);
			waitFor("it plays " + time, () -> status.getText().toString().equals("Playing"));
			waitFor("the playlist ends", () -> !music.isPlaying());
		}
	}

	@Test
	public void afterTheScreenPausedThePlaylistsSongsShowAndAPausedPlayerPollsNoMore() throws Exception {
		server.store.addItem(alice, "songF", "Tide", "six.mp3", "music", new byte[1000]);
		server.store.addItem(alice, "songG", "Tide", "seven.mp3", "music", new byte[1000]);
		// the host's decoder: the first song lasts a second, the next 2:05
		int[] songs = {0};
		// The first call gives 1000 ms and every later one 125000 ms, so six.mp3 ends after a
		// second and seven.mp3 shows "02:05".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(songs[0]++ == 0 ? 1000 : 125000, 10));
		ActivityController<ShariumMainActivity> main = mainScreen();
		Fragment player = open(main.get(), "Music");
		ExpandableListView list = playlists(player);
		int group = playlist(list, "Tide");
		// the user leaves the screen a moment and comes back
		main.pause().resume();
		tap(list, group, 0);
		TextView song = (TextView) player.getView().findViewById(R.id.songNameTxt);
		TextView status = (TextView) player.getView().findViewById(R.id.bufStatusTxt);
		waitFor("it plays", () -> status.getText().toString().equals("Playing"));
		waitFor("the next song plays", () -> song.getText().toString().equals("seven.mp3"));
		assertEquals("02:05", ((TextView) player.getView().findViewById(R.id.songDurationTxt)).getText().toString());

		// while the screen is paused, the song plays on and the time shown stays
		main.pause();
		idle();
		TextView time = (TextView) player.getView().findViewById(R.id.songPlayingTimeTxt);
		String shown = time.getText().toString();
		// Many idle passes while the screen is paused must leave the time text as it was, since
		// the paused screen no longer updates it.
		for (int i = 0; i < 30; i++) {
			idle();
		}
		assertEquals(shown, time.getText().toString());
		main.resume();
	}

	@Test
	public void offlineAPlaylistWithoutItsSavedSongListIsEmptyAndTheOthersShowTheirs() throws Exception {
		server.store.addItem(alice, "songH", "Kept", "eight.mp3", "music", new byte[1000]);
		server.store.addItem(alice, "songI", "Lost", "nine.mp3", "music", new byte[1000]);
		server.store.addItem(alice, "songK", "Later", "eleven.mp3", "music", new byte[1000]);
		// Kept and Later are set to cache mode 1 on the server before sign-in; Lost is not.
		server.store.folder(alice, "Kept").cacheMode = 1;
		server.store.folder(alice, "Later").cacheMode = 1;
		Fragment player = open(signIn(), "Music");
		ExpandableListView list = playlists(player);
		int kept = playlist(list, "Kept"), lost = playlist(list, "Lost"), later = playlist(list, "Later");
		ExpandableListAdapter online = list.getExpandableListAdapter();
		// the phone goes offline, and the song list saved for Lost is gone
		assertTrue(new File(Storage.LISTS_MUSIC_DIR, server.store.folder(alice, "Lost").hash + ".list").delete());
		shadowOf((ConnectivityManager) player.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pull(player.getView().findViewById(R.id.shariumMusicList));
		// The offline pull installs a new adapter built from the saved lists, so the wait compares
		// adapter identity with the online one.
		waitFor("the saved playlists", () -> list.getExpandableListAdapter() != online);
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(kept));
		// Lost has no saved song list, so offline it shows as an empty playlist.
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(lost));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(later));
	}

	@Test
	public void aUserWithNoSongsHasHisEmptyMusicPlaylistAndPlayWaitsForSongs() throws Exception {
		Fragment player = open(freshMainScreen("dan-fb-token").get(), "Music");
		// A user with no content still gets the single Music playlist, with no songs.
		ExpandableListAdapter playlists = playlists(player).getExpandableListAdapter();
		assertEquals(1, playlists.getGroupCount());
		assertEquals("Music", name(playlists.getGroup(0), "playlistName"));
		assertEquals(0, playlists.getChildrenCount(0));
		TextView status = (TextView) player.getView().findViewById(R.id.bufStatusTxt);
		String before = status.getText().toString();
		ImageButton playPause = (ImageButton) player.getView().findViewById(R.id.playpauseBtn);
		playPause.performClick();
		// With nothing to play, the tap must leave the status text and the play icon as they were.
		assertEquals(before, status.getText().toString());
		assertEquals(R.drawable.audio_play, icon(playPause));
	}

	@Test
	public void aPlaylistsCacheIconSetsItOfflineAndBack() throws Exception {
		server.store.addItem(alice, "songD", "Sea", "four.mp3", "music", new byte[1000]);
		Fragment player = open(signIn(), "Music");
		ExpandableListView list = playlists(player);
		// The packed group position lets `row` find the group's on-screen view.
		long group = ExpandableListView.getPackedPositionForGroup(playlist(list, "Sea"));
		ImageView cache = (ImageView) row(list, group).findViewById(R.id.PlayListCache);
		assertEquals(R.drawable.online, icon(cache));

		cache.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the playlist is offline on the server", () -> server.store.folder(alice, "Sea").cacheMode == 1);
		// The row is looked up again on each check, so the icon is read from whatever view the
		// list shows at that moment.
		waitFor("its icon says offline", () -> icon((ImageView) row(list, group).findViewById(R.id.PlayListCache)) == R.drawable.offline);

		row(list, group).findViewById(R.id.PlayListCache).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the playlist is online again", () -> server.store.folder(alice, "Sea").cacheMode == 0);
		waitFor("its icon says online", () -> icon((ImageView) row(list, group).findViewById(R.id.PlayListCache)) == R.drawable.online);
	}

	@Test
	public void aCacheChangeAnsweredAfterTheUserLeftTheAppChangesNoIcon() throws Exception {
		server.store.addItem(alice, "songJ", "Lake", "ten.mp3", "music", new byte[1000]);
		// Phone's sign-in: this test leaves the app itself
		ActivityController<ShariumMainActivity> main = mainScreen("alice-fb-token");
		Fragment player = open(main.get(), "Music");
		ExpandableListView list = playlists(player);
		int lake = playlist(list, "Lake");
		MusicManagerDefault music = main.get().getMusicMng();
		// The group view is built straight from the adapter, so the click does not depend on the
		// list's layout.
		list.getExpandableListAdapter().getGroupView(lake, false, null, list).findViewById(R.id.PlayListCache).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the user leaves the app before the answer
		main.pause().stop().destroy();
		// The manager's playlist data still records the answer, as the string "1", after the
		// screen is gone.
		waitFor("the playlist is offline", () -> music.getPlayListsArr().get(lake).cacheMode.equals("1"));
		idle();
		// My Snoxter back on its first sub-tab for the next sign-in
		open(signIn(), "Images");
	}
}

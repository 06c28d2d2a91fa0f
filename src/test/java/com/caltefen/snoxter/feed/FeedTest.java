/*
 * Robolectric tests that drive the main screen's Feed tab, the FeedViewActivity viewer and
 * FeedAddingActivity against a server whose store the tests read and change directly. A test seeds
 * or changes server.store, opens screens through the helpers (friendsFeed or trending, then viewer
 * and viewerStarted), runs the main looper with idle and polls with waitFor until the views catch
 * up, then asserts on views or on the store. The helpers share the main field, so friendsFeed or
 * trending must run before viewerStarted. Gestures are built as raw MotionEvent sequences so the
 * views' own touch handling runs.
 */
package com.caltefen.snoxter.feed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.caltefen.snoxter.Phone;
import com.caltefen.snoxter.R;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.SoundListeningActivity;
import com.caltefen.snoxter.StartActivity;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.content.gallery.VideoViewer;
import com.caltefen.snoxter.facebook.SelectedFriendsDialogFragment;
import com.caltefen.snoxter.service.FeedManagerDefault;
import com.caltefen.snoxter.service.FeedManagerDefault.FeedItem;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import stubserver.Store;

/** The Feed tab and the screens it opens, against the stand-in server's seed (see stubs/seed.txt). */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends Phone {

	/**
	 * Keys of seeded items, only ever passed to server.store.item to reach them.
	 */
	private static final String BEACH = "04a037f119aaf532ec77cdce8756a3be";
	private static final String MOUNTAIN = "40d78cbc4523abeefcd78f8cbc34b3ae";
	private static final String PARTY = "45310f2c34303b8f6d2725a25b5e0a98";

	/**
	 * Looked up again before every test, so each test sees its own store's user objects; alice is
	 * the one signed in, through alice.fbToken.
	 */
	private Store.User alice, bob, carol, dan;
	/**
	 * Set by friendsFeed or trending; viewerStarted and the refresh steps read it, so they fail
	 * with a null main if neither ran first.
	 */
	private ShariumMainActivity main;

	@Before
	public void users() {
		// A uid missing from the seed leaves the field null, and the first use of it in a test
		// throws.
		alice = server.store.users.get("5123");
		bob = server.store.users.get("6234");
		carol = server.store.users.get("7345");
		dan = server.store.users.get("8456");
	}

	@Test
	public void friendsFeedListsTheFriendsSharesAndPullShowsANewOne() throws Exception {
		ListView list = friendsFeed();
		// The adapter holds two rows besides the feed items, the pull header at 0 being one, so
		// its count minus 2 must equal the server's friends feed size.
		assertEquals(server.store.friendsFeed(alice).size(), list.getAdapter().getCount() - 2);
		View beach = row(list, "Pictures/beach.jpg");
		assertEquals("Bob Stone", text(beach, R.id.person_name));
		// The friends feed leaves out city.jpg, which the trending grid does show.
		assertNull(row(list, "Pictures/city.jpg"));
		// the thumbnail is made from Bob's sandy JPEG
		ImageView thumb = (ImageView) beach.findViewById(R.id.feed_preview);
		// The thumbnail loads asynchronously, so the check is polled rather than asserted once.
		waitFor(() -> shows(thumb, 0xf4a460));

		// The share goes straight into the store; nothing on screen changes until a refresh.
		share(carol, "Pictures", "lake.jpg", "image", "friends");
		// a refresh reads the feed on its own thread: until the list is told, its adapter keeps the rows it shows
		FeedManagerDefault feeds = main.getService().getFeedManager();
		Thread refresh = new Thread(() -> feeds.getFeedList(FeedManagerDefault.FeedType.FRIENDS));
		refresh.start();
		refresh.join();
		// ListView's own count still equals the adapter's, so the background read has not changed
		// the data the list is showing.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// The pull only starts a refresh when the list is at its start, so it is scrolled to the
		// top and laid out first.
		list.setSelection(0);
		idle(0);
		pull(main.findViewById(R.id.feedsList));
		// the new share comes first, under the pull header
		waitFor(() -> ((FeedItem) list.getAdapter().getItem(1)).fileName.equals("Pictures/lake.jpg"));
		assertEquals("Carol Reed", text(row(list, "Pictures/lake.jpg"), R.id.person_name));
	}

	@Test
	public void trendingGridShowsTheVideosAndImagesSharedWithEveryoneAndPullShowsANewOne() throws Exception {
		// a song shared with everyone is no trending item
		share(dan, "Music", "hit.mp3", "music", "friendsplus");
		GridView grid = trending();
		// Three cells: the song shared with everyone is left out.
		assertEquals(3, grid.getAdapter().getCount());
		// newest first: Carol's mountain, Bob's party video, Dan's city, each cell the thumbnail of its image
		waitFor(() -> shows((ImageView) grid.getChildAt(0), 0x2e8b57) && shows((ImageView) grid.getChildAt(2), 0x808080));

		// a few pulls in a row, each new first cell showing its picture
		for (int n = 4; n <= 7; n++) {
			// Each dune copies the beach bytes, so the new first cell shows the same colour as the
			// beach thumbnail.
			share(dan, "Pictures", "dune" + n + ".jpg", "image", "friendsplus");
			pull(main.findViewById(R.id.feedTrendingGallery));
			// An effectively final copy of n for the lambda.
			int count = n;
			// Both counts are polled because the cells are laid out only after the adapter has
			// changed.
			waitFor(() -> grid.getAdapter().getCount() == count && grid.getChildCount() == count);
			waitFor(() -> shows((ImageView) grid.getChildAt(0), 0xf4a460));
		}
		// After the four dunes take cells 0 to 3, the cell that was first before the loop sits at
		// index 4.
		waitFor(() -> shows((ImageView) grid.getChildAt(4), 0x2e8b57));
	}

	@Test
	public void viewerOpensOnTheTappedItemSwipesToTheNextAndATapTogglesTheControls() throws Exception {
		FeedViewActivity viewer = viewer("Pictures/beach.jpg");
		assertEquals("Bob Stone", text(viewer, R.id.feed_full_scr_user));
		assertEquals("beach.jpg", text(viewer, R.id.feed_full_scr_file));

		View pager = viewer.findViewById(R.id.feed_fullscreen_pager);
		// The page after beach.jpg holds mountain.jpg.
		swipeLeft(pager);
		waitFor(() -> "mountain.jpg".equals(text(viewer, R.id.feed_full_scr_file)));
		// the page settles before the next touch
		idle(1000);
		assertEquals("Carol Reed", text(viewer, R.id.feed_full_scr_user));

		View header = viewer.findViewById(R.id.head_feed_flscr), rating = viewer.findViewById(R.id.facebookStatusFragment);
		// tap waits 500 ms, so each call is taken as one single tap and flips the header and
		// rating between shown and gone.
		tap(pager);
		assertEquals(View.GONE, header.getVisibility());
		assertEquals(View.GONE, rating.getVisibility());
		tap(pager);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(View.VISIBLE, rating.getVisibility());
	}

	@Test
	public void aTrendingCellOpensTheViewerOnItWithTheAdThatATapHidesToo() throws Exception {
		Store.Item party = server.store.item(PARTY);
		// The count before the tap, so the server's increment can be checked.
		int views = party.views;
		GridView grid = trending();
		// The cell index equals the item's index in the server's trending list, because the grid
		// keeps the server's order.
		int position = server.store.trending().indexOf(party);
		grid.performItemClick(grid.getChildAt(position), position, position);
		// the server counts the view
		waitFor(() -> party.views == views + 1);
		// The item click started the viewer through main; viewerStarted builds it from that
		// intent.
		FeedViewActivity viewer = viewerStarted();
		assertEquals("party.m4v", text(viewer, R.id.feed_full_scr_file));
		View ad = viewer.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		tap(viewer.findViewById(R.id.feed_fullscreen_pager));
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void likeThenUnlikeFollowTheServersCounts() throws Exception {
		// bob's like goes in before the viewer opens, so its counts start at one like.
		server.store.item(MOUNTAIN).likes.add(bob.uid);
		FeedViewActivity viewer = viewer("Pictures/mountain.jpg");
		ImageView like = (ImageView) viewer.findViewById(R.id.facebook_like_iv);
		// The singular is used for a count of one ("1 Like"), the plural otherwise.
		waitFor(() -> "1 Like 0 Comments".equals(text(viewer, R.id.like_and_comment_info_tv)));
		assertTrue(shows(like, 0xdddddd));

		// Each click toggles alice's like on the server, and the count and icon colour follow.
		like.performClick();
		waitFor(() -> "2 Likes 0 Comments".equals(text(viewer, R.id.like_and_comment_info_tv)));
		assertTrue(server.store.item(MOUNTAIN).likes.contains(alice.uid));
		assertTrue(shows(like, 0xff3366));

		like.performClick();
		waitFor(() -> "1 Like 0 Comments".equals(text(viewer, R.id.like_and_comment_info_tv)));
		assertFalse(server.store.item(MOUNTAIN).likes.contains(alice.uid));
		assertTrue(shows(like, 0xdddddd));
	}

	@Test
	public void commentsShowTheServersPostOneRefuseOneLetterAndDeleteTheOwn() throws Exception {
		// Timestamps are in seconds; this comment is dated 60 s before now.
		server.store.item(BEACH).comments.add(new Store.Comment(bob.uid, "Nice beach", System.currentTimeMillis() / 1000 - 60));
		FeedViewActivity viewer = viewer("Pictures/beach.jpg");
		waitFor(() -> "0 Likes 1 Comment".equals(text(viewer, R.id.like_and_comment_info_tv)));
		viewer.findViewById(R.id.facebook_comment_iv).performClick();
		// The comment button opens a popup window; Robolectric keeps the latest one shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's list, editor and send views are looked up by numeric view ids, not R.id
		// constants.
		ListView comments = (ListView) popup.getContentView().findViewById(161);
		EditText editor = (EditText) popup.getContentView().findViewById(162);
		View send = popup.getContentView().findViewById(164);
		waitFor(() -> comments.getChildCount() == 1);
		assertEquals("Bob Stone", text(comments.getChildAt(0), R.id.comment_dialog_item_uname));
		assertEquals("Nice beach", text(comments.getChildAt(0), R.id.comment_dialog_item_text));

		// A single letter with spaces round it is refused: after 500 ms the store still has one
		// comment and the editor keeps its text.
		editor.setText(" a ");
		send.performClick();
		idle(500);
		assertEquals(1, server.store.item(BEACH).comments.size());
		assertEquals(" a ", editor.getText().toString());

		// Accepted text is posted, stored under alice's uid and listed as the second row.
		editor.setText("Lovely");
		send.performClick();
		waitFor(() -> comments.getChildCount() == 2 && "Lovely".equals(text(comments.getChildAt(1), R.id.comment_dialog_item_text)));
		assertEquals(alice.uid, server.store.item(BEACH).comments.get(1).uid);
		waitFor(() -> "0 Likes 2 Comments".equals(text(viewer, R.id.like_and_comment_info_tv)));

		// only the own comment offers the menu
		comments.performItemClick(comments.getChildAt(0), 0, 0);
		// bob's comment opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		comments.performItemClick(comments.getChildAt(1), 1, 1);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Menu", shadowOf(menu).getTitle());
		// The positive button of the menu opens a confirmation; idle(0) lets it show before it is
		// read.
		menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure", shadowOf(sure).getTitle());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		// Confirming removes the comment on the server and from the list, and the count text goes
		// back to one comment.
		waitFor(() -> server.store.item(BEACH).comments.size() == 1 && comments.getChildCount() == 1);
		waitFor(() -> "0 Likes 1 Comment".equals(text(viewer, R.id.like_and_comment_info_tv)));
	}

	@Test
	public void addToMySnoxterPutsTheItemInTheChosenFolderSharedWithTheFriendsPickedBySearch() throws Exception {
		// An item in "Trip" gives alice a folder of that name to choose; its empty sharing keeps
		// it out of any feed.
		share(alice, "Trip", "old.jpg", "image", "");
		FeedViewActivity viewer = viewer("Pictures/mountain.jpg");
		viewer.findViewById(R.id.addFeedItemBtn).performClick();
		// The viewer starts FeedAddingActivity for a result; Robolectric does not launch it, so
		// the test builds it from that intent.
		ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
		FeedAddingActivity adding = Robolectric.buildActivity(FeedAddingActivity.class, request.intent).setup().get();
		assertEquals("mountain.jpg", text(adding, R.id.addingfileName));
		LinearLayout folders = (LinearLayout) adding.findViewById(R.id.feedAddingFolderList);
		// The folder rows load asynchronously.
		waitFor(() -> folders.getChildCount() > 0);
		View trip = named(folders, "Trip");
		trip.performClick();
		// A clicked row marks itself through its flag view's selected state.
		assertTrue(trip.findViewById(R.id.folder_lst_item_flag).isSelected());

		// sharing row 2: selected friends, picked in the friends dialog through its search
		((LinearLayout) adding.findViewById(R.id.fileSharingMode)).getChildAt(2).performClick();
		// Lets the friends dialog fragment be committed before it is looked up by tag.
		idle(0);
		SelectedFriendsDialogFragment friends = (SelectedFriendsDialogFragment) adding.getSupportFragmentManager().findFragmentByTag("selectedDiag");
		ListView friendList = (ListView) friends.getDialog().findViewById(R.id.selected_friends_dialog_lv);
		// alice has two friends; typing "car" leaves only the one whose name matches.
		waitFor(() -> friendList.getChildCount() == 2);
		((EditText) friends.getDialog().findViewById(R.id.selected_friends_dialog_search)).setText("car");
		waitFor(() -> friendList.getChildCount() == 1);
		assertEquals("Carol Reed", text(friendList.getChildAt(0), R.id.selected_friend_dialog_item_tv));
		// A click on the name ticks that friend.
		friendList.getChildAt(0).findViewById(R.id.selected_friend_dialog_item_tv).performClick();
		// a cleared search shows all her friends again, the one picked still ticked
		((EditText) friends.getDialog().findViewById(R.id.selected_friends_dialog_search)).setText("");
		waitFor(() -> friendList.getChildCount() == 2);
		assertTrue(((CheckBox) named(friendList, "Carol Reed").findViewById(R.id.selected_friend_dialog_item_cb)).isChecked());
		friends.getDialog().findViewById(R.id.selected_friends_dialog_done).performClick();
		idle(0);

		// The add button ends the adding screen with RESULT_OK and the chosen folder and sharing
		// in its result intent.
		adding.findViewById(R.id.addFileParamsBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());
		// The result is handed back to the viewer by hand, and the viewer then adds the item on
		// the server.
		shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(adding).getResultIntent());
		waitFor(() -> added("mountain.jpg") != null);
		assertEquals("Trip", added("mountain.jpg").folder);
		// Selected friends are stored as the picked friends' fbId; the all-friends row stores
		// "friends" instead.
		assertEquals(carol.fbId, added("mountain.jpg").share);
	}

	@Test
	public void aSongGoesIntoThePlaylistChosenForIt() throws Exception {
		// Gives alice the "Road" playlist.
		share(alice, "Road", "tune.mp3", "music", "");
		share(alice, "Trip", "old.jpg", "image", ""); // a folder to list beside the playlists
		FeedViewActivity viewer = viewer("Music/song.mp3");
		viewer.findViewById(R.id.addFeedItemBtn).performClick();
		ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
		FeedAddingActivity adding = Robolectric.buildActivity(FeedAddingActivity.class, request.intent).setup().get();
		LinearLayout playlists = (LinearLayout) adding.findViewById(R.id.destPlayList);
		// Road and her Music playlist
		waitFor(() -> playlists.getChildCount() == 2);
		View road = named(playlists, "Road");
		road.performClick();
		// Playlist rows use the same flag view as folder rows.
		assertTrue(road.findViewById(R.id.folder_lst_item_flag).isSelected());
		// sharing row 1: all friends
		((LinearLayout) adding.findViewById(R.id.fileSharingMode)).getChildAt(1).performClick();

		adding.findViewById(R.id.addFileParamsBtn).performClick();
		shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(adding).getResultIntent());
		waitFor(() -> added("song.mp3") != null);
		assertEquals("Road", added("song.mp3").folder);
		// Sharing row 1 stores "friends".
		assertEquals("friends", added("song.mp3").share);
	}

	@Test
	public void playOpensTheVideoViewerForAVideoAndTheSoundPlayerForASong() throws Exception {
		FeedViewActivity viewer = viewer("Video/party.m4v");
		View play = viewer.findViewById(R.id.fullscreenfeed_play_video_button);
		// The play button shows for a video item.
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		Intent video = shadowOf(viewer).getNextStartedActivity();
		assertEquals(VideoViewer.class.getName(), video.getComponent().getClassName());
		// VideoViewer is told by this extra that it plays a feed item.
		assertTrue(video.getBooleanExtra("feedVideo", false));
		assertFalse(Robolectric.buildActivity(VideoViewer.class, video).setup().get().isFinishing());
		// The path is an address on the server that serves the item's own bytes.
		assertArrayEquals(server.store.item(PARTY).data, fetch(video.getStringExtra("path")));

		swipeLeft(viewer.findViewById(R.id.feed_fullscreen_pager));
		waitFor(() -> "song.mp3".equals(text(viewer, R.id.feed_full_scr_file)));
		// The same play button serves the song page and opens the sound player instead.
		play.performClick();
		Intent song = shadowOf(viewer).getNextStartedActivity();
		assertEquals(SoundListeningActivity.class.getName(), song.getComponent().getClassName());
		assertEquals("ID3 song", new String(fetch(song.getStringExtra("path")), "UTF-8"));
		// the host's media player has the stream
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getStringExtra("path")), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Built only after the media info is added, so the shadow player knows the stream and its
		// 60000 ms length.
		SoundListeningActivity player = Robolectric.buildActivity(SoundListeningActivity.class, song).setup().get();
		idle(0);
		assertEquals("song.mp3", text(player, R.id.sound_track_name));
		assertFalse(player.isFinishing());
	}

	@Test
	public void aThumbnailTheServerFailedToSendLoadsOnTheNextShow() throws Exception {
		// A new item of bob's whose thumbnail will be asked for while requests fail.
		Store.Item dune = share(bob, "Pictures", "dune.jpg", "image", "friends");
		// Inside whileFailing the feed opens, the test waits until asked reports a failed request
		// for dune's hash, and allows 500 ms for the app to handle it.
		whileFailing("users", failing -> {
			friendsFeed();
			waitFor(() -> asked(failing, dune.hash));
			Thread.sleep(500);
		});
		// After the block, a pull makes the list show the rows again and ask for the thumbnail
		// anew.
		PullToRefreshListView feed = (PullToRefreshListView) main.findViewById(R.id.feedsList);
		feed.getRefreshableView().setSelection(0);
		idle(0);
		pull(feed);
		// The refresh must end before the row is looked up, as its rows may be rebuilt.
		waitFor(() -> !feed.isRefreshing());
		ImageView thumb = (ImageView) row(feed.getRefreshableView(), "Pictures/dune.jpg").findViewById(R.id.feed_preview);
		waitFor(() -> shows(thumb, 0xf4a460));
	}

	/** The Feed tab's trending grid, once its cells show. */
	private GridView trending() throws Exception {
		// Opens the main screen signed in as alice.
		main = mainScreen(alice.fbToken).get();
		waitFor(() -> main.findViewById(R.id.feedTrendingGallery) != null);
		GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.feedTrendingGallery)).getRefreshableView();
		// Waits until each adapter item has a child view, so getChildAt(i) is the cell of item i.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && grid.getChildCount() == grid.getAdapter().getCount());
		return grid;
	}

	/** The Feed tab's friends list (tapped to), once its rows show; the pull header is row 0. */
	private ListView friendsFeed() throws Exception {
		main = mainScreen(alice.fbToken).get();
		// Lets the tab host be laid out before its tab is clicked.
		idle(0);
		((TabHost) main.findViewById(R.id.feedTabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		waitFor(() -> main.findViewById(R.id.feedsList) != null);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.feedsList)).getRefreshableView();
		// More than two rows and children means at least one feed row is shown beside the header
		// rows.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2 && list.getChildCount() > 2);
		return list;
	}

	/** Opens the feed viewer from the friends feed row of that file. */
	private FeedViewActivity viewer(String fileName) throws Exception {
		ListView list = friendsFeed();
		View row = row(list, fileName);
		// The position counts the header rows, as performItemClick expects.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		return viewerStarted();
	}

	/** The feed viewer the main screen started. */
	private FeedViewActivity viewerStarted() throws Exception {
		// getNextStartedActivity takes the intent off the queue, so each call gets the next
		// activity main started.
		FeedViewActivity viewer = Robolectric.buildActivity(FeedViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> viewer.findViewById(R.id.feed_full_scr_file) != null);
		return viewer;
	}

	/** The newest item Alice has, if it has that name. */
	private Store.Item added(String name) {
		// Index 0 holds the newest item; null unless it is alice's and has that name, so waitFor
		// polls until the server has added it.
		Store.Item newest = server.store.items.get(0);
		return newest.owner.equals(alice.uid) && newest.name.equals(name) ? newest : null;
	}

	/** A new item of the user's, shared so (its content a copy of the beach JPEG). */
	private Store.Item share(Store.User u, String folder, String name, String type, String sharing) {
		synchronized (server.store) { // the lock the server serves under
			// A hex nanoTime gives each call its own hash; the content is the beach item's data.
			Store.Item i = server.store.addItem(u, Long.toHexString(System.nanoTime()), folder, name, type, server.store.item(BEACH).data);
			// Set inside the lock so the server never serves the item with its sharing not yet
			// set.
			i.share = sharing;
			return i;
		}
	}

	/** The row of a list of folders, playlists or friends that shows that name. */
	private static View named(ViewGroup list, String name) {
		// Checks both the folder-row and friend-row name views, so one helper finds folders,
		// playlists and friends; the first match wins, null if none.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(text(row, R.id.folder_lst_item_name)) || name.equals(text(row, R.id.selected_friend_dialog_item_tv))) {
				return row;
			}
		}
		return null;
	}

	/** What the server sends for the address the app hands its player. */
	private static byte[] fetch(String url) throws IOException {
		// Reads the whole response, which the tests compare with the store's bytes or text.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The list's row of that file, scrolled to; null if the feed has none. */
	private static View row(ListView list, String fileName) throws InterruptedException {
		// Walks adapter items, not child views, so rows not yet on screen are found too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof FeedItem && ((FeedItem) item).fileName.equals(fileName)) {
				int position = i;
				// Scrolls the row into view; its child index is position minus the first visible
				// position, so position 7 with 5 first gives child 2.
				list.setSelection(position);
				waitFor(() -> fileName.equals(text(list.getChildAt(position - list.getFirstVisiblePosition()), R.id.file_name)));
				return list.getChildAt(position - list.getFirstVisiblePosition());
			}
		}
		return null;
	}

	private static String text(Activity a, int id) {
		// Throws if the id is missing; the View overload below returns null instead.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		// A null parent or a view that is no TextView gives null, so polled conditions just stay
		// false.
		View v = parent == null ? null : parent.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	/** Whether the middle of the image the view shows has that colour (a JPEG's within a few steps). */
	private static boolean shows(ImageView v, int rgb) {
		// A placeholder or no drawable counts as not showing the colour.
		if (!(v.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Shifts 0, 8 and 16 compare blue, green and red; alpha is ignored. Each channel may
		// differ by 4, so a centre pixel of 0xf2a663 matches 0xf4a460 with differences 2, 2 and 3.
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((c >> shift & 0xff) - (rgb >> shift & 0xff)) > 4) {
				return false;
			}
		}
		return true;
	}

	private static void pull(View ptr) {
		// Drags 400 px down the middle, from y 10 to y 410.
		drag(ptr, ptr.getWidth() / 2, 10, ptr.getWidth() / 2, 410);
	}

	private static void swipeLeft(View pager) {
		// Drags across the middle from 10 px left of the right edge to x 10.
		drag(pager, pager.getWidth() - 10, pager.getHeight() / 2, 10, pager.getHeight() / 2);
	}

	private static void drag(View v, int x0, int y0, int x1, int y1) {
		// Ten moves 10 ms apart, then the up at 110 ms; move i is i tenths of the way, so from x 0
		// to 400 move 5 is at 200.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** A single tap in the middle, then the wait that tells it from a double tap. */
	private static void tap(View v) {
		// The up comes 50 ms after the down; the 500 ms idle lets the gesture detector wait out a
		// second tap and report a single one.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2, v.getHeight() / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2, v.getHeight() / 2, 0));
		idle(500);
	}

	private static void idle(long millis) {
		// Advances the main looper's clock by millis and runs what comes due; idle(0) runs only
		// what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void theCommentsPopupTakesTextSkipsAnEmptyCommentAndStoresAnyScript() throws Exception {
		Store.Item surf = share(bob, "Pictures", "surf.jpg", "image", "friends");
		long now = System.currentTimeMillis() / 1000;
		// The empty comment is counted in the text but never listed, so the popup shows only
		// "Waves!".
		surf.comments.add(new Store.Comment(carol.uid, "", now - 120));
		surf.comments.add(new Store.Comment(carol.uid, "Waves!", now - 60));
		FeedViewActivity viewer = viewer("Pictures/surf.jpg");
		waitFor(() -> "0 Likes 2 Comments".equals(text(viewer, R.id.like_and_comment_info_tv)));
		viewer.findViewById(R.id.facebook_comment_iv).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView comments = (ListView) popup.findViewById(161);
		waitFor(() -> comments.getChildCount() == 1 && "Waves!".equals(text(comments.getChildAt(0), R.id.comment_dialog_item_text)));

		EditText editor = (EditText) popup.findViewById(162);
		// The editor takes plain text input.
		assertEquals(InputType.TYPE_CLASS_TEXT, editor.getInputType() & InputType.TYPE_MASK_CLASS);
		// Non-Latin text is stored unchanged.
		editor.setText("Привет");
		popup.findViewById(164).performClick();
		waitFor(() -> surf.comments.size() == 3);
		assertEquals("Привет", surf.comments.get(2).text);
	}

	@Test
	public void theFriendsDialogEndsItsLoadingWhenTheServerCannotBeReached() throws Exception {
		FeedViewActivity viewer = viewer("Pictures/mountain.jpg");
		viewer.findViewById(R.id.addFeedItemBtn).performClick();
		FeedAddingActivity adding = Robolectric.buildActivity(FeedAddingActivity.class, shadowOf(viewer).getNextStartedActivityForResult().intent).setup().get();
		// The loading dialog closes once the folders have loaded, before the server is stopped.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // its folders have come
		server.stop();
		try {
			((LinearLayout) adding.findViewById(R.id.fileSharingMode)).getChildAt(2).performClick();
			idle(0);
			SelectedFriendsDialogFragment friends = (SelectedFriendsDialogFragment) adding.getSupportFragmentManager().findFragmentByTag("selectedDiag");
			// The search field becomes enabled again when the friends load ends, even though it
			// failed.
			waitFor(() -> friends.getDialog().findViewById(R.id.selected_friends_dialog_search).isEnabled());
			// The failed load leaves the friends list empty.
			assertEquals(0, ((ListView) friends.getDialog().findViewById(R.id.selected_friends_dialog_lv)).getAdapter().getCount());
		} finally {
			// Restarted in finally so a failed assert still leaves the server running.
			server.listen();
		}
	}

	@Test
	public void aSongToAddWhileTheServerIsUnreachableOpensWithoutListsAndListsThemOnceItIsBack() throws Exception {
		FeedViewActivity viewer = viewer("Music/song.mp3");
		viewer.findViewById(R.id.addFeedItemBtn).performClick();
		Intent request = shadowOf(viewer).getNextStartedActivityForResult().intent;
		// With the stored playlist list deleted, the adding screen has to ask the server for the
		// playlists.
		Storage.LISTS_MUSIC_PLAYLISTS_LIST.delete(); // no playlists listed yet
		server.stop();
		try {
			// Opened while the server is stopped; its loading dialog must still close.
			Robolectric.buildActivity(FeedAddingActivity.class, request).setup();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			server.listen();
		}
		// A second adding screen, built after the server is back, lists the playlists.
		FeedAddingActivity adding = Robolectric.buildActivity(FeedAddingActivity.class, request).setup().get();
		waitFor(() -> ((LinearLayout) adding.findViewById(R.id.destPlayList)).getChildCount() > 0);
	}

	@Test
	public void anAddingResultReachingTheViewerRecreatedBeforeItsServiceConnectsIsAddedOnceItDoes() throws Exception {
		share(alice, "Trip", "old.jpg", "image", "");
		FeedViewActivity viewer = viewer("Pictures/mountain.jpg");
		viewer.findViewById(R.id.addFeedItemBtn).performClick();
		ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
		FeedAddingActivity adding = Robolectric.buildActivity(FeedAddingActivity.class, request.intent).setup().get();
		LinearLayout folders = (LinearLayout) adding.findViewById(R.id.feedAddingFolderList);
		waitFor(() -> folders.getChildCount() > 0);
		named(folders, "Trip").performClick();
		adding.findViewById(R.id.addFileParamsBtn).performClick();

		// Saves the viewer's state as the system would before recreating it.
		Bundle state = new Bundle();
		viewer.onSaveInstanceState(state);
		// The recreated viewer is created from the saved state and started but not resumed, and
		// gets the result before it resumes.
		ActivityController<FeedViewActivity> again = Robolectric.buildActivity(FeedViewActivity.class, viewer.getIntent()).create(state).start();
		again.get().onActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(adding).getResultIntent());
		// Resuming lets the viewer finish the pending add, which the polled check below sees.
		again.resume();
		waitFor(() -> added("mountain.jpg") != null);
		assertEquals("Trip", added("mountain.jpg").folder);
	}

	@Test
	public void aFacebookLinkStaysStoredWhenTheMainScreenIsLeftBeforeTheFriendsFeedLoads() throws Exception {
		// The start screen needs external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The start screen takes alice's token from this system property.
		System.setProperty("facebook.access_token", alice.fbToken);
		Intent next = started(Robolectric.buildActivity(StartActivity.class).setup().get());
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0);
		// The stored link whose survival the test checks.
		pref.edit().putString("fb_url", "https://apps.facebook.com/snoxter").commit();
		FeedManagerDefault feeds;
		synchronized (server.store) { // the server answers the friends feed once the main screen is left
			ActivityController<ShariumMainActivity> left = mainScreen(next);
			feeds = left.get().getService().getFeedManager();
			for (int i = 0; i < 4; i++) {
				idle(); // its timer selects the Feed tab 100 ms after the resume
			}
			// Left while the store lock is still held, so the friends feed cannot have been
			// answered yet.
			left.pause().stop().destroy();
		}
		// Once the lock is released, the feed manager still receives the friends feed.
		waitFor(() -> !feeds.getFeedList().isEmpty());
		idle();
		// Handling the late feed must not drop the stored link.
		assertTrue(pref.contains("fb_url"));
	}
}

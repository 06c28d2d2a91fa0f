/*
 * Tests FullscreenGallery, the viewer opened by tapping an album grid item. They cover swiping,
 * toggling the panels, video playback, deleting, each sharing mode, direct links, saving, editing,
 * and a picture gone from the server. Most tests seed items on the stub server and call viewer().
 * viewer() signs in, taps the item in the tab's Latest grid, and builds the viewer from the intent
 * the main screen started. It keeps the main controller and that intent in fields, so a test can
 * later bring the main screen back and hand it the viewer's result. page() finds the visible pager
 * child by its position, and share() picks rows of the sharing menu by index.
 */
package com.caltefen.snoxter.content.gallery;

import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.count;
import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.content.MySnoxter;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.photoeditor.PhotoEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class FullscreenGalleryTest extends MySnoxter {

	/**
	 * Kept after viewer() returns, so a test can restart the main screen and deliver the viewer's
	 * result to it.
	 */
	private ActivityController<ShariumMainActivity> m_main;
	/**
	 * The request the grid tap started; receiveResult answers this same intent.
	 */
	private IntentForResult m_opened;

	/** Signs in, opens the tab's Latest album and taps the item; the viewer it opens, once it shows the item. */
	private ActivityController<FullscreenGallery> viewer(String tab, String hash) throws Exception {
		m_main = mainScreen();
		Fragment gallery = open(m_main.get(), tab);
		GridView grid = grid(gallery);
		// A null album means all of the user's items of that kind. The item's index in this list
		// is used as its grid position, so the grid is assumed to show the same order.
		List<Store.Item> latest = server.store.items(alice, null, tab.equals("Video") ? "video" : "image");
		waitFor("the grid", () -> count(grid) == latest.size());
		int n = latest.indexOf(server.store.item(hash));
		grid.performItemClick(grid.getAdapter().getView(n, null, grid), n, n);
		m_opened = shadowOf(m_main.get()).getNextStartedActivityForResult();
		// Robolectric does not start the target activity, so the main screen is stopped by hand,
		// as if the viewer covered it.
		m_main.pause().stop();
		// setup takes the viewer through create, start and resume.
		ActivityController<FullscreenGallery> viewer = Robolectric.buildActivity(FullscreenGallery.class, m_opened.intent).setup();
		waitFor("the viewer shows the item", () -> viewer.get().getCurrentItem() != null && viewer.get().getCurrentItem().hash.equals(hash));
		return viewer;
	}

	/** Waits for the item's full picture; then the editor and save buttons show. */
	private static void loaded(FullscreenGallery viewer) throws InterruptedException {
		// The save button becomes visible only once the full picture is ready, so its visibility
		// stands for the load.
		waitFor("the full picture is loaded", () -> viewer.findViewById(R.id.fullscreen_video_save).getVisibility() == View.VISIBLE);
	}

	static ViewPager pager(FullscreenGallery viewer) {
		return ((VideoPreviewerFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.full_video_pager_container)).m_imagePager;
	}

	/** The page in the middle of the screen. */
	static View page(ViewPager pager) throws InterruptedException {
		// Lets any scroll settle first. middle is the screen centre in scrolled coordinates: with
		// scrollX 480 and width 480, middle is 720. The method returns the child whose
		// left-to-right span holds that point, or null if none does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int middle = pager.getScrollX() + pager.getWidth() / 2;
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() <= middle && middle < pager.getChildAt(i).getRight()) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	private static void touch(View v, long t, int action, int x) {
		// Each event is at y=200, and its down time and event time are both t.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 200, 0));
	}

	private static void share(FullscreenGallery viewer, int row) {
		viewer.findViewById(R.id.fullscreen_video_share).performClick();
		// Opens the share menu and clicks that row of the latest AlertDialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
	}

	@Test
	public void tappingAPictureOpensItSwipingShowsTheNextAndATapTogglesThePanels() throws Exception {
		server.store.addItem(alice, "skyA", "Sky", "a.jpg", "image", jpeg(64, 48));
		server.store.addItem(alice, "skyB", "Sky", "b.jpg", "image", jpeg(64, 48));
		FullscreenGallery viewer = viewer("Images", "skyB").get();
		ViewPager pager = pager(viewer);
		// The pager holds every image the user has, not only the Sky album.
		assertEquals(server.store.items(alice, null, "image").size(), pager.getAdapter().getCount());
		loaded(viewer);
		// The cached full picture is stored as the hash plus "_f" and keeps the 64 px width.
		assertEquals(64, ImageIO.read(new File(Storage.CONTENT_FULL, "skyB_f")).getWidth());

		long t = SystemClock.uptimeMillis();
		// Drags left from x=300 to x=20 over 300 ms, with moves at x=280 down to 20 timed t+20 to
		// t+280. Because a left swipe goes to the next page, this shows skyA after skyB in the
		// list.
		touch(pager, t, MotionEvent.ACTION_DOWN, 300);
		for (int x = 280; x >= 20; x -= 20) {
			touch(pager, t + 300 - x, MotionEvent.ACTION_MOVE, x);
		}
		touch(pager, t + 300, MotionEvent.ACTION_UP, 20);
		waitFor("the swipe shows the next picture", () -> viewer.getCurrentItem().hash.equals("skyA"));
		// The viewer's own index must follow the pager's.
		assertEquals(pager.getCurrentItem(), viewer.getCurrIdx());

		View actions = viewer.getSupportFragmentManager().findFragmentByTag("actionsFrag").getView();
		View rating = viewer.getSupportFragmentManager().findFragmentByTag("ratingFrag").getView();
		View picture = page(pager).findViewById(R.id.fullscreen_video_thumb);
		// Picture pages hide the play button that video pages show.
		assertEquals(View.GONE, page(pager).findViewById(R.id.fullscreen_play_video).getVisibility());
		// The first tap hides both panels and the second shows them again.
		for (int visibility : new int[] {View.GONE, View.VISIBLE}) {
			t = SystemClock.uptimeMillis();
			touch(picture, t, MotionEvent.ACTION_DOWN, 100);
			touch(picture, t + 50, MotionEvent.ACTION_UP, 100);
			// Advances the main looper by 500 ms, so delayed work from the tap runs before
			// visibility is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(visibility, actions.getVisibility());
			assertEquals(visibility, rating.getVisibility());
		}
	}

	@Test
	public void aVideosPlayButtonPlaysItInTheVideoViewer() throws Exception {
		// 300 zero bytes are enough because nothing decodes the video here; the test checks only
		// the URI given to the VideoView.
		server.store.addItem(alice, "tapeA", "Tapes", "a.m4v", "video", new byte[300]);
		FullscreenGallery viewer = viewer("Video", "tapeA").get();
		View play = page(pager(viewer)).findViewById(R.id.fullscreen_play_video);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		VideoViewer player = Robolectric.buildActivity(VideoViewer.class, started.intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView1));
		String session = server.store.users.get("5123").session;
		// The URI carries the user's current session from the store as PHPSESSID.
		assertEquals("http://s1.mediavault.example/users/123/5123/WEB_VIDEO/tapeA.m4v?PHPSESSID=" + session, video.getVideoURIString());
		// A progress dialog shows until the video is prepared.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// the host's decoder has the video ready
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void deleteRemovesThePictureFromTheViewerTheAlbumAndTheServer() throws Exception {
		for (String h : new String[] {"binA", "binB", "binC", "binD"}) {
			server.store.addItem(alice, h, "Bin", h + ".jpg", "image", jpeg(64, 48));
		}
		ActivityController<FullscreenGallery> controller = viewer("Images", "binD");
		FullscreenGallery viewer = controller.get();
		// The page count is taken before the delete, to compare against afterwards.
		int pictures = pager(viewer).getAdapter().getCount();
		viewer.findViewById(R.id.fullscreen_video_delete).performClick();
		waitFor("the server deleted it", () -> server.store.item("binD") == null);
		idle();
		assertEquals(pictures - 1, pager(viewer).getAdapter().getCount());
		// After the tapped picture binD is deleted, the viewer moves to binC.
		assertEquals("binC", viewer.getCurrentItem().hash);

		// back to the album
		viewer.onBackPressed();
		// This result code tells the main screen that something was deleted.
		assertEquals(FullscreenGallery.REQUEST_DELETE, shadowOf(viewer).getResultCode());
		// The album's saved list on disk must drop the hash too.
		waitFor("the album's list lost it", () -> !read(new File(Storage.LISTS_IMAGES_DIR, "Latest.list")).contains("binD"));
		controller.pause().stop().destroy();
		// The main screen comes back from stopped through restart and start, and gets the result
		// before resume, in the order Android uses.
		m_main.restart().start();
		shadowOf(m_main.get()).receiveResult(m_opened.intent, FullscreenGallery.REQUEST_DELETE, null);
		m_main.resume();
		GridView grid = grid(m_main.get().getSupportFragmentManager().findFragmentById(R.id.shariumcontent));
		waitFor("the album shows the rest", () -> count(grid) == pictures - 1);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			assertFalse(grid.getAdapter().getItem(i).toString().contains("binD"));
		}
	}

	/**
	 * A missing or unreadable file gives "", which holds no hash, so the album-list wait also
	 * passes when the file is gone.
	 */
	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	@Test
	public void eachSharingModeReachesTheServer() throws Exception {
		server.store.addItem(alice, "pubA", "Pub", "a.jpg", "image", jpeg(64, 48));
		FullscreenGallery viewer = viewer("Images", "pubA").get();
		// Indexed by share menu row: row 0 gives "", row 1 "friends" and row 3 "friendsplus". Row
		// 2 opens the friends picker and has no direct value. The order 3, 1, 0 makes each wait
		// depend on a change from the value set just before.
		String[] modes = {"", "friends", null, "friendsplus"};
		for (int row : new int[] {3, 1, 0}) {
			share(viewer, row);
			waitFor("the server has mode " + row, () -> server.store.item("pubA").share.equals(modes[row]));
			// The viewer's current item must hold the same mode as the server.
			assertEquals(modes[row], viewer.getCurrentItem().shared);
		}

		share(viewer, 2);
		// The friends picker is shown under the tag "dialog".
		waitFor("the friends dialog", () -> viewer.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		DialogFragment friends = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView list = (ListView) friends.getDialog().findViewById(R.id.selected_friends_dialog_lv);
		waitFor("Alice's two friends", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View carol = list.getAdapter().getView(1, null, list);
		assertEquals("Carol Reed", ((TextView) carol.findViewById(R.id.selected_friend_dialog_item_tv)).getText().toString());
		carol.findViewById(R.id.selected_friend_dialog_item_tv).performClick();
		friends.getDialog().findViewById(R.id.selected_friends_dialog_done).performClick();
		// For the Carol selection, the store records "100003"; the viewer marks the item
		// "selected" and keeps that value as its first selected friend.
		waitFor("the server shares it with Carol", () -> server.store.item("pubA").share.equals("100003"));
		assertEquals("selected", viewer.getCurrentItem().shared);
		assertEquals("100003", viewer.getCurrentItem().selectedFriends[0]);
	}

	@Test
	public void theDirectLinkCarriesTheServersCodeAndUnlinkDropsIt() throws Exception {
		server.store.addItem(alice, "lnkA", "Links", "a.jpg", "image", jpeg(64, 48));
		FullscreenGallery viewer = viewer("Images", "lnkA").get();
		// Row 4 asks the server for a direct-link code.
		share(viewer, 4);
		waitFor("the server made a code", () -> server.store.item("lnkA").link != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView link = (TextView) dialog.findViewById(R.id.direct_link_dialog_title_link);
		waitFor("the dialog shows the link", () -> link.getText().length() > 0);
		// The link is a fixed short-link prefix, the user key 5123, a dash and the server's code.
		assertEquals("http://shortlink.example/5123-" + server.store.item("lnkA").link, link.getText().toString());
		// The viewer keeps the code in unlink, which the unlink button needs later.
		assertEquals(server.store.item("lnkA").link, viewer.getCurrentItem().unlink);

		dialog.findViewById(R.id.direct_link_dialog_title_unlink_btn).performClick();
		waitFor("the server dropped the code", () -> server.store.item("lnkA").link == null);
		waitFor("the dialog closes", () -> !dialog.isShowing());
	}

	@Test
	public void saveCopiesThePictureOntoTheDevice() throws Exception {
		server.store.addItem(alice, "keepA", "Keep", "keep.jpg", "image", jpeg(64, 48));
		FullscreenGallery viewer = viewer("Images", "keepA").get();
		loaded(viewer);
		viewer.findViewById(R.id.fullscreen_video_save).performClick();
		// The copy goes into a Sharium folder under Pictures and keeps the item's file name.
		File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sharium"), "keep.jpg");
		assertEquals(64, ImageIO.read(saved).getWidth());
	}

	@Test
	public void theEditedPictureReplacesTheCachedOneAndItsOperationsReachTheServer() throws Exception {
		server.store.addItem(alice, "editA", "Edits", "a.jpg", "image", jpeg(64, 48));
		ActivityController<FullscreenGallery> controller = viewer("Images", "editA");
		FullscreenGallery viewer = controller.get();
		loaded(viewer);
		viewer.findViewById(R.id.fullvideo_editor).performClick();
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		controller.pause().stop();
		PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, started.intent).setup().get();
		// The editor receives the cached full picture's path as its source.
		assertEquals(new File(Storage.CONTENT_FULL, "editA_f").getPath(), started.intent.getStringExtra(PhotoEditorActivity.KEY_SOURCE));
		// Shows the rotation toolbar, rotates right, applies, then finishes, idling after each
		// click so its work runs before the next.
		for (int button : new int[] {R.id.phedt_show_rotationtb_btn, R.id.phedt_rotate_img_right_btn, R.id.phedt_apply_btn, R.id.phedt_done_btn}) {
			editor.findViewById(button).performClick();
			idle();
		}
		waitFor("the editor is done", () -> editor.isFinishing());

		// Same result-delivery order as for the main screen: restart and start, then the result,
		// then resume.
		controller.restart().start();
		shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, null);
		controller.resume();
		waitFor("the operations reach the server", () -> server.store.item("editA").operations != null);
		assertTrue(server.store.item("editA").operations, server.store.item("editA").operations.contains("{\"name\":\"rotation\",\"angle\":\"90\"}"));
		// A 90° rotation of a 64x48 picture has width 48, so the edited picture replaced the
		// cached one.
		assertEquals(48, ImageIO.read(new File(Storage.CONTENT_FULL, "editA_f")).getWidth());
		// one pager, not one more for each return
		assertEquals(1, ((ViewGroup) viewer.findViewById(R.id.full_video_pager_container)).getChildCount());
	}

	@Test
	public void aPictureGoneFromTheServerLeavesNoEmptyFullImageAndItsWatcherEndsWithTheViewer() throws Exception {
		server.store.addItem(alice, "goneA", "Gone", "a.jpg", "image", jpeg(64, 48));
		ShariumMainActivity main = signIn();
		GridView grid = grid(open(main, "Images"));
		// The seeded item must be first in the grid, because the tap below uses position 0.
		waitFor("the grid", () -> count(grid) > 0 && grid.getAdapter().getItem(0).toString().endsWith("/goneA.jpg"));
		// deleted from another phone
		server.store.removeItem(server.store.item("goneA"));
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		ActivityController<FullscreenGallery> viewer = Robolectric.buildActivity(FullscreenGallery.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		waitFor("the full picture is asked for", () -> {
			// The log is read under its own lock, as the server's threads write to it.
			synchronized (server.log) {
				return server.log.toString().contains("/goneA.2.jpg");
			}
		});
		// Gives a failed download time to leave a file behind before the check.
		Thread.sleep(500);
		assertFalse(new File(Storage.CONTENT_FULL, "goneA_f").exists());
		// The PhotoEditorAllower watcher runs while the viewer lives, and destroying the viewer
		// must end it.
		assertTrue(running("PhotoEditorAllower"));
		viewer.pause().stop().destroy();
		waitFor("the watcher ends", () -> !running("PhotoEditorAllower"));
	}

	/** Whether a thread runs code of that class. */
	private static boolean running(String name) {
		// Looks for the name anywhere in the stack frames of any live thread.
		return Thread.getAllStackTraces().values().stream().anyMatch(t -> Arrays.toString(t).contains(name));
	}
}

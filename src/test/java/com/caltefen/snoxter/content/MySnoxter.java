/*
 * Gives the My Snoxter tests a shared harness built on Phone. Each sign-in first clears the app's
 * saved lists and cached thumbnails, then builds the main screen through the inherited
 * mainScreen(String). The controller is kept in a static field so that the @After step can send
 * that same screen back to the Images sub-tab and destroy it. The other helpers drive a signed-in
 * screen: open taps into a sub-tab and waits for its fragment, folderBar reads a page's top bar,
 * jpeg makes sample pictures, and pull replays a drag gesture. A test must sign in before it calls
 * open, folderBar or pull.
 */
package com.caltefen.snoxter.content;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.caltefen.snoxter.Phone;
import com.caltefen.snoxter.R;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.Storage;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubserver.Store;

/**
 * The host's part for the My Snoxter tests that extend it: the phone's storage without the app's files, the
 * seed user Alice signed in, taps on the app's tabs and pulls on its lists; the user leaves the app after each test.
 */
public class MySnoxter extends Phone {

	/** The seed user the tests sign in. */
	protected static Store.User alice;
	/**
	 * Only freshMainScreen sets this and only leaveTheApp clears it, so a screen built any other
	 * way is not torn down after the test.
	 */
	private static ActivityController<ShariumMainActivity> s_main;

	/**
	 * Runs once per test class before any test, so every test sees the store's user under key 5123
	 * as alice.
	 */
	@BeforeClass
	public static void findAlice() {
		alice = server.store.users.get("5123");
	}

	/** Signs the seed user Alice in and gives the main screen that StartActivity starts. */
	public static ShariumMainActivity signIn() throws InterruptedException {
		return mainScreen().get();
	}

	/** The same, with the main screen's controller, for a test that moves it through its life. */
	public static ActivityController<ShariumMainActivity> mainScreen() throws InterruptedException {
		// Every sign-in goes through freshMainScreen, so each test starts with no saved lists and
		// no cached thumbnails.
		return freshMainScreen("alice-fb-token");
	}

	/** The main screen of the seed user with that Facebook token, on a phone where the app has saved nothing yet. */
	public static ActivityController<ShariumMainActivity> freshMainScreen(String fbToken) throws InterruptedException {
		// no lists, no cached pictures or songs
		delete(Storage.LISTS_PARENT_DIR);
		// Both deletes must run before the screen is built; otherwise the new screen would read
		// what the previous test left behind.
		delete(Storage.CONTENT_THUMBS);
		s_main = mainScreen(fbToken);
		return s_main;
	}

	/**
	 * Deletes depth first, children before their folder, because File.delete does not remove a
	 * non-empty directory. listFiles gives null for a plain file or a missing path, so then only
	 * f.delete() runs. Failures are ignored.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	/** The user leaves the app: the main screen is paused, stopped and destroyed (the next sign-in starts afresh). */
	@After
	public void leaveTheApp() throws InterruptedException {
		if (s_main != null) {
			// first back to the Images sub-tab: My Snoxter keeps the last one for the next sign-in
			TabHost tabs = (TabHost) s_main.get().findViewById(R.id.ContentTabhost);
			// The tabs view is null when the test never opened My Snoxter, and then there is no
			// sub-tab to reset.
			if (tabs != null) {
				tabs.getTabWidget().getChildTabViewAt(0).performClick();
				idle();
			}
			// Goes through the life cycle in order. The idle lets work posted during teardown run
			// before the next test starts.
			s_main.pause().stop().destroy();
			idle();
			// Cleared so that a later test that never signs in does not tear this destroyed screen
			// down a second time.
			s_main = null;
		}
	}

	/** Taps My Snoxter and then its sub-tab (Images, Music, Video, Other, FileMan); gives the sub-tab's page. */
	public static Fragment open(ShariumMainActivity main, String tab) throws InterruptedException {
		tap(main, 2);
		TabHost tabs = (TabHost) main.findViewById(R.id.ContentTabhost);
		// The two lists are parallel, so the name at index i maps to the fragment class name at i;
		// for example, "Music" gives 1 and then "ShariumPlayer". An unknown tab gives -1, and
		// get(-1) throws IndexOutOfBoundsException.
		int index = Arrays.asList("Images", "Music", "Video", "Other", "FileMan").indexOf(tab);
		String page = Arrays.asList("ImageGallery", "ShariumPlayer", "VideoGallery", "OtherDocs", "FileUploadChooser").get(index);
		tabs.getTabWidget().getChildTabViewAt(index).performClick();
		// Checking only the class is not enough: the page must also belong to this activity and
		// have a view attached to a window. Otherwise the caller could get a page that is still
		// being swapped in or is not yet laid out.
		waitFor("the " + tab + " page", () -> {
			Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.shariumcontent);
			return shown != null && shown.getClass().getSimpleName().equals(page) && shown.getActivity() == main
					&& shown.getView() != null && shown.getView().getWindowToken() != null;
		});
		// Looked up again here because the wait lambda can only return a boolean.
		return main.getSupportFragmentManager().findFragmentById(R.id.shariumcontent);
	}

	/** The folder bar a page shows: the last FolderController its container holds, on top of any earlier one. */
	public static View folderBar(Fragment page, int container) {
		ViewGroup bar = (ViewGroup) page.getView().findViewById(container);
		// The highest-index child is drawn last, so it is the bar on top; an empty container gives
		// getChildAt(-1), which returns null.
		return bar.getChildAt(bar.getChildCount() - 1);
	}

	/** A JPEG of that size, as a camera would give. */
	public static byte[] jpeg(int w, int h) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The new BufferedImage is all black. Only its size matters to the tests: for example,
		// jpeg(64, 48) decodes back to width 64.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** A finger's pull down a pull-to-refresh list, pulled again, as a user would, while no refresh began (a list still settling lets one pass). */
	public static void pull(View list) throws InterruptedException {
		// Makes up to three attempts and stops as soon as one gesture leaves the list refreshing.
		boolean began = false;
		for (int i = 0; i < 3 && !began; i++) {
			long t = SystemClock.uptimeMillis();
			// Each gesture is a 600 px drag straight down at x=100. It goes down at y=10, then
			// makes 30 moves in 20 px steps to y=610, and lifts at t+700.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
			for (int y = 20; y <= 600; y += 20) {
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
			}
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
			// Read before idle, so it reflects the state the gesture itself left. The cast throws
			// ClassCastException unless the view is a PullToRefreshBase.
			began = ((PullToRefreshBase<?>) list).isRefreshing();
			idle();
		}
	}
}

/*
 * Base class for the Robolectric tests that extend it. It runs one StubServer per test class.
 * Before each test it sets up AsyncTask as Android does for an old-SDK app, and after each test it
 * clears the Facebook token and destroys every main screen still open. mainScreen(String) signs in
 * through StartActivity and hands the Intent that StartActivity started to mainScreen(Intent),
 * which records each controller in s_mainScreens for that cleanup. waitFor, idle and started turn
 * the main looper and sleep real time until something shows up. whileFailing swaps in a server
 * that fails one page, and Media answers content Uris from an in-memory list of paths.
 */
package com.caltefen.snoxter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TabHost;

import com.caltefen.snoxter.service.SnoxterService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * The host's part for the tests that extend it: the stand-in server while the test class runs, the signed-in
 * main screen, bounded waits, the media store, pictures on the card.
 */
public class Phone {

	/**
	 * Shared by every test of the class and by whileFailing, which stops it and makes it listen
	 * again afterwards. Tests read its store and its log.
	 */
	protected static StubServer server;

	/**
	 * Runs once per class before any test, so all of a class's tests share one server and its
	 * store.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** What Android does at the start of an app that targets SDK 12 or below. */
	@Before
	public void appStarts() {
		// For such apps Android makes the thread pool the default executor, so AsyncTasks run side
		// by side. Under the serial default, one long task would hold back every later one.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= 12) {
			AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/** The main screens a test opened: closed after it, so that no storage check of theirs runs on in a later test. */
	private static final List<ActivityController<ShariumMainActivity>> s_mainScreens = new ArrayList<>();

	@After
	public void signOut() {
		// Cleared so that each test signs in only with a token it sets itself.
		System.clearProperty("facebook.access_token");
		for (ActivityController<ShariumMainActivity> main : s_mainScreens) {
			// Skips screens a test already destroyed itself, so only the ones still alive are
			// taken down.
			if (!main.get().isDestroyed()) {
				main.destroy();
			}
		}
		s_mainScreens.clear();
		// Runs what the destroys posted to the main looper before the next test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, and for real the background threads, a little. */
	public static void idle() throws InterruptedException {
		// Advances the main looper's clock by 50 ms and runs the tasks due in that span. The sleep
		// then gives background threads 50 ms of wall time, so one call costs at least 50 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(50);
	}

	/** Idles until the condition holds, at most 15 s (an upload waits up to 10 s for the uploader's next pass). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(null, condition);
	}

	/** The same, saying what did not come. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is in wall time. Since every idle sleeps 50 ms, the loop makes at most
		// about 300 rounds.
		long end = System.currentTimeMillis() + 15000;
		// Checked once before any idling, so a condition that already holds returns at once.
		boolean holds = condition.getAsBoolean();
		while (!holds && System.currentTimeMillis() < end) {
			idle();
			holds = condition.getAsBoolean();
		}
		// The one-argument form passes a null message, which still fails the test, only without a
		// text.
		assertTrue(what, holds);
	}

	/** The main screen of the user with that Facebook token, started as StartActivity starts it, its service connected. */
	public static ActivityController<ShariumMainActivity> mainScreen(String fbToken) throws InterruptedException {
		// Both are set before any activity is built, so the start sees a mounted card and the
		// token.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("facebook.access_token", fbToken);
		// started polls for up to 15 s until StartActivity has started the next screen, then
		// passes that Intent on.
		return mainScreen(started(Robolectric.buildActivity(StartActivity.class).setup().get()));
	}

	/** The main screen StartActivity started with that Intent, with SnoxterService bindable as on a phone. */
	public static ActivityController<ShariumMainActivity> mainScreen(Intent next) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// Gives bindService for SnoxterService the binder of a service Robolectric has really
		// created and set up.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SnoxterService.class),
				Robolectric.setupService(SnoxterService.class).onBind(null));
		ActivityController<ShariumMainActivity> main = Robolectric.buildActivity(ShariumMainActivity.class, next).setup();
		// Recorded before the wait, so signOut still destroys the screen if the wait's assertion
		// fails.
		s_mainScreens.add(main);
		// Returns only once the activity exposes its upload manager.
		waitFor(() -> main.get().getFileUploadManager() != null);
		return main;
	}

	/** Taps the main screen's tab: 0 Photo, 1 Video, 2 My Snoxter, 3 Feed, 4 Settings. */
	public static void tap(ShariumMainActivity main, int tab) throws InterruptedException {
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).performClick();
		// One idle round lets the tab change, and the dialogs or Intents it starts, take effect.
		idle();
	}

	/** The activity the app started last, for its result. */
	public static Intent started(Activity a) throws InterruptedException {
		// The one-element array lets the lambda hand the Intent out. getNextStartedActivity
		// removes what it returns, so each Intent is handed out once and polling goes on until the
		// app starts something.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A JPEG of one colour written to the file. */
	public static File jpeg(File f, int w, int h) throws Exception {
		// Creates the parent folders first, since the image is written straight to this path.
		f.getParentFile().mkdirs();
		// RGB with no alpha channel, the form the JDK's JPEG writer takes.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, w, h);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	/** A step of a test while the server fails a page. */
	public interface Step {
		/**
		 * Gets the failing server, so the step can check with asked what the app requested of it.
		 */
		void run(StubServer failing) throws Exception;
	}

	/** Runs the step while the stand-in server answers that page with an error (503), then serves it again. */
	public static void whileFailing(String page, Step step) throws Exception {
		// The regular server stops while the failing one runs. The new one shares the regular
		// server's store, so data written before and during the step stays.
		server.stop();
		StubServer failing = new StubServer(server.store);
		// Every request for that page throws HttpError, which comes back to the app as a 503
		// error.
		failing.page(page, r -> {
			throw new StubServer.HttpError(503, "busy");
		});
		try {
			step.run(failing.listen());
		} finally {
			failing.stop();
			server.listen();
		}
	}

	/** Whether the app asked that server for that page. */
	public static boolean asked(StubServer s, String page) {
		// Read under the log's lock, as the other readers do, since requests may add to the log
		// meanwhile.
		synchronized (s.log) {
			// Matches anywhere in the log's text, so a page name that is part of a longer one also
			// counts.
			return s.log.toString().contains(page);
		}
	}

	/**
	 * The last active network seen. It is kept across calls so that online(true) can restore it
	 * after online(false) set none.
	 */
	private static NetworkInfo s_network;

	/** The phone loses its connection (false) or has it again (true). */
	public static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// While offline, the manager reports null, so the field keeps the earlier value instead of
		// being overwritten.
		s_network = cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo() : s_network;
		shadowOf(cm).setActiveNetworkInfo(on ? s_network : null);
	}

	/** The media store: rows of files added by the host (the camera, the recorder) or the app; a row's Uri gives its file. */
	public static class Media extends ContentProvider {
		/**
		 * One path per row, and a row's index is the id in its Uri: the first row added is .../0
		 * and the third .../2. Rows are never removed.
		 */
		private final List<String> m_rows = new ArrayList<>();

		public static Media install() {
			// Registered under the authority "media", which MediaStore's content Uris use, so the
			// app's resolver calls on those Uris reach this provider.
			return Robolectric.setupContentProvider(Media.class, "media");
		}

		/** Adds the file as the recorder or the camera does: its content Uri. */
		public Uri add(Uri table, File file) {
			ContentValues v = new ContentValues();
			v.put("_data", file.getAbsolutePath());
			// Goes through insert, so the Uri returned is the table Uri with the new row's index
			// appended.
			return insert(table, v);
		}

		/** The file of a row's Uri, as the camera app that is handed the Uri writes it. */
		public File file(Uri uri) {
			// Reads the path back by the Uri's id. An id with no row throws
			// IndexOutOfBoundsException.
			return new File(m_rows.get((int) ContentUris.parseId(uri)));
		}

		/** Whether a row gives the file. */
		public boolean lists(File file) {
			// Compares absolute paths, so the file must be named by the same path it was added
			// under.
			return m_rows.contains(file.getAbsolutePath());
		}

		/** The media scanner: a row for the file (a path), its Uri back. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Whatever method name comes in, the path is added under the images table and its Uri
			// is returned under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] {"_data"});
			// Ignores projection, selection and sort. The cursor always has the single _data
			// column and the one row that the Uri's id names.
			c.addRow(new Object[] {m_rows.get((int) ContentUris.parseId(uri))});
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			m_rows.add(values.getAsString("_data"));
			// The id is the new row's index: after two earlier inserts this one gets 2.
			return ContentUris.withAppendedId(uri, m_rows.size() - 1);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}

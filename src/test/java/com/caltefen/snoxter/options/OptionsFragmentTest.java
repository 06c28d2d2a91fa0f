/*
 * Robolectric tests of the main screen's Settings tab, run against the stub server whose store and
 * request log the tests reach through the inherited Phone members. Most tests sign in, tap the
 * Settings tab and wait until the account figures have painted the space bar. They then check what
 * the views show, which server pages were requested (counted from the log), and which files and
 * preferences remain. Static state outlives a test in one JVM, so the setup step waits for the
 * async pool to go idle and deletes the cached avatar first. Some tests also snapshot a request
 * count before acting, because earlier tests add to the same log.
 */
package com.caltefen.snoxter.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltefen.snoxter.Phone;
import com.caltefen.snoxter.R;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.StartActivity;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.options.billing.PurchaseDatabase;
import com.caltefen.snoxter.options.billing.Security;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.service.caching.PriorityCallable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class OptionsFragmentTest extends Phone {

	/**
	 * Tab positions passed to tap. Going to the Feed tab and back to Settings makes the Settings
	 * screen fetch its figures again, which two tests rely on.
	 */
	private static final int SETTINGS_TAB = 4, FEED_TAB = 3;

	@Before
	public void host() throws Exception {
		// an earlier test's screen may still be fetching the avatar: it ends here, not in this test
		waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		// Storage's paths are resolved once per JVM, so they outlive a test: a fresh phone has no cached avatar
		new File(Storage.FACEBOOK_USER_AVATAR_PATH, "avatar").delete();
	}

	/** The main screen's Settings tab, once the account's figures have come. */
	private static ShariumMainActivity settings(ShariumMainActivity main) throws Exception {
		tap(main, SETTINGS_TAB);
		// The right-hand indicator stays empty until the total-space answer has been painted, so
		// non-empty text marks that the first fetch has finished.
		waitFor(() -> text(main, R.id.options_shar_space_bar_right_indicator).length() > 0);
		return main;
	}

	private static ShariumMainActivity settings() throws Exception {
		// Signs in with the stub's token and opens Settings on the main screen that results.
		return settings(mainScreen("alice-fb-token").get());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Counts logged requests whose path ends in the page name followed by a query string; for
	 * example, "picture" matches "/100001/picture?type=square". The log is walked under its own
	 * lock so that lines added during the loop cannot disturb the iteration.
	 */
	private static int calls(String page) {
		int n = 0;
		synchronized (server.log) {
			for (String line : server.log) {
				n += line.contains("/" + page + "?") ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void theAccountTypeAndSpaceFollowTheServersFiguresForTheUsersFiles() throws Exception {
		// User 5123 gets a 3 << 20 byte (3 MB) file, so the used figure shown is "3 MB".
		Store.User alice = server.store.users.get("5123");
		server.store.addItem(alice, "a0d1e7f5b8c94a3e9d2c6b1f0e4a7d31", "Misc", "notes.bin", "file", new byte[3 << 20]);
		ShariumMainActivity main = settings();
		assertEquals("Basic", text(main, R.id.options_account_info_tv_myacc_curr));
		assertEquals("3 MB", text(main, R.id.options_shar_space_bar_left_indicator));
		assertEquals("5.0 GB", text(main, R.id.options_shar_space_bar_right_indicator));
		ProgressBar space = (ProgressBar) main.findViewById(R.id.options_shar_space_bar);
		// The bar is scaled in MB: "5.0 GB" gives a max of 5000, and the 3 MB used gives a
		// progress of 3.
		assertEquals(5000, space.getMax());
		assertEquals(3, space.getProgress());
		assertEquals(View.VISIBLE, main.findViewById(R.id.options_billing_sublayout).getVisibility());

		// A further 2 << 20 bytes brings the total to 5 MB, which shows only after a new fetch.
		server.store.addItem(alice, "b7c2d9e4f1a84b6c8e3d5a2f9c0b1e62", "Misc", "more.bin", "file", new byte[2 << 20]);
		tap(main, FEED_TAB);
		tap(main, SETTINGS_TAB);
		// This waits for the new value rather than for any text, because "3 MB" is already on
		// screen.
		waitFor(() -> text(main, R.id.options_shar_space_bar_left_indicator).equals("5 MB"));
		// the used figure, however many of the fetches (the first visit's view and resume, this one's) painted the bar
		assertEquals(5, ((ProgressBar) main.findViewById(R.id.options_shar_space_bar)).getProgress());
		assertEquals("Basic", text(main, R.id.options_account_info_tv_myacc_curr));
	}

	@Test
	public void theSignedInUsersFacebookNameAndAvatarShow() throws Exception {
		// Earlier tests in this JVM may already have requested pictures, so only the increase is
		// checked.
		int pictures = calls("picture");
		ShariumMainActivity main = settings();
		ImageView avatar = (ImageView) main.findViewById(R.id.logout_image_view);
		// Graph's 50 px picture of the user, not the 48 px placeholder
		waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 50);
		assertEquals("Alice Walker", text(main, R.id.logout_text));
		// Exactly one new request: setup deleted the cached avatar, so it is fetched once and no
		// more.
		assertEquals(pictures + 1, calls("picture"));
		assertTrue(server.log.toString(), server.log.contains("graph.facebook.com /100001/picture?type=square"));
		// The fetched avatar is written to the cache path that later tests and logout rely on.
		assertTrue(new File(Storage.FACEBOOK_USER_AVATAR_PATH, "avatar").exists());
		assertNotEquals(View.VISIBLE, main.findViewById(R.id.options_progress_bar).getVisibility());
	}

	/** A caching download in progress: it holds one of the caching pool's threads until the gate opens. */
	private static class Download extends PriorityCallable<String> {
		/**
		 * m_running is counted down when the task starts; m_gate keeps it blocked until the test
		 * opens it.
		 */
		private final CountDownLatch m_running, m_gate;

		Download(String hash, CountDownLatch running, CountDownLatch gate) {
			super(hash);
			m_running = running;
			m_gate = gate;
		}

		@Override
		public String call() throws Exception {
			m_running.countDown();
			// The wait is bounded at 10 seconds, so a failed test cannot hold the pool's threads
			// for good.
			m_gate.await(10, TimeUnit.SECONDS);
			return m_hash;
		}

		@Override
		public int getPriority() {
			return m_priority;
		}

		@Override
		public void setPriority(int priority) {
			m_priority = priority;
		}

		@Override
		public String getHashAsId() {
			return m_hash;
		}

		@Override
		public int compareTo(PriorityCallable<String> another) {
			// Every Download ranks equal to every other task, leaving the order among them to the
			// queue.
			return 0;
		}
	}

	@Test
	public void theTasksBarCountsTheCachingQueueAndSaysWhenItIsEmpty() throws Exception {
		ShariumMainActivity main = mainScreen("alice-fb-token").get();
		// One start signal per pool thread, four in all; the single gate releases them all at
		// once.
		CountDownLatch running = new CountDownLatch(4), gate = new CountDownLatch(1);
		CachingManager caching = CachingManager.getInstance();
		for (int i = 0; i < 4; i++) {
			caching.addSimpleTaskToCachingQueue(new Download("running" + i, running, gate));
		}
		waitFor(() -> running.getCount() == 0); // the pool's four threads are all held: no task ends meanwhile
		File beach = new File(Storage.CONTENT_FULL, "04a037f119aaf532ec77cdce8756a3be_settings");
		File mountain = new File(Storage.CONTENT_FULL, "40d78cbc4523abeefcd78f8cbc34b3ae_settings");
		// These two tasks cannot start while all four threads are held, so they stay counted in
		// the queue.
		caching.addSimpleTaskToCachingQueue("https://s1.snoxter.com/users/234/6234/Pictures/beach.jpg", beach);
		caching.addSimpleTaskToCachingQueue("https://s1.snoxter.com/users/345/7345/Pictures/mountain.jpg", mountain);
		// the two album files wait (with the feed's own thumbnails, if any are still due)
		waitFor(() -> caching.getCachingQueueSize() >= 2);
		settings(main);
		ProgressBar tasks = (ProgressBar) main.findViewById(R.id.options_progress_tasks);
		// When the tab opens, the bar's max is the queue length at that moment, and none of it is
		// done yet.
		assertEquals(caching.getCachingQueueSize(), tasks.getMax());
		assertEquals(0, tasks.getProgress());
		assertEquals(View.GONE, main.findViewById(R.id.options_progress_tasks_empty_tv).getVisibility());

		// Opening the gate frees the held threads, so the queued album files download and the
		// queue drains.
		gate.countDown();
		waitFor(() -> caching.getCachingQueueSize() == 0 && beach.exists() && mountain.exists());
		assertTrue(tasks.getProgress() > 0);
		tap(main, FEED_TAB);
		// The Feed tab may queue its own thumbnails, so the test waits again before returning to
		// Settings.
		waitFor(() -> caching.getCachingQueueSize() == 0);
		tap(main, SETTINGS_TAB);
		// Opened on an empty queue, the tab shows the empty text in place of the bar.
		assertEquals(View.VISIBLE, main.findViewById(R.id.options_progress_tasks_empty_tv).getVisibility());
		assertEquals("No caching tasks", text(main, R.id.options_progress_tasks_empty_tv));
	}

	@Test
	public void buyingProMonthlyOrAnnualIsAnsweredUnpaidAndBuysNothing() throws Exception {
		ShariumMainActivity main = settings();
		// Snapshot taken before the clicks, to prove later that the account figures were not
		// refetched.
		int spaceCalls = calls("get_space_m");
		main.findViewById(R.id.options_billing_sublayout_yellow_left_monthly).performClick();
		// Lets the first request's answer be handled before the second button is clicked.
		idle();
		main.findViewById(R.id.options_billing_sublayout_yellow_right_annual).performClick();
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the store took both requests; the buyer cancelled
		// The static s_isOk flag is still false after both attempts.
		assertFalse(Security.s_isOk);
		assertEquals(0, ((ListView) main.findViewById(R.id.options_owned_items)).getAdapter().getCount());
		// The purchases table is opened on the activity's context and closed once it has been
		// read.
		PurchaseDatabase purchases = new PurchaseDatabase(main);
		assertEquals(0, purchases.queryAllPurchasedItems().getCount());
		purchases.close();
		assertEquals(View.VISIBLE, main.findViewById(R.id.options_billing_sublayout).getVisibility());
		assertTrue(main.findViewById(R.id.options_billing_sublayout_yellow_left_monthly).isShown());
		assertTrue(main.findViewById(R.id.options_billing_sublayout_yellow_right_annual).isShown());
		assertEquals("Basic", text(main, R.id.options_account_info_tv_myacc_curr));
		assertEquals(spaceCalls, calls("get_space_m")); // no paid purchase, so no new account figures
		// The premium-frames flag that the photo editor reads stays unset.
		assertFalse(main.getSharedPreferences(main.getString(R.string.premium_frames_settings), 0)
				.getBoolean(main.getString(R.string.premium_frames_bought_key), false));
	}

	@Test
	public void joinUsOpensTheFacebookPageInTheBrowserOrInTheFacebookApp() throws Exception {
		ShariumMainActivity main = settings();
		// Drops intents started earlier, such as during sign-in, so the next one read is the
		// click's.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.options_fburl).performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://www.facebook.com/examplepage", page.getDataString());

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(main.getPackageManager()).installPackage(facebook);
		main.findViewById(R.id.options_fburl).performClick();
		assertEquals("fb://page/000000000000000", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void logoutClearsTheAppsFilesAndPrefsClosesTheAppAndTheNextStartSignsInAgain() throws Exception {
		ShariumMainActivity main = settings();
		// The session token is kept so it can be compared with the one issued after signing in
		// again.
		String token = main.getSharedPreferences("pref", 0).getString("token", null);
		File avatar = new File(Storage.FACEBOOK_USER_AVATAR_PATH, "avatar");
		// Waits until the avatar is cached, so that its deletion by logout is a real check.
		waitFor(avatar::exists);
		int logins = calls("login_m");

		main.findViewById(R.id.logout_button).performClick();
		// Logout finishes the activity; the file and preference checks only hold after that point.
		waitFor(main::isFinishing);
		assertFalse(avatar.exists());
		assertFalse(Storage.CONTENT_FULL.exists());
		assertFalse(Storage.LISTS_PARENT_DIR.exists());
		assertTrue(main.getSharedPreferences("pref", 0).getAll().isEmpty());
		assertTrue(main.getSharedPreferences("phedt_settings", 0).getAll().isEmpty());

		// A fresh StartActivity with cleared preferences has to log in again, and then starts the
		// main screen.
		Intent next = started(Robolectric.buildActivity(StartActivity.class).setup().get());
		assertEquals(ShariumMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(logins + 1, calls("login_m"));
		// The new sign-in carries a token different from the one before logout.
		assertNotEquals(token, next.getStringExtra("token"));
	}

	@Test
	public void whenTheServerRefusesTheAccountFiguresTheFacebookNameAndAvatarStillShow() throws Exception {
		ShariumMainActivity main = mainScreen("alice-fb-token").get();
		// The store is locked while it is changed. A new login for user 5123 leaves this phone's
		// token stale, so the account-figures request is refused.
		synchronized (server.store) { // she signed in on another phone: this one's token is no longer the server's
			server.store.login(server.store.users.get("5123"));
		}
		tap(main, SETTINGS_TAB);
		waitFor(() -> "Alice Walker".equals(text(main, R.id.logout_text)));
		assertEquals(50, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.logout_image_view)).getDrawable()).getBitmap().getWidth());
		// With the figures refused, the account type stays empty while the name and avatar still
		// show.
		assertEquals("", text(main, R.id.options_account_info_tv_myacc_curr));
		// the screen's second fetch ends here, not in the next test
		waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
	}
}

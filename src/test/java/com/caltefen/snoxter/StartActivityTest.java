package com.caltefen.snoxter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import com.caltefen.snoxter.content.ShariumContentViewer;
import com.caltefen.snoxter.content.gallery.FullscreenGallery;
import com.caltefen.snoxter.feed.FeedViewFragment;
import com.caltefen.snoxter.options.OptionsFragment;
import com.caltefen.snoxter.service.SnoxterService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("facebook.access_token", "alice-fb-token");
	}

	@After
	public void signOut() {
		System.clearProperty("facebook.access_token");
	}

	/** Runs the main looper, and for real the background threads, until the next activity starts. */
	private static Intent nextStarted(android.app.Activity a) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			idle();
			next = shadowOf(a).getNextStartedActivity();
		}
		return next;
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(100);
	}

	/** The main screen as StartActivity starts it, with SnoxterService bindable as on a phone. */
	private static ShariumMainActivity mainScreen() throws InterruptedException {
		return mainScreen(nextStarted(Robolectric.buildActivity(StartActivity.class).setup().get()));
	}

	private static ShariumMainActivity mainScreen(Intent next) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SnoxterService.class),
				Robolectric.setupService(SnoxterService.class).onBind(null));
		ShariumMainActivity main = Robolectric.buildActivity(ShariumMainActivity.class, next).setup().get();
		idle();
		return main;
	}

	private static Fragment shown(ShariumMainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private static void tap(ShariumMainActivity main, int tab) throws InterruptedException {
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).performClick();
		idle();
	}

	@Test
	public void signInOpensTheFeedTabWithTheTokenStored() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = nextStarted(start);
		assertEquals(ShariumMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
		SharedPreferences pref = start.getSharedPreferences("pref", 0);
		String token = pref.getString("token", "");
		assertTrue(token, token.matches("\\w+\\.5123\\.s1"));
		assertEquals(token, next.getStringExtra("token"));
		assertEquals("alice-fb-token", pref.getString("fbtoken", null));
		assertEquals("Alice Walker", pref.getString("whoiam", null));
		assertEquals("100001", pref.getString("facebook fb uid", null));

		ShariumMainActivity main = mainScreen(next);
		assertEquals("Feed", ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());
		assertTrue(shown(main) instanceof FeedViewFragment);
		// the service's managers call the token's server with it
		boolean called = false;
		for (int i = 0; i < 50 && !called; i++) {
			idle();
			synchronized (server.log) {
				for (String line : server.log) {
					called |= line.startsWith("s1.snoxter.com ") && line.contains("token=" + token);
				}
			}
		}
		assertTrue(server.log.toString(), called);
	}

	@Test
	public void aCancelledSignInAsksToRetryAndRetrySignsIn() throws Exception {
		System.clearProperty("facebook.access_token");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		idle();
		DialogFragment retry = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("FB_CANCEL_DLG");
		AlertDialog dlg = (AlertDialog) retry.getDialog();
		assertTrue(dlg.isShowing());

		System.setProperty("facebook.access_token", "alice-fb-token");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = nextStarted(start);
		assertEquals(ShariumMainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aUserTheServerDoesNotKnowIsAskedToRetry() throws Exception {
		System.setProperty("facebook.access_token", "stranger-token");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		DialogFragment retry = null;
		for (int i = 0; i < 50 && retry == null; i++) {
			idle();
			retry = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("FB_CANCEL_DLG");
		}
		assertTrue(retry.getDialog().isShowing());
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void theFragmentTabsPutTheirFragmentsInTheContent() throws Exception {
		ShariumMainActivity main = mainScreen();
		tap(main, 2);
		assertTrue(shown(main) instanceof ShariumContentViewer);
		tap(main, 4);
		assertTrue(shown(main) instanceof OptionsFragment);
		tap(main, 3);
		assertTrue(shown(main) instanceof FeedViewFragment);
	}

	@Test
	public void thePhotoTabAsksForTheSourceAndCancelGoesBack() throws Exception {
		ShariumMainActivity main = mainScreen();
		tap(main, 0);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals("Select photo source: ", shadowOf(dlg).getTitle().toString());
		dlg.cancel();
		idle();
		assertEquals("Feed", ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void theVideoTabStartsTheVideoCapture() throws Exception {
		ShariumMainActivity main = mainScreen();
		tap(main, 1);
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull(capture);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
		assertEquals(ShariumMainActivity.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE, capture.requestCode);
	}

	@Test
	public void theGallerysKillResultSignsInAgain() throws Exception {
		ShariumMainActivity main = mainScreen();
		Intent gallery = new Intent(main, FullscreenGallery.class);
		main.startActivityForResult(gallery, 111);
		shadowOf(main).receiveResult(gallery, FullscreenGallery.REQUEST_KILL, null);
		shadowOf(main).getNextStartedActivity(); // the gallery
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}

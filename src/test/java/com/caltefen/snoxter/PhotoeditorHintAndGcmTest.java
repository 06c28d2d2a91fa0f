package com.caltefen.snoxter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.caltefen.snoxter.feed.TrendingFeedFragment;
import com.caltefen.snoxter.service.SnoxterService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoeditorHintAndGcmTest {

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

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(50);
	}

	/** The app as the launcher starts it: StartActivity signs in, then the main screen opens on the Feed tab. */
	private static ActivityController<ShariumMainActivity> start() throws InterruptedException {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 70 && next == null; i++) {
			idle();
			next = shadowOf(start).getNextStartedActivity();
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SnoxterService.class),
				Robolectric.setupService(SnoxterService.class).onBind(null));
		ActivityController<ShariumMainActivity> main = Robolectric.buildActivity(ShariumMainActivity.class, next).setup();
		idle();
		return main;
	}

	private static boolean gcmReceiverRegistered() {
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction("com.caltefen.snoxter")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void thePhotoEditorHintShowsOnceOnTheTrendingFeed() throws Exception {
		ActivityController<ShariumMainActivity> first = start();
		PopupWindow hint = null;
		for (int i = 0; i < 70 && hint == null; i++) {
			idle();
			hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		}
		assertNotNull(hint);
		assertTrue(first.get().getSupportFragmentManager().findFragmentById(R.id.feedcontent) instanceof TrendingFeedFragment);
		assertTrue(hint.isShowing());
		assertTrue(((ImageView) hint.getContentView()).getBackground() instanceof BitmapDrawable);
		assertTrue(first.get().getSharedPreferences("pref", 0).getBoolean(TrendingFeedFragment.HINT_KEY, false));
		hint.dismiss();
		first.pause().stop().destroy();

		ActivityController<ShariumMainActivity> again = start();
		for (int i = 0; i < 10; i++) {
			idle();
		}
		assertTrue(again.get().getSupportFragmentManager().findFragmentById(R.id.feedcontent) instanceof TrendingFeedFragment);
		assertSame(hint, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void withNoGcmServiceTheStartRegistersNothingAndTheMainScreenOpensAndClosesCleanly() throws Exception {
		ActivityController<ShariumMainActivity> controller = start();
		ShariumMainActivity main = controller.get();
		assertEquals("Feed", ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());
		assertEquals("", GCMRegistrar.getRegistrationId(main));
		assertTrue(gcmReceiverRegistered()); // the GCM messages' receiver listens while the screen is open

		controller.pause().stop().destroy();
		assertFalse(gcmReceiverRegistered());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(main));
		assertFalse(server.log.toString(), server.log.toString().contains("gcm-demo"));
	}
}

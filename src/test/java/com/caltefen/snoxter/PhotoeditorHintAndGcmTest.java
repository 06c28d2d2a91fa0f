/*
 * Checks two things the signed-in main screen does when it opens. First, the trending feed shows
 * its photo-editor hint in a popup once and marks it in the "pref" preferences, so a second start
 * shows none. Second, the GCM receiver is registered only while the screen is open, the device
 * gets no registration id, and the server's GCM page is never called. Both tests open the screen
 * through Phone.mainScreen and rely on its cleanup between tests.
 */
package com.caltefen.snoxter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.caltefen.snoxter.feed.TrendingFeedFragment;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PhotoeditorHintAndGcmTest extends Phone {

	/**
	 * Looks through every receiver the application registered for a filter whose action is the
	 * app's package name.
	 */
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
		ActivityController<ShariumMainActivity> first = mainScreen("alice-fb-token");
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(hint);
		assertTrue(first.get().getSupportFragmentManager().findFragmentById(R.id.feedcontent) instanceof TrendingFeedFragment);
		assertTrue(hint.isShowing());
		assertTrue(((ImageView) hint.getContentView()).getBackground() instanceof BitmapDrawable);
		assertTrue(first.get().getSharedPreferences("pref", 0).getBoolean(TrendingFeedFragment.HINT_KEY, false));
		hint.dismiss();
		// Fully closed, so the second screen starts afresh and only the shared preferences carry
		// over.
		first.pause().stop().destroy();

		ActivityController<ShariumMainActivity> again = mainScreen("alice-fb-token");
		// A popup that must not appear cannot be waited for, so ten idle rounds, about half a
		// second, give the feed its chance to show one.
		for (int i = 0; i < 10; i++) {
			idle();
		}
		assertTrue(again.get().getSupportFragmentManager().findFragmentById(R.id.feedcontent) instanceof TrendingFeedFragment);
		// The same popup object is still the latest, so no new hint was made.
		assertSame(hint, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void withNoGcmServiceTheStartRegistersNothingAndTheMainScreenOpensAndClosesCleanly() throws Exception {
		ActivityController<ShariumMainActivity> controller = mainScreen("alice-fb-token");
		ShariumMainActivity main = controller.get();
		assertEquals("Feed", ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());
		assertEquals("", GCMRegistrar.getRegistrationId(main));
		assertTrue(gcmReceiverRegistered()); // the GCM messages' receiver listens while the screen is open
		// the texts of its branches for a registered device and for a missing constant
		assertFalse(main.getString(R.string.already_registered).isEmpty());
		assertTrue(main.getString(R.string.error_config, "SENDER_ID").contains("SENDER_ID"));

		// Pause, stop and destroy must unregister the receiver and unbind the service. The
		// activity itself is the ServiceConnection that was unbound.
		controller.pause().stop().destroy();
		assertFalse(gcmReceiverRegistered());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(main));
		// The whole log is the failure message, so a failure shows every request the app made.
		assertFalse(server.log.toString(), server.log.toString().contains("gcm-demo"));
	}
}

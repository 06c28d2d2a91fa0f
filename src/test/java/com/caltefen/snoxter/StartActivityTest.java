/*
 * Drives sign-in and the main screen against the class's StubServer. StartActivity exchanges the
 * Facebook token for the app's own token, stores it in "pref" and starts ShariumMainActivity with
 * it; a missing or unknown token leaves a retry dialog instead. The tab tests check which fragment
 * fills the content area or which Intent a tab starts. The card tests check that the main screen
 * stops itself when storage goes away, but only while the screen is alive. The last test follows
 * the gallery's kill result back to sign-in.
 */
package com.caltefen.snoxter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import com.caltefen.snoxter.content.ShariumContentViewer;
import com.caltefen.snoxter.content.gallery.FullscreenGallery;
import com.caltefen.snoxter.feed.FeedViewFragment;
import com.caltefen.snoxter.options.OptionsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends Phone {

	@Before
	public void host() {
		// Set before every test, because tests that build StartActivity directly or call
		// mainScreen(Intent) skip mainScreen(String), which would otherwise set them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("facebook.access_token", "alice-fb-token");
	}

	private static Fragment shown(ShariumMainActivity main) {
		// The fragment that the fragment tabs put into the content area.
		return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	@Test
	public void signInOpensTheFeedTabWithTheTokenStored() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = started(start);
		assertEquals(ShariumMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
		SharedPreferences pref = start.getSharedPreferences("pref", 0);
		String token = pref.getString("token", "");
		// The token is its own failure message, so a bad form shows what came back.
		assertTrue(token, token.matches("\\w+\\.5123\\.s1"));
		// The main screen gets in its Intent the same token that was stored.
		assertEquals(token, next.getStringExtra("token"));
		assertEquals("alice-fb-token", pref.getString("fbtoken", null));
		assertEquals("Alice Walker", pref.getString("whoiam", null));
		assertEquals("100001", pref.getString("facebook fb uid", null));

		ShariumMainActivity main = mainScreen(next).get();
		assertEquals("Feed", ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());
		assertTrue(shown(main) instanceof FeedViewFragment);
		// the service's managers call the token's server with it
		waitFor(() -> {
			synchronized (server.log) {
				return server.log.stream().anyMatch(line -> line.startsWith("s1.snoxter.com ") && line.contains("token=" + token));
			}
		});
	}

	@Test
	public void aCancelledSignInAsksToRetryAndRetrySignsIn() throws Exception {
		// With no token the sign-in counts as cancelled, which shows the dialog tagged
		// FB_CANCEL_DLG.
		System.clearProperty("facebook.access_token");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// One idle round lets the dialog fragment be added before it is looked up.
		idle();
		DialogFragment retry = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("FB_CANCEL_DLG");
		AlertDialog dlg = (AlertDialog) retry.getDialog();
		assertTrue(dlg.isShowing());

		// Set before the tap, since Retry signs in afresh and reads the token again.
		System.setProperty("facebook.access_token", "alice-fb-token");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = started(start);
		assertEquals(ShariumMainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aUserTheServerDoesNotKnowIsAskedToRetry() throws Exception {
		System.setProperty("facebook.access_token", "stranger-token");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitFor(() -> start.getSupportFragmentManager().findFragmentByTag("FB_CANCEL_DLG") != null);
		DialogFragment retry = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("FB_CANCEL_DLG");
		assertTrue(retry.getDialog().isShowing());
		// Nothing was started, so the user stays on StartActivity.
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void theFragmentTabsPutTheirFragmentsInTheContent() throws Exception {
		ShariumMainActivity main = mainScreen("alice-fb-token").get();
		tap(main, 2);
		assertTrue(shown(main) instanceof ShariumContentViewer);
		tap(main, 4);
		assertTrue(shown(main) instanceof OptionsFragment);
		tap(main, 3);
		// Going back to Feed shows a tab can replace a fragment another tab put there.
		assertTrue(shown(main) instanceof FeedViewFragment);
	}

	@Test
	public void thePhotoTabAsksForTheSourceAndCancelGoesBack() throws Exception {
		ShariumMainActivity main = mainScreen("alice-fb-token").get();
		tap(main, 0);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals("Select photo source: ", shadowOf(dlg).getTitle().toString());
		// Cancelling instead of choosing a source must return to Feed, the tab that was showing
		// before.
		dlg.cancel();
		idle();
		assertEquals("Feed", ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void theVideoTabStartsTheVideoCapture() throws Exception {
		ShariumMainActivity main = mainScreen("alice-fb-token").get();
		tap(main, 1);
		// The capture is started for a result, so it is read from the for-result record rather
		// than through started.
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull(capture);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
		assertEquals(ShariumMainActivity.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE, capture.requestCode);
	}

	@Test
	public void theOpenMainScreenStopsOnceTheCardGoesAway() throws Exception {
		ShariumMainActivity main = mainScreen("alice-fb-token").get();
		// Unmounted after the screen is up, so it is the repeating card check that must notice,
		// not a check at start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Each idle advances the looper 50 ms, so a 5 s check comes after about 100 rounds, well
		// inside waitFor's 15 s.
		waitFor(() -> main.isFinishing());
		assertEquals("SD Card is unavailable. Snoxter will be stopped", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aClosedMainScreenNoLongerChecksTheCard() throws Exception {
		// Destroyed before the card goes, so a check still running would find the card gone and
		// finish the activity.
		ShariumMainActivity main = mainScreen("alice-fb-token").destroy().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// the check ran every 5 s
		for (long end = System.currentTimeMillis() + 5500; System.currentTimeMillis() < end;) {
			idle();
		}
		assertFalse(main.isFinishing());
	}

	@Test
	public void theGallerysKillResultSignsInAgain() throws Exception {
		ShariumMainActivity main = mainScreen("alice-fb-token").get();
		Intent gallery = new Intent(main, FullscreenGallery.class);
		main.startActivityForResult(gallery, 111);
		// REQUEST_KILL is delivered as the gallery's result code, not as a request code.
		shadowOf(main).receiveResult(gallery, FullscreenGallery.REQUEST_KILL, null);
		// Discards the gallery's own start, recorded when startActivityForResult was called.
		shadowOf(main).getNextStartedActivity(); // the gallery
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}

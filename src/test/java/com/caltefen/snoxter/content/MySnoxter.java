package com.caltefen.snoxter.content;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.StartActivity;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.service.SnoxterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The host's part for the My Snoxter tests: the phone's storage, the user's Facebook sign-in, the app
 * started by StartActivity as on a phone, taps on its tabs and pulls on its lists.
 */
public class MySnoxter {

	private static ActivityController<ShariumMainActivity> s_main;

	/** Signs the seed user Alice in and gives the main screen that StartActivity starts. */
	public static ShariumMainActivity signIn() throws InterruptedException {
		return mainScreen().get();
	}

	/** The same, with the main screen's controller, for a test that moves it through its life. */
	public static ActivityController<ShariumMainActivity> mainScreen() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a phone on which the app has saved nothing yet: no lists, no cached pictures or songs
		delete(Storage.LISTS_PARENT_DIR);
		delete(Storage.CONTENT_THUMBS);
		System.setProperty("facebook.access_token", "alice-fb-token");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			idle();
			next = shadowOf(start).getNextStartedActivity();
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SnoxterService.class),
				Robolectric.setupService(SnoxterService.class).onBind(null));
		s_main = Robolectric.buildActivity(ShariumMainActivity.class, next).setup();
		idle();
		return s_main;
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	/** The user leaves the app: the main screen is paused, stopped and destroyed (the next sign-in starts afresh). */
	public static void leave() throws InterruptedException {
		if (s_main != null) {
			// first back to the Images sub-tab: My Snoxter keeps the last one for the next sign-in
			TabHost tabs = (TabHost) s_main.get().findViewById(R.id.ContentTabhost);
			if (tabs != null) {
				tabs.getTabWidget().getChildTabViewAt(0).performClick();
				idle();
			}
			s_main.pause().stop().destroy();
			idle();
			s_main = null;
		}
	}

	/** Taps My Snoxter and then its sub-tab (Images, Music, Video, Other, FileMan); gives the sub-tab's page. */
	public static Fragment open(ShariumMainActivity main, String tab) throws InterruptedException {
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
		idle();
		TabHost tabs = (TabHost) main.findViewById(R.id.ContentTabhost);
		int index = Arrays.asList("Images", "Music", "Video", "Other", "FileMan").indexOf(tab);
		String page = Arrays.asList("ImageGallery", "ShariumPlayer", "VideoGallery", "OtherDocs", "FileUploadChooser").get(index);
		tabs.getTabWidget().getChildTabViewAt(index).performClick();
		until("the " + tab + " page", () -> {
			Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.shariumcontent);
			return shown != null && shown.getClass().getSimpleName().equals(page) && shown.getActivity() == main
					&& shown.getView() != null && shown.getView().getWindowToken() != null;
		});
		return main.getSupportFragmentManager().findFragmentById(R.id.shariumcontent);
	}

	/** The folder bar a page shows: the last FolderController its container holds, on top of any earlier one. */
	public static View folderBar(Fragment page, int container) {
		ViewGroup bar = (ViewGroup) page.getView().findViewById(container);
		return bar.getChildAt(bar.getChildCount() - 1);
	}

	/** A JPEG of that size, as a camera would give. */
	public static byte[] jpeg(int w, int h) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Runs the main looper, and for real the background threads, for a moment. */
	public static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(50);
	}

	/** Idles until the condition holds, at most 10 s. */
	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			idle();
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** A finger's pull down a pull-to-refresh list. */
	public static void pull(View list) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 600; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
		idle();
	}
}

/*
 * The start command (Maven profile "start"): the host a phone would be. It starts the stand-in server,
 * mounts the storage, gives the seed user's Facebook access token, starts StartActivity under
 * Robolectric, lets it reach the main screen, prints the texts on screen and draws the screen into
 * target/screen.png where native graphics runs (the profile native-graphics asks for it on x86_64, the
 * only Linux kind nativeruntime has a library for; elsewhere no picture is drawn). No test: the profile
 * runs only this.
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.StartActivity;
import com.caltefen.snoxter.service.SnoxterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			System.setProperty("facebook.access_token", server.store.users.values().iterator().next().fbToken);
			// what Android does at the start of an app that targets SDK 12 or below
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= 12) {
				AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			Intent next = null;
			for (int i = 0; i < 100 && next == null; i++) {
				idle(100);
				next = shadowOf(start).getNextStartedActivity();
			}
			if (next == null) {
				throw new IllegalStateException("the sign-in did not reach the main screen");
			}
			// the phone would start SnoxterService for the main screen's bind
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SnoxterService.class),
					Robolectric.setupService(SnoxterService.class).onBind(null));
			Activity main = Robolectric.buildActivity(ShariumMainActivity.class, next).setup().get();
			// the service connects, the feed loads
			for (int i = 0; i < 30; i++) {
				idle(100);
			}

			View screen = main.getWindow().getDecorView();
			System.out.println("Texts on screen:");
			printTexts(screen);
			if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
				System.out.println("No picture drawn: native graphics has no library for " + System.getProperty("os.arch"));
				return;
			}
			Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bmp));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen drawn into target/screen.png");
		} finally {
			server.stop();
		}
	}

	/** Lets the main looper run for ms of its clock, and background threads as long for real. */
	private static void idle(long ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(ms);
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

package com.caltefen.snoxter.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.renderer.PhotoGLSurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File m_saveDir;

	/** The editor as the uploader starts it, on a 400x300 JPEG */
	private PhotoEditorActivity open(boolean uploader) throws Exception {
		File jpeg = tmp.newFile("photo.jpg");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		m_saveDir = new File(tmp.getRoot(), "photoeditor");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class);
		intent.putExtra(PhotoEditorActivity.KEY_SOURCE, jpeg.getPath());
		intent.putExtra(PhotoEditorActivity.KEY_SAVE_PATH, m_saveDir.getPath());
		intent.putExtra(PhotoEditorActivity.KEY_HASH, "abc123");
		intent.putExtra(PhotoEditorActivity.KEY_UID, "1234");
		intent.putExtra(PhotoEditorActivity.KEY_TOKEN, "sess.1234.s1");
		intent.putExtra(PhotoEditorActivity.KEY_TIME, "1700000000");
		intent.putExtra(PhotoEditorActivity.KEY_IS_UPLOADER, uploader);
		PhotoEditorActivity activity = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, at most ~10 s */
	private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	@Test
	public void opensOnTheJpegAndBuildsThePresetStrip() throws Exception {
		PhotoEditorActivity activity = open(true);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.phedt_toolbars_container) instanceof MaintToolbarFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.phedt_title_container) instanceof TitleFragment);
		assertTrue(((ViewGroup) activity.findViewById(R.id.phedt_surface_container)).getChildAt(0) instanceof PhotoGLSurfaceView);

		PopupWindow strip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ViewGroup thumbnails = (ViewGroup) strip.getContentView().findViewById(R.id.phedt_content_view_lo);
		waitFor(() -> thumbnails.getChildCount() == 19);
	}
}

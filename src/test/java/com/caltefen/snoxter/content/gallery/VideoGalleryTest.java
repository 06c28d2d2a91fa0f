/*
 * Runs the same gallery flows on the Video tab, reusing the image gallery helpers for the grid,
 * the spinner and the thumbnail cache, plus the full-screen viewer helpers. Videos appear in the
 * grid by their thumbnails, while a video's playback address or its copy on the card is what the
 * video manager and the viewer hand on. One test caches a mixed album and then, with no network,
 * follows a grid tap into the viewer to the play request, checking that it names the file on the
 * card.
 */
package com.caltefen.snoxter.content.gallery;

import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.albums;
import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.cached;
import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.count;
import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.grid;
import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.keptThroughAFailedRefresh;
import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.names;
import static com.caltefen.snoxter.content.gallery.FullscreenGalleryTest.page;
import static com.caltefen.snoxter.content.gallery.FullscreenGalleryTest.pager;
import static com.caltefen.snoxter.content.gallery.FullscreenGalleryTest.read;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.Spinner;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.content.MySnoxter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest extends MySnoxter {

	@Test
	public void latestFirstThenTheAlbumsEachShowsItsVideosAndAPullShowsANewOne() throws Exception {
		server.store.addItem(alice, "clipA", "Clips", "a.m4v", "video", new byte[300]);
		server.store.addItem(alice, "clipB", "Clips", "b.m4v", "video", new byte[200]);
		server.store.addItem(alice, "partyA", "Party", "c.m4v", "video", new byte[100]);
		ShariumMainActivity main = signIn();
		Fragment gallery = open(main, "Video");
		GridView grid = grid(gallery);
		// Latest lists every video newest first, so partyA, added last, is item 0.
		waitFor("Latest shows the three videos", () -> count(grid) == 3);
		Spinner albums = albums(gallery);
		assertEquals(Arrays.asList("Latest", "Clips (2) ", "Party (1) "), names(albums));
		assertEquals("http://s1.mediavault.example/users/123/5123/THUMBS/partyA.jpg", grid.getAdapter().getItem(0));
		waitFor("their thumbnails are loaded", () -> cached("partyA") && cached("clipB") && cached("clipA"));

		albums.setSelection(1);
		waitFor("Clips shows its two videos", () -> count(grid) == 2);
		assertEquals("http://s1.mediavault.example/users/123/5123/THUMBS/clipB.jpg", grid.getAdapter().getItem(0));
		// The playback address carries alice's session in the query, and its path differs from the
		// thumbnail's.
		String clipB = "http://s1.mediavault.example/users/123/5123/WEB_VIDEO/clipB.m4v?PHPSESSID=" + alice.session;
		assertEquals(clipB, main.getService().getVideoManager().getVideoPath(0, "Clips"));
		// With Clips selected, the overload without a folder name must give the same video as
		// asking for Clips by name; in Latest, index 0 would be partyA instead.
		assertEquals(clipB, main.getService().getVideoManager().getVideoPath(0));

		albums.setSelection(0);
		waitFor("Latest again", () -> count(grid) == 3);
		server.store.addItem(alice, "clipC", "Clips", "d.m4v", "video", new byte[50]);
		pull(gallery.getView().findViewById(R.id.imageGallery));
		// Only the pull can bring clipC in, and as the newest it must be item 0 of 4.
		waitFor("the new video shows first", () -> count(grid) == 4
				&& grid.getAdapter().getItem(0).toString().endsWith("/clipC.jpg"));
	}

	@Test
	public void yesCachesAVideoAlbumOnTheCardAndOfflineItsVideoPlaysFromThere() throws Exception {
		// Camp holds a picture and a video, but the Video tab counts only the video, hence "Camp
		// (1) ".
		server.store.addItem(alice, "campA", "Camp", "a.jpg", "image", jpeg(64, 48));
		server.store.addItem(alice, "campV", "Camp", "v.m4v", "video", new byte[300]);
		ShariumMainActivity main = signIn();
		Fragment gallery = open(main, "Video");
		GridView grid = grid(gallery);
		waitFor("Latest", () -> count(grid) > 0);
		Spinner albums = albums(gallery);
		albums.setSelection(names(albums).indexOf("Camp (1) "));
		waitFor("Camp shows its video's thumbnail", () -> count(grid) == 1 && cached("campV"));
		folderBar(gallery, R.id.folder_controller_fragment).findViewById(R.id.images_gallery_cach_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File video = new File(Storage.CONTENT_VIDEO, "campV.m4v");
		// Caching copies the whole 300-byte video to the card and writes its large frame under the
		// "_f" name.
		waitFor("the video and its big frame are on the card", () -> video.length() == 300 && cached("campV_f"));
		// Caching from the Video tab must still save the album's picture list as well as its video
		// list.
		waitFor("the album's picture and video lists keep their items", () -> read(new File(Storage.LISTS_IMAGES_DIR, "Camp.list")).contains("campA")
				&& read(new File(Storage.LISTS_VIDEOS_DIR, "Camp.list")).contains("campV"));

		// offline, the video plays from the card
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The tap needs a row view from the adapter, because the test grid has no laid-out
		// children to click.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// Robolectric only records the started intent, so the viewer is built from the intent the
		// main screen asked to start for a result.
		FullscreenGallery viewer = Robolectric.buildActivity(FullscreenGallery.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		waitFor("the viewer shows the video", () -> viewer.getCurrentItem() != null);
		page(pager(viewer)).findViewById(R.id.fullscreen_play_video).performClick();
		// With no network, playback must point at the card copy's absolute path and not at the
		// server address.
		assertEquals(video.getAbsolutePath(), shadowOf(viewer).getNextStartedActivityForResult().intent.getStringExtra("path"));
	}

	@Test
	public void aRefreshTheServerFailsKeepsTheAlbumForOffline() throws Exception {
		server.store.addItem(alice, "hillV", "Hill", "a.m4v", "video", new byte[100]);
		server.store.addItem(alice, "reelA", "Reel", "b.m4v", "video", new byte[100]);
		server.store.addItem(alice, "reelB", "Reel", "c.m4v", "video", new byte[100]);
		// Reel has 2 videos and Hill 1, so the helper's Latest check sees 3 > 2.
		keptThroughAFailedRefresh(open(signIn(), "Video"), "Reel", 2);
	}
}

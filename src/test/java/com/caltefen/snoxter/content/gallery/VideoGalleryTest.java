package com.caltefen.snoxter.content.gallery;

import static com.caltefen.snoxter.content.MySnoxter.open;
import static com.caltefen.snoxter.content.MySnoxter.pull;
import static com.caltefen.snoxter.content.MySnoxter.signIn;
import static com.caltefen.snoxter.content.MySnoxter.until;
import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.albums;
import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.cached;
import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.count;
import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.grid;
import static com.caltefen.snoxter.content.gallery.ImageGalleryTest.names;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.Spinner;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.content.MySnoxter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@After
	public void leaveTheApp() throws InterruptedException {
		MySnoxter.leave();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void latestFirstThenTheAlbumsEachShowsItsVideosAndAPullShowsANewOne() throws Exception {
		Store.User alice = server.store.users.get("5123");
		server.store.addItem(alice, "clipA", "Clips", "a.m4v", "video", new byte[300]);
		server.store.addItem(alice, "clipB", "Clips", "b.m4v", "video", new byte[200]);
		server.store.addItem(alice, "partyA", "Party", "c.m4v", "video", new byte[100]);
		Fragment gallery = open(signIn(), "Video");
		GridView grid = grid(gallery);
		until("Latest shows the three videos", () -> count(grid) == 3);
		Spinner albums = albums(gallery);
		assertEquals(Arrays.asList("Latest", "Clips (2) ", "Party (1) "), names(albums));
		assertEquals("http://s1.mediavault.example/users/123/5123/THUMBS/partyA.jpg", grid.getAdapter().getItem(0));
		until("their thumbnails are loaded", () -> cached("partyA") && cached("clipB") && cached("clipA"));

		albums.setSelection(1);
		until("Clips shows its two videos", () -> count(grid) == 2);
		assertEquals("http://s1.mediavault.example/users/123/5123/THUMBS/clipB.jpg", grid.getAdapter().getItem(0));

		albums.setSelection(0);
		until("Latest again", () -> count(grid) == 3);
		server.store.addItem(alice, "clipC", "Clips", "d.m4v", "video", new byte[50]);
		pull(gallery.getView().findViewById(R.id.imageGallery));
		until("the new video shows first", () -> count(grid) == 4
				&& grid.getAdapter().getItem(0).toString().endsWith("/clipC.jpg"));
	}
}

package com.caltefen.snoxter.content.gallery;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest extends MySnoxter {

	@Test
	public void latestFirstThenTheAlbumsEachShowsItsVideosAndAPullShowsANewOne() throws Exception {
		server.store.addItem(alice, "clipA", "Clips", "a.m4v", "video", new byte[300]);
		server.store.addItem(alice, "clipB", "Clips", "b.m4v", "video", new byte[200]);
		server.store.addItem(alice, "partyA", "Party", "c.m4v", "video", new byte[100]);
		Fragment gallery = open(signIn(), "Video");
		GridView grid = grid(gallery);
		waitFor("Latest shows the three videos", () -> count(grid) == 3);
		Spinner albums = albums(gallery);
		assertEquals(Arrays.asList("Latest", "Clips (2) ", "Party (1) "), names(albums));
		assertEquals("http://s1.mediavault.example/users/123/5123/THUMBS/partyA.jpg", grid.getAdapter().getItem(0));
		waitFor("their thumbnails are loaded", () -> cached("partyA") && cached("clipB") && cached("clipA"));

		albums.setSelection(1);
		waitFor("Clips shows its two videos", () -> count(grid) == 2);
		assertEquals("http://s1.mediavault.example/users/123/5123/THUMBS/clipB.jpg", grid.getAdapter().getItem(0));

		albums.setSelection(0);
		waitFor("Latest again", () -> count(grid) == 3);
		server.store.addItem(alice, "clipC", "Clips", "d.m4v", "video", new byte[50]);
		pull(gallery.getView().findViewById(R.id.imageGallery));
		waitFor("the new video shows first", () -> count(grid) == 4
				&& grid.getAdapter().getItem(0).toString().endsWith("/clipC.jpg"));
	}
}

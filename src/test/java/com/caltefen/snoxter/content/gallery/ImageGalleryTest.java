/*
 * Drives the image gallery screen end to end under Robolectric against the test server's store,
 * checking the album spinner, the thumbnail grid, pull to refresh, offline caching of an album and
 * the offline fallback after a failed refresh. Each test adds items to the store for alice before
 * signing in, opens the Images tab, then drives the spinner, the grid and the folder bar's cache
 * button, waiting on conditions because loading runs in the background. The static helpers for the
 * grid, the spinner labels, the item count and the thumbnail cache are shared with the video
 * gallery tests, and so is `keptThroughAFailedRefresh`.
 */
package com.caltefen.snoxter.content.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.content.MySnoxter;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.service.ImagesManagerDefault;
import com.caltefen.snoxter.service.VideoManagerDefault;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class ImageGalleryTest extends MySnoxter {

	/**
	 * The gallery view is a pull-to-refresh wrapper, so the grid that holds the adapter is its
	 * refreshable view.
	 */
	static GridView grid(Fragment gallery) {
		return ((PullToRefreshGridView) gallery.getView().findViewById(R.id.imageGallery)).getRefreshableView();
	}

	static int count(GridView grid) {
		// Gives -1 while the grid has no adapter yet, so a wait for a count of 0 or more cannot
		// pass before the first list arrives.
		return grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
	}

	static Spinner albums(Fragment gallery) {
		return (Spinner) folderBar(gallery, R.id.folder_controller_fragment).findViewById(R.id.images_gallery_spinner);
	}

	static List<String> names(Spinner albums) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < albums.getCount(); i++) {
			// Labels read as the album name, its item count in parentheses and a trailing space,
			// such as "Trip (2) ", with "Latest" first.
			names.add(albums.getAdapter().getItem(i).toString());
		}
		return names;
	}

	static boolean cached(String file) {
		// A missing file has length 0, so this holds only once a non-empty thumbnail has been
		// written under that item's name.
		return new File(Storage.CONTENT_THUMBS, file).length() > 0;
	}

	@Test
	public void latestFirstThenTheAlbumsEachShowsItsPicturesAndAPullShowsANewOne() throws Exception {
		server.store.addItem(alice, "tripA", "Trip", "a.jpg", "image", jpeg(64, 48));
		server.store.addItem(alice, "tripB", "Trip", "b.jpg", "image", jpeg(64, 48));
		server.store.addItem(alice, "homeA", "Home", "c.jpg", "image", jpeg(64, 48));
		Fragment gallery = open(signIn(), "Images");
		GridView grid = grid(gallery);
		// Latest lists every picture, newest first: homeA was added last, so it is item 0 in the
		// assertion below.
		waitFor("Latest shows the three pictures", () -> count(grid) == 3);
		Spinner albums = albums(gallery);
		assertEquals(Arrays.asList("Latest", "Trip (2) ", "Home (1) "), names(albums));
		assertEquals("https://s1.snoxter.com/users/123/5123/THUMBS/homeA.jpg", grid.getAdapter().getItem(0));
		waitFor("their thumbnails are loaded", () -> cached("homeA") && cached("tripB") && cached("tripA"));
		// the virtual Latest album cannot be cached
		assertEquals(View.INVISIBLE, folderBar(gallery, R.id.folder_controller_fragment).findViewById(R.id.images_gallery_cach_button).getVisibility());

		// Position 1 is Trip, the first real album after Latest; its newest picture, tripB, comes
		// first.
		albums.setSelection(1);
		waitFor("Trip shows its two pictures", () -> count(grid) == 2);
		assertEquals("https://s1.snoxter.com/users/123/5123/THUMBS/tripB.jpg", grid.getAdapter().getItem(0));
		// The selected view shows a "Pictures: " prefix that the dropdown labels do not have.
		assertEquals("Pictures: Trip (2) ", ((TextView) albums.getSelectedView().findViewById(R.id.gallery_spinner_item)).getText().toString());

		albums.setSelection(0);
		waitFor("Latest again", () -> count(grid) == 3);
		// The item is added only after Latest is back, so only the pull can bring it in, and it
		// must show first with 4 items in all.
		server.store.addItem(alice, "tripC", "Trip", "d.jpg", "image", jpeg(64, 48));
		pull(gallery.getView().findViewById(R.id.imageGallery));
		waitFor("the new picture shows first", () -> count(grid) == 4
				&& grid.getAdapter().getItem(0).toString().endsWith("/tripC.jpg"));
	}

	@Test
	public void yesCachesTheAlbumOfflineAndNoTurnsItBack() throws Exception {
		server.store.addItem(alice, "zooA", "Zoo", "a.jpg", "image", jpeg(64, 48));
		server.store.addItem(alice, "zooB", "Zoo", "b.jpg", "image", jpeg(48, 64));
		Fragment gallery = open(signIn(), "Images");
		GridView grid = grid(gallery);
		waitFor("Latest", () -> count(grid) > 0);
		Spinner albums = albums(gallery);
		// The album is found by its label rather than by a fixed position, so album order does not
		// matter here.
		albums.setSelection(names(albums).indexOf("Zoo (2) "));
		waitFor("Zoo shows its thumbnails", () -> count(grid) == 2 && cached("zooA") && cached("zooB"));
		ImageView cache = (ImageView) folderBar(gallery, R.id.folder_controller_fragment).findViewById(R.id.images_gallery_cach_button);
		assertEquals(View.VISIBLE, cache.getVisibility());
		// Before any answer the icon is the online drawable; Yes must switch it to offline and No
		// back again.
		assertEquals(R.drawable.online, shadowOf(cache.getDrawable()).getCreatedFromResId());

		cache.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cache contents of this folder on the device for offline access?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Yes must reach the server as cache mode 1 and also fetch the full pictures, stored under
		// the "_f" names.
		waitFor("the album is offline on the server", () -> server.store.folder(alice, "Zoo").cacheMode == 1);
		waitFor("the icon says offline", () -> shadowOf(cache.getDrawable()).getCreatedFromResId() == R.drawable.offline);
		waitFor("the full pictures are cached too", () -> cached("zooA_f") && cached("zooB_f"));

		cache.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the album is online again", () -> server.store.folder(alice, "Zoo").cacheMode == 0);
		waitFor("the icon says online", () -> shadowOf(cache.getDrawable()).getCreatedFromResId() == R.drawable.online);
	}

	/**
	 * Shows the album, pulls while the server fails to send album lists, and then, offline, Latest
	 * and the album again: the album still shows its items, from the phone.
	 */
	static void keptThroughAFailedRefresh(Fragment gallery, String album, int items) throws Exception {
		GridView grid = grid(gallery);
		waitFor("Latest", () -> count(grid) > 0);
		Spinner albums = albums(gallery);
		int index = names(albums).indexOf(album + " (" + items + ") ");
		albums.setSelection(index);
		waitFor(album + " shows its items", () -> count(grid) == items);
		PullToRefreshGridView list = (PullToRefreshGridView) gallery.getView().findViewById(R.id.imageGallery);
		whileFailing("mginfo.cgi", failing -> {
			pull(list);
			// The refresh counts as done once the failing server has seen the mginfo.cgi request
			// and the list has stopped refreshing.
			waitFor("the refresh got no list", () -> asked(failing, "mginfo.cgi") && !list.isRefreshing());
		});

		online(false);
		albums.setSelection(0);
		// Latest holds the items of every album, so it must show more than the chosen album alone;
		// with Lake 2 and Hill 1 that is 3 > 2.
		waitFor("Latest from the phone", () -> count(grid) > items);
		albums.setSelection(index);
		waitFor(album + " from the phone", () -> count(grid) == items);
	}

	@Test
	public void aRefreshTheServerFailsKeepsTheAlbumForOfflineAndTheCachingAnswerIsNo() throws Exception {
		server.store.addItem(alice, "hillA", "Hill", "a.jpg", "image", jpeg(64, 48));
		server.store.addItem(alice, "lakeA", "Lake", "b.jpg", "image", jpeg(64, 48));
		server.store.addItem(alice, "lakeB", "Lake", "c.jpg", "image", jpeg(64, 48));
		ShariumMainActivity main = signIn();
		Fragment gallery = open(main, "Images");
		keptThroughAFailedRefresh(gallery, "Lake", 2);
		int lake = names(albums(gallery)).indexOf("Lake (2) ");
		// With mcache.cgi failing, asking to cache the album must report false.
		whileFailing("mcache.cgi", failing -> assertFalse(main.getService().getImagesManager().setCachingMode(lake, 1)));
	}

	@Test
	public void aFolderOfAUserNumberWithLeadingZerosIsItsNumber() {
		// The URL builders are static, so they are checked directly without a signed-in session;
		// the two video thumbnail builders differ only by the ".2" before the extension.
		assertEquals("https://s1.snoxter.com/users/7/1007/THUMBS/h.jpg", ImagesManagerDefault.getImageUrl("s1", "1007", "h", false));
		assertEquals("https://s1.mediavault.example/users/7/1007/THUMBS/h.2.jpg", VideoManagerDefault.getThumbUrl("s1", "1007", "h", false));
		assertEquals("https://s1.mediavault.example/users/7/1007/THUMBS/h.jpg", VideoManagerDefault.getThumUrl("s1", "1007", "h", false));
	}

	@Test
	public void aPullKeepsTheChosenAlbumAndItsCacheButtonWorksAgainOnline() throws Exception {
		for (String album : new String[] {"Park", "Pond"}) {
			server.store.addItem(alice, album + "A", album, "a.jpg", "image", jpeg(64, 48));
		}
		Fragment gallery = open(signIn(), "Images");
		GridView grid = grid(gallery);
		waitFor("Latest", () -> count(grid) > 0);
		Spinner albums = albums(gallery);
		int park = names(albums).indexOf("Park (1) ");
		albums.setSelection(park);
		waitFor("Park", () -> count(grid) == 1);
		PullToRefreshGridView list = (PullToRefreshGridView) gallery.getView().findViewById(R.id.imageGallery);
		pull(list);
		waitFor("the pull is done", () -> !list.isRefreshing());
		// A pull must neither reset the spinner to Latest nor change the chosen album's grid.
		waitFor("Park stays chosen", () -> albums.getSelectedItemPosition() == park && count(grid) == 1);

		View cache = folderBar(gallery, R.id.folder_controller_fragment).findViewById(R.id.images_gallery_cach_button);
		// Going offline and choosing another album must disable the cache button; choosing an
		// album again once online must enable it again.
		online(false);
		albums.setSelection(names(albums).indexOf("Pond (1) "));
		waitFor("offline, no caching", () -> !cache.isEnabled());
		online(true);
		albums.setSelection(park);
		waitFor("online again, caching", () -> cache.isEnabled());
	}
}

/*
 * Checks that constructing MediaScannerNotifier makes a scan request. It registers a recording
 * ContentProvider under the authority "media", creates an empty JPEG file, and builds the
 * notifier. It then waits until the provider has a call and expects "scan_file" with the file's
 * canonical path.
 */
package com.caltefen.snoxter;

import static com.caltefen.snoxter.Phone.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerNotifierTest {

	/** The host's media provider: records the files it is asked to scan. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so the test can read what the provider instance made by Robolectric records. The
		 * copy-on-write list lets the waiting test read while entries are added.
		 */
		static final List<String> scanned = new CopyOnWriteArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Each entry is "method arg", which is the form the assertion compares against.
			scanned.add(method + " " + arg);
			return new Bundle();
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void theConstructorScansTheFile() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "a.jpg");
		f.createNewFile();

		new MediaScannerNotifier(RuntimeEnvironment.getApplication(), f.getPath(), "image/jpeg");
		waitFor(() -> !MediaProvider.scanned.isEmpty());
		assertEquals("scan_file " + f.getCanonicalPath(), MediaProvider.scanned.get(0));
	}
}

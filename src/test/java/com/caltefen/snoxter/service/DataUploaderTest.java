package com.caltefen.snoxter.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caltefen.snoxter.Phone;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.service.DataUploader.DataType;
import com.caltefen.snoxter.service.DataUploader.SharingType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class DataUploaderTest extends Phone {

	@Test
	public void anUploadMadeOfflineWaitsAndGoesUpOnTheCheckersNextPass() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Store.User alice = server.store.users.get("5123");
		DataUploader.initUploader(app, server.store.login(alice));
		DataUploader uploader = DataUploader.getInstance();
		File song = new File(app.getExternalFilesDir(null), "song.mp3");
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			// The cast wraps every 256 values (i = 300 gives 44), so the 3000 bytes repeat a
			// 0..255 ramp and assertArrayEquals catches a shifted, cut or reordered upload.
			data[i] = (byte) i;
		}
		Files.write(song.toPath(), data);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept before going offline so that the same NetworkInfo can be restored later.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);

		assertTrue(uploader.putDatatoQueue(song, DataType.MUSIC, SharingType.SELECTED_FRIENDS, "100002,100003", null, "Autoselect", "songhash", null));
		// Gives a wrongly started upload time to land; the null check only proves that nothing
		// arrived within these 300 ms.
		Thread.sleep(300);
		assertNull(server.store.item("songhash"));

		shadowOf(cm).setActiveNetworkInfo(online);
		waitFor(() -> server.store.item("songhash") != null);
		Store.Item item = server.store.item("songhash");
		// Traced: folder Music, name song.mp3, type music and share 100002,100003 join to the
		// expected string; the folder is Music although "Autoselect" was passed.
		assertEquals("Music/song.mp3/music/100002,100003", item.folder + "/" + item.name + "/" + item.type + "/" + item.share);
		assertArrayEquals(data, item.data);
	}

	@Test
	public void theQueueSavedAtAStopGoesUpAtTheNextStartWithItsEditorStep() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Store.User alice = server.store.users.get("5123");
		DataUploader.initUploader(app, server.store.login(alice));
		// Clears the static instance so that the next getInstance builds a new one.
		DataUploader.m_dataUploader = null;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		File photo = jpeg(new File(app.getExternalFilesDir(null), "edited.jpg"), 32, 32);
		// The edited item must already be in the Store, because the digiproc page answers 404 when
		// the hash in the posted JSON names no item.
		Store.Item edited = server.store.addItem(alice, "editedhash", "Pictures", "edited.jpg", "image", Files.readAllBytes(photo.toPath()));
		Storage.TMP_IMAGE_DIR.mkdirs();
		// Its "hash" field is what digiproc's pattern extracts to find the item that keeps the
		// JSON.
		Files.write(new File(Storage.TMP_IMAGE_DIR, "editedhash.json").toPath(), "{\"hash\": \"editedhash\", \"operations\": []}".getBytes("UTF-8"));
		online(false);
		DataUploader.getInstance().putJsonToQueue("editedhash");
		assertTrue(DataUploader.getInstance().putDatatoQueue(photo, DataType.IMAGES, SharingType.NONE, null, null, "Trip", "photohash", null));
		// Written before the instance is dropped, since the next instance can only find both
		// entries through this saved queue.
		DataUploader.getInstance().saveQueue();

		// the next start, online, under the same token
		DataUploader.m_dataUploader = null;
		shadowOf(cm).setActiveNetworkInfo(online);
		DataUploader.getInstance();
		// edited.operations is set only when the digiproc page receives the JSON, so this waits
		// until both queued entries have gone up.
		waitFor(() -> server.store.item("photohash") != null && edited.operations != null);
	}
}

/*
 * Follows media from capture or pick into the server's store. The Photo tab's camera choice leads
 * through ImageUploadActivity and the gallery choice straight to PhotoEditorActivity; whoever
 * opened the editor receives its result. The picture then heads Latest.list and is uploaded with
 * its sharing mode and, if it was edited, its operations. Further tests cover keeping an edited
 * copy in Pictures and the media store, a camera result that arrives after a process restart, a
 * recorded video shared with one picked friend, and the rating prompt a server reply can ask for.
 * Each test installs Media and drives every activity itself, chaining started and receiveResult.
 */
package com.caltefen.snoxter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.caltefen.snoxter.photoeditor.PhotoEditorActivity;
import com.caltefen.snoxter.service.DataUploader.DataType;
import com.caltefen.snoxter.service.DataUploader.SharingType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class UploadsTest extends Phone {

	/** Edits in the editor the app opened: a turn when asked, the sharing mode from its dialog, "Save on device" unticked unless kept; then DONE. */
	private static Intent edit(Intent editorIntent, boolean turn, int sharingMode, boolean keepOnDevice) throws Exception {
		// Built from the Intent the app started, since the test runs the editor in the app's
		// place.
		PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, editorIntent).setup().get();
		idle();
		if (turn) {
			// Clicked in this order, each followed by an idle round: open the rotation toolbar,
			// turn right once, apply.
			for (int id : new int[] {R.id.phedt_show_rotationtb_btn, R.id.phedt_rotate_img_right_btn, R.id.phedt_apply_btn}) {
				editor.findViewById(id).performClick();
				idle();
			}
		}
		editor.findViewById(R.id.photoeditor_title_fragment_ext_fb_lay_sharmode_iv).performClick();
		idle();
		// The mode list sits in the dialog of the fragment tagged "dialog", which the share-mode
		// icon opened.
		ListView modes = (ListView) ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
				.findViewById(R.id.share_dialog_list_view);
		// performItemClick needs a view, so the adapter's view for that position is made, with
		// position and id both equal to sharingMode.
		modes.performItemClick(modes.getAdapter().getView(sharingMode, null, modes), sharingMode, sharingMode);
		idle();
		// Clicking toggles the box off, so the editor opens with it ticked.
		if (!keepOnDevice) {
			editor.findViewById(R.id.photoeditor_title_fragment_ext_saveondevice_lay_checkbox).performClick();
		}
		editor.findViewById(R.id.phedt_done_btn).performClick();
		// The result is read only once the editor is finishing.
		waitFor(() -> editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		return shadowOf(editor).getResultIntent();
	}

	private static File inPictures(String name) {
		// The public Pictures folder on the card, where a kept edit is expected to land.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
	}

	/** Picks the picture in the gallery from the Photo tab: the editor's Intent the app starts. */
	private static Intent pick(ShariumMainActivity main, Media media, File picture) throws Exception {
		tap(main, 0);
		// main_photo_dialog_btn_file is the gallery choice; the camera tests click
		// main_photo_dialog_btn_camera.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.main_photo_dialog_btn_file).performClick();
		Intent pick = started(main);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the pick with a content Uri from Media, as a gallery would. The app has to
		// resolve it back to the file's path through Media.query.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture)));
		Intent editor = started(main);
		// The editor is handed the file's path, not the Uri.
		assertEquals(picture.getPath(), editor.getStringExtra(PhotoEditorActivity.KEY_SOURCE));
		return editor;
	}

	private static String latestListHead() throws Exception {
		// The first line is the newest entry. Its fields are joined by |#|: hash, sharing mode,
		// file name, then more.
		return Files.readAllLines(new File(Storage.LISTS_IMAGES_DIR, "Latest.list").toPath(), StandardCharsets.UTF_8).get(0);
	}

	@Test
	public void aCameraPictureNotSavedOnTheDeviceGoesThroughTheEditorToLatestAndToTheServerWithItsOperations() throws Exception {
		Media media = Media.install();
		ShariumMainActivity main = mainScreen("bob-fb-token").get();
		new File(Storage.LISTS_IMAGES_DIR, "Latest.list").delete(); // My Snoxter has not listed Latest yet
		tap(main, 0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.main_photo_dialog_btn_camera).performClick();
		// The camera choice starts ImageUploadActivity, which the test builds from that started
		// Intent.
		ImageUploadActivity upload = Robolectric.buildActivity(ImageUploadActivity.class, started(main)).setup().get();
		Intent camera = started(upload);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes to the file behind the EXTRA_OUTPUT Uri, so the JPEG is put there
		// before the result comes back.
		File picture = media.file((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		jpeg(picture, 400, 300);
		// The camera result carries no data; the app reads the picture from the place it asked
		// for.
		shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
		Intent editor = started(upload);
		assertEquals(picture.getPath(), editor.getStringExtra(PhotoEditorActivity.KEY_SOURCE));
		// The hash is later the key of the picture's line in Latest.list and of its item in the
		// store.
		String hash = editor.getStringExtra(PhotoEditorActivity.KEY_HASH);

		// Mode 1, a turn, and the box unticked: the list line must say friends, and no copy may
		// stay in Pictures or in Media.
		shadowOf(upload).receiveResult(editor, Activity.RESULT_OK, edit(editor, true, 1, false));
		assertTrue(upload.isFinishing());
		assertFalse(inPictures(picture.getName()).exists());
		assertFalse(media.lists(inPictures(picture.getName())));
		assertTrue(latestListHead(), latestListHead().startsWith(hash + "|#|friends|#|" + picture.getName() + "|#|"));
		assertEquals("My Snoxter", ShariumMainActivity.m_CurrentTab);

		// The upload runs in the background, and its operations may reach the store after the item
		// does, so both are awaited.
		waitFor(() -> server.store.item(hash) != null && server.store.item(hash).operations != null);
		Store.Item item = server.store.item(hash);
		// All four fields are compared as one string, so a failure shows them together.
		assertEquals("6234 Pictures " + picture.getName() + " friends", item.owner + " " + item.folder + " " + item.name + " " + item.share);
		// The editor's turn travels as an operation named rotation in the item's JSON.
		assertTrue(item.operations, item.operations.contains("\"name\":\"rotation\""));
	}

	@Test
	public void aGalleryPictureGoesThroughTheEditorToLatestAndToTheServer() throws Exception {
		Media media = Media.install();
		ShariumMainActivity main = mainScreen("dan-fb-token").get();
		File beach = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg"), 320, 240);
		new File(Storage.LISTS_IMAGES_DIR, "Latest.list").delete(); // My Snoxter has not listed Latest yet
		Intent editor = pick(main, media, beach);
		String hash = editor.getStringExtra(PhotoEditorActivity.KEY_HASH);

		// Mode 3, no turn, and the box kept ticked: the list line must say friendsplus.
		shadowOf(main).receiveResult(editor, Activity.RESULT_OK, edit(editor, false, 3, true));
		assertTrue(latestListHead(), latestListHead().startsWith(hash + "|#|friendsplus|#|beach.jpg|#|"));
		assertEquals("My Snoxter", ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());

		waitFor(() -> server.store.item(hash) != null);
		Store.Item item = server.store.item(hash);
		assertEquals("8456 Pictures beach.jpg friendsplus", item.owner + " " + item.folder + " " + item.name + " " + item.share);
		// An unedited picture is uploaded with exactly the original file's length and without
		// operations.
		assertTrue(item.data.length == beach.length());
		assertNull(item.operations);
	}

	@Test
	public void anEditedGalleryPictureLandsInPicturesAndTheMediaStoreOnlyWhenSaveOnDeviceIsTicked() throws Exception {
		Media media = Media.install();
		ShariumMainActivity main = mainScreen("dan-fb-token").get();
		File lake = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/lake.jpg"), 320, 240);
		// The first kept edit of lake.jpg is expected under _100, the next one under _101.
		File kept = inPictures("lake_edited_100.jpg");

		Intent editor = pick(main, media, lake);
		String hash = editor.getStringExtra(PhotoEditorActivity.KEY_HASH);
		// Mode 0, turned, and not kept: the picture is uploaded, but no copy is written.
		shadowOf(main).receiveResult(editor, Activity.RESULT_OK, edit(editor, true, 0, false));
		assertTrue(latestListHead(), latestListHead().startsWith(hash + "|#|"));
		// The upload is awaited first, so a copy, had one been kept, would already exist when
		// checked.
		waitFor(() -> server.store.item(hash) != null);
		assertFalse(kept.exists());
		assertFalse(media.lists(kept));

		editor = pick(main, media, lake);
		shadowOf(main).receiveResult(editor, Activity.RESULT_OK, edit(editor, true, 0, true));
		// With the box ticked, the copy is written and a row for it is added to Media.
		assertTrue(kept.exists());
		assertTrue(media.lists(kept));

		// a later edit of the same picture keeps the earlier one
		editor = pick(main, media, lake);
		shadowOf(main).receiveResult(editor, Activity.RESULT_OK, edit(editor, true, 0, true));
		assertTrue(media.lists(inPictures("lake_edited_101.jpg")));
	}

	@Test
	public void aCameraPictureComingBackAfterTheAppRestartedReachesTheEditor() throws Exception {
		Media media = Media.install();
		ShariumMainActivity main = mainScreen("bob-fb-token").get();
		tap(main, 0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.main_photo_dialog_btn_camera).performClick();
		ImageUploadActivity upload = Robolectric.buildActivity(ImageUploadActivity.class, started(main)).setup().get();
		Intent camera = started(upload);
		jpeg(media.file((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 400, 300);
		// the app's process was restarted while the camera ran: the picture's static file is gone
		Field picture = ImageUploadActivity.class.getDeclaredField("m_tmpImage");
		picture.setAccessible(true);
		picture.set(null, null);
		shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
		// The editor must still get the camera's 400 by 300 picture, found without the static
		// field.
		Bitmap source = BitmapFactory.decodeFile(started(upload).getStringExtra(PhotoEditorActivity.KEY_SOURCE));
		assertEquals("400x300", source.getWidth() + "x" + source.getHeight());
	}

	@Test
	public void aRecordedVideoIsSharedWithAChosenFriendAndStandsInTheVideoFolder() throws Exception {
		Media media = Media.install();
		ShariumMainActivity main = mainScreen("carol-fb-token").get();
		tap(main, 1);
		Intent recorder = started(main);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
		File video = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_1.mp4");
		video.getParentFile().mkdirs();
		// These bytes are not a real video; the size, duration and frame come from
		// ShadowMediaMetadataRetriever, registered by the file's path.
		Files.write(video.toPath(), "ftypmp42 a party".getBytes(StandardCharsets.UTF_8));
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// A frame registered at 1,000,000 µs (1 s), the middle of the 2000 ms video. The 320 by
		// 240 thumbnail asserted below matches it.
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, frame);
		shadowOf(main).receiveResult(recorder, Activity.RESULT_OK,
				new Intent().setData(media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video)));

		VideoUploadActivity upload = Robolectric.buildActivity(VideoUploadActivity.class, started(main)).setup().get();
		idle();
		Bitmap thumb = ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.thumbView)).getDrawable()).getBitmap();
		assertEquals("320x240", thumb.getWidth() + "x" + thumb.getHeight());
		upload.findViewById(R.id.uploadBtn).performClick();
		idle();
		// The mode list has no id of its own, so it is taken as the first child of the dialog's
		// content view.
		ListView modes = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// Position 2 opens the friend picker, the fragment tagged select_diag.
		modes.performItemClick(modes.getAdapter().getView(2, null, modes), 2, 2);
		idle();
		Dialog friendsDialog = ((DialogFragment) upload.getSupportFragmentManager().findFragmentByTag("select_diag")).getDialog();
		ListView friends = (ListView) friendsDialog.findViewById(R.id.selected_friends_dialog_lv);
		// The friends load from the server in the background, so the list is awaited until it
		// holds both.
		waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
		View alice = friends.getAdapter().getView(0, null, friends);
		assertEquals("Alice Walker", ((TextView) alice.findViewById(R.id.selected_friend_dialog_item_tv)).getText().toString());
		// Tapping the name picks that friend; Done then uploads, and the screen finishes with
		// RESULT_OK.
		alice.findViewById(R.id.selected_friend_dialog_item_tv).performClick();
		friendsDialog.findViewById(R.id.selected_friends_dialog_done).performClick();
		idle();
		assertTrue(upload.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

		Store.User carol = server.store.users.get("7345");
		// The upload is awaited by looking for an item of that user under Video and video.
		waitFor(() -> !server.store.items(carol, "Video", "video").isEmpty());
		Store.Item item = server.store.items(carol, "Video", "video").get(0);
		// The share field holds the picked friend's id.
		assertEquals("VID_1.mp4 100001", item.name + " " + item.share);
		assertEquals("ftypmp42 a party", new String(item.data, StandardCharsets.UTF_8));
	}

	private static AlertDialog ratingPrompt(ShariumMainActivity main) {
		DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RAT_DLG");
		// Returns null while no prompt fragment has been added, so callers can poll.
		return prompt == null ? null : (AlertDialog) prompt.getDialog();
	}

	@Test
	public void aReplyAskingForARatingOpensThePromptWhoseRateButtonOpensTheStoreOnlyIfOneCan() throws Exception {
		ActivityController<ShariumMainActivity> controller = mainScreen("alice-fb-token");
		ShariumMainActivity main = controller.get();
		Store.User alice = server.store.users.get("5123");
		// At 2, the next upload is the third.
		alice.uploads = 2; // the server asks on every third upload
		File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), "ID3 a song".getBytes(StandardCharsets.UTF_8));

		// the reply comes while another screen is on top: the prompt waits for the main screen
		controller.pause();
		// Queued straight on the service's uploader: a MUSIC file with no sharing, the other
		// arguments empty or null.
		main.getService().getDataUploader().putDatatoQueue(song, DataType.MUSIC, SharingType.NONE, null, null, "", null, null);
		waitFor(() -> {
			// Each round brings the screen forward for a moment, when a waiting prompt can be
			// added, then sends it back.
			controller.resume().pause();
			return ratingPrompt(main) != null;
		});
		controller.resume();
		idle();
		ratingPrompt(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// No activity answers the store Intent yet, so Rate starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());

		// the reply comes while the main screen is in front; now a store can open the page
		alice.uploads = 5;
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.caltefen.snoxter"));
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new ActivityInfo();
		storeApp.activityInfo.packageName = "com.android.vending";
		storeApp.activityInfo.name = "Store";
		// Registers an activity for exactly this Intent, so a resolve check in the app now finds
		// one.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(store, storeApp);
		main.getService().getDataUploader().putDatatoQueue(song, DataType.MUSIC, SharingType.NONE, null, null, "", null, null);
		// This time the prompt is awaited until it is showing, since the screen stays in front
		// throughout.
		waitFor(() -> ratingPrompt(main) != null && ratingPrompt(main).isShowing());
		ratingPrompt(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Only the data Uri is compared, that is, the page the store is asked to open.
		assertEquals(store.getData(), shadowOf(main).getNextStartedActivity().getData());
	}
}

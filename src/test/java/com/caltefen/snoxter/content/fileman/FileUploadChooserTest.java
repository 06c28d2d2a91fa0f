/*
 * Drives the file manager sub-tab end to end. The test writes two JPEGs and a text file onto the
 * emulated external storage and seeds a "Trip" album on the stub server. It then browses the
 * folders, checks files, picks the album and shares with one selected friend, and confirms the
 * upload. The helpers take names and rows from the ListView's adapter, not from its laid-out
 * children. At the end the test checks the server store for the right item counts, share value and
 * byte sizes, and waits for the upload's worker threads to finish.
 */
package com.caltefen.snoxter.content.fileman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.content.MySnoxter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class FileUploadChooserTest extends MySnoxter {

	private static ListView list(ShariumMainActivity main) {
		return (ListView) main.findViewById(R.id.file_chooser_cat);
	}

	/** The names the list shows. */
	private static List<String> names(ShariumMainActivity main) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list(main).getAdapter().getCount(); i++) {
			names.add(((FileItem) list(main).getAdapter().getItem(i)).getFile().getName());
		}
		return names;
	}

	/** The list's row of that name. */
	private static View row(ShariumMainActivity main, String name) {
		ListView lv = list(main);
		// Builds a fresh row from the adapter with no recycled view, only so the test can click
		// the row's children. An absent name gives position -1.
		return lv.getAdapter().getView(names(main).indexOf(name), null, lv);
	}

	/**
	 * The idle runs work posted by the click handler before the next assertion reads the screen.
	 */
	private static void click(View v, int id) throws InterruptedException {
		v.findViewById(id).performClick();
		idle();
	}

	@Test
	public void checkedFilesGoUpToTheChosenFolderSharedWithTheChosenFriend() throws Exception {
		File card = Environment.getExternalStorageDirectory();
		File a = jpeg(new File(card, "DCIM/a.jpg"), 64, 48);
		File b = jpeg(new File(card, "DCIM/b.jpg"), 48, 64);
		File notes = new File(card, "Docs/notes.txt");
		notes.getParentFile().mkdirs();
		Files.write(notes.toPath(), "my notes".getBytes(StandardCharsets.UTF_8));
		// Seeding the album's one picture before sign-in makes "Trip" exist when the screen loads.
		// This picture counts among the three images awaited later, and its hash is skipped in the
		// final per-item check.
		server.store.addItem(alice, "tripphoto", "Trip", "old.jpg", "image", Files.readAllBytes(a.toPath()));
		ShariumMainActivity main = signIn();
		// The spinner is set by an index into getAlbumNames, so the album has to be known first.
		waitFor(() -> main.getFileUploadManager().getAlbumNames().contains("Trip"));
		open(main, "FileMan");

		// With nothing checked yet, upload only shows this toast.
		click(main.getWindow().getDecorView(), R.id.file_chooser_action_upload);
		assertEquals("No selected files for upload", ShadowToast.getTextOfLatestToast());

		// browse: into DCIM and back
		assertTrue(names(main).toString(), names(main).containsAll(Arrays.asList("DCIM", "Docs")));
		// Tapping a row's text enters the folder; tapping its checkbox checks the whole folder
		// instead.
		click(row(main, "DCIM"), R.id.file_chooser_item_text);
		assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.jpg")), new HashSet<>(names(main)));
		// The size label is the raw byte count followed by " Bytes".
		assertEquals(a.length() + " Bytes", ((TextView) row(main, "a.jpg").findViewById(R.id.file_chooser_item_text_size)).getText());
		click(main.getWindow().getDecorView(), R.id.file_chooser_back);
		assertTrue(names(main).contains("Docs"));

		// check the folder DCIM (its two files) and Docs/notes.txt
		click(row(main, "DCIM"), R.id.file_chooser_item_checkbox);
		click(row(main, "Docs"), R.id.file_chooser_item_text);
		click(row(main, "notes.txt"), R.id.file_chooser_item_checkbox);
		click(main.getWindow().getDecorView(), R.id.file_chooser_back);
		// The folder's box is still checked after leaving Docs and coming back to the root.
		assertTrue(((CheckBox) row(main, "DCIM").findViewById(R.id.file_chooser_item_checkbox)).isChecked());

		// the folder and the sharing: selected friends, Carol
		Spinner folders = (Spinner) main.findViewById(R.id.file_chooser_spinner);
		// This assumes the spinner lists albums in the same order as getAlbumNames.
		folders.setSelection(main.getFileUploadManager().getAlbumNames().indexOf("Trip"));
		idle();
		assertEquals("Trip", ((TextView) main.findViewById(R.id.file_chooser_status)).getText().toString());
		click(main.getWindow().getDecorView(), R.id.file_chooser_share);
		ListView modes = (ListView) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
				.findViewById(R.id.share_dialog_list_view);
		// Row 2 of the sharing dialog opens the friends picker under the tag "select_diag";
		// position and id are both passed as 2.
		modes.performItemClick(modes.getAdapter().getView(2, null, modes), 2, 2);
		idle();
		Dialog friendsDialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("select_diag")).getDialog();
		ListView friends = (ListView) friendsDialog.findViewById(R.id.selected_friends_dialog_lv);
		// The friends list fills in later. Alice has two friends, and Carol is the second.
		waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
		View carol = friends.getAdapter().getView(1, null, friends);
		assertEquals("Carol Reed", ((TextView) carol.findViewById(R.id.selected_friend_dialog_item_tv)).getText().toString());
		click(carol, R.id.selected_friend_dialog_item_tv);
		click(friendsDialog.getWindow().getDecorView(), R.id.selected_friends_dialog_done);

		click(main.getWindow().getDecorView(), R.id.file_chooser_action_upload);
		// Waits for this dialog by its title, because the latest dialog could still be an earlier
		// one.
		waitFor(() -> "Snoxter uploader".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog upload = ShadowAlertDialog.getLatestAlertDialog();
		long size = a.length() + b.length() + notes.length();
		// The KB figure is integer division of the three files' total bytes by 1024, so for
		// example 3500 bytes shows as 3 KB.
		assertEquals("3 files   (" + size / 1024 + " KB) will be uploaded",
				((TextView) upload.findViewById(R.id.file_manager_upload_dialog_fileinfo)).getText().toString());
		String sharing = ((TextView) upload.findViewById(R.id.file_manager_upload_dialog_fileinfo_sharing)).getText().toString();
		assertTrue(sharing, sharing.startsWith("Sharing: Selected friends ("));
		// Threads that existed before the upload are recorded, so the later wait only looks at
		// threads the upload started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		upload.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The 3 images are the seeded photo plus a.jpg and b.jpg, which come in through the
		// checked DCIM folder; the 1 file is notes.txt. After that, the test waits until no new
		// thread is still blocked in LinkedBlockingQueue.take.
		waitFor(() -> server.store.items(alice, "Trip", "image").size() == 3 && server.store.items(alice, "Trip", "file").size() == 1);
		// the threads that handed the files to the uploader end
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(t -> !before.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("LinkedBlockingQueue.take")));
		// Each new item of alice's must carry the share value the store records for the Carol
		// selection. Its data length must equal its source file's length: notes.txt comes from
		// Docs, the others from DCIM.
		for (Store.Item item : server.store.items) {
			if (item.owner.equals("5123") && !item.hash.equals("tripphoto")) {
				assertEquals(item.name, "100003", item.share);
				assertEquals(item.name, new File(item.name.equals("notes.txt") ? notes.getParentFile() : a.getParentFile(), item.name).length(),
						item.data.length);
			}
		}
	}
}

/*
 * Exercises the Other documents tab: its folder spinner and file list, the file properties screen
 * with its sharing modes, direct link, save and delete, and the offline fallback after a failed
 * refresh. `folder` picks a folder by label prefix and waits for the exact file list. `properties`
 * opens a file's row, records the main screen controller, the started intent and the properties
 * controller in fields, and builds the properties activity from that intent. Later steps such as
 * the delete test reuse those fields to bring the main screen back and deliver the result. The
 * server store is static, so the picture added once in `aPicture` is present in every test.
 */
package com.caltefen.snoxter.content.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.content.MySnoxter;
import com.caltefen.snoxter.service.ContentManager.ItemDescription;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class OtherDocsTest extends MySnoxter {

	@BeforeClass
	public static void aPicture() throws Exception {
		// a picture too: a refresh then caches her Latest album as pictures, and only Save puts her
		// files into Downloads
		server.store.addItem(alice, "picA", "Pictures", "pic.jpg", "image", jpeg(64, 48));
	}

	/**
	 * The pull-to-refresh wrapper holds the real list as its refreshable view.
	 */
	private static ListView files(Fragment docs) {
		return ((PullToRefreshListView) docs.getView().findViewById(R.id.docsList)).getRefreshableView();
	}

	/** The names the list shows, its pull-to-refresh header aside. */
	private static List<String> names(ListView files) {
		List<String> names = new ArrayList<String>();
		// With no adapter the loop stops at once and the result is empty; rows are read as
		// `ItemDescription` by their name.
		for (int i = 0; files.getAdapter() != null && i < files.getAdapter().getCount(); i++) {
			Object row = files.getAdapter().getItem(i);
			if (row != null) {
				names.add(((ItemDescription) row).name);
			}
		}
		return names;
	}

	private ActivityController<ShariumMainActivity> m_main;
	private Fragment m_docs;
	private IntentForResult m_opened;
	private ActivityController<FilePropertyActivity> m_props;

	private static Spinner folders(Fragment docs) {
		return (Spinner) folderBar(docs, R.id.folder_controller_fragment_otherdocs).findViewById(R.id.images_gallery_spinner);
	}

	/** Chooses the folder in the spinner; its file list once it shows the files. */
	private static ListView folder(Fragment docs, String folder, String... files) throws InterruptedException {
		Spinner folders = folders(docs);
		waitFor("the folders", () -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0);
		for (int i = 0; i < folders.getCount(); i++) {
			if (folders.getAdapter().getItem(i).toString().startsWith(folder + " (")) {
				folders.setSelection(i);
			}
		}
		// The wait needs both the selection and the file names, in order; with no files given it
		// waits for an empty list.
		waitFor(folder + " lists " + Arrays.toString(files), () -> folders.getSelectedItem().toString().startsWith(folder + " (")
				&& names(files(docs)).equals(Arrays.asList(files)));
		return files(docs);
	}

	/** Opens Other, the file's folder and taps the file's row; the properties screen it opens. */
	private FilePropertyActivity properties(String folder, String name) throws Exception {
		m_main = mainScreen();
		m_docs = open(m_main.get(), "Other");
		ListView files = folder(m_docs, folder, name);
		// The list's pull-to-refresh header counts as a position, so the file's index among names
		// is shifted by the header count; with one header, the first file is row 1.
		int row = names(files).indexOf(name) + files.getHeaderViewsCount();
		files.performItemClick(files.getAdapter().getView(row, null, files), row, row);
		// The intent is kept in a field so a later step can hand the main screen its result for
		// this same request.
		m_opened = shadowOf(m_main.get()).getNextStartedActivityForResult();
		IntentForResult started = m_opened;
		// The main screen is paused and stopped as it would be when the properties screen covers
		// it.
		m_main.pause().stop();
		m_props = Robolectric.buildActivity(FilePropertyActivity.class, started.intent).setup();
		FilePropertyActivity props = m_props.get();
		// The screen fills in its fields after it starts, so the test waits for a non-empty file
		// name before using it.
		waitFor("the properties", () -> ((TextView) props.findViewById(R.id.fileNameTView)).getText().length() > 0);
		return props;
	}

	@Test
	public void theFolderSpinnerAndTheFileListAndAPullShowsANewFile() throws Exception {
		server.store.addItem(alice, "docA", "Docs", "a.txt", "file", "a".getBytes("UTF-8"));
		server.store.addItem(alice, "workA", "Work", "plan.txt", "file", "plan".getBytes("UTF-8"));
		Fragment docs = open(mainScreen().get(), "Other");
		Spinner folders = folders(docs);
		waitFor("the folders", () -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < folders.getCount(); i++) {
			labels.add(folders.getAdapter().getItem(i).toString());
		}
		assertEquals("Latest", labels.get(0));
		assertTrue(labels.toString(), labels.containsAll(Arrays.asList("Docs (1) ", "Work (1) ")));
		// A folder holding only the picture from `aPicture` must not be listed with a zero count.
		assertFalse(labels.toString(), labels.contains("Pictures (0) "));
		ListView files = folder(docs, "Work", "plan.txt");
		// The selected view shows a "Misc: " prefix that the dropdown labels do not have.
		assertEquals("Misc: Work (1) ", ((TextView) folders.getSelectedView().findViewById(R.id.gallery_spinner_item)).getText().toString());

		folders.setSelection(0);
		server.store.addItem(alice, "workB", "Work", "todo.txt", "file", "todo".getBytes("UTF-8"));
		PullToRefreshListView list = (PullToRefreshListView) docs.getView().findViewById(R.id.docsList);
		// The pull is made only once Latest is really shown and pulling is enabled, so it
		// refreshes Latest and not Work.
		waitFor("Latest is shown", () -> folders.getSelectedView() != null && list.isPullToRefreshEnabled()
				&& ((TextView) folders.getSelectedView().findViewById(R.id.gallery_spinner_item)).getText().toString().equals("Misc: Latest"));
		pull(list);
		waitFor("the pull shows the new file first", () -> !names(files(docs)).isEmpty() && names(files(docs)).get(0).equals("todo.txt"));
	}

	@Test
	public void thePropertiesShowTheFileAndEachSharingModeReachesTheServer() throws Exception {
		server.store.addItem(alice, "shareA", "Shared", "share.txt", "file", "s".getBytes("UTF-8"));
		FilePropertyActivity props = properties("Shared", "share.txt");
		assertEquals("share.txt", ((TextView) props.findViewById(R.id.fileNameTView)).getText().toString());
		ListView modes = (ListView) props.findViewById(R.id.fileSharingMode);
		// Expected server share values by row: row 4 gives "friendsplus", row 1 "friends" and row
		// 0 the empty string; rows 2 and 3 open dialogs instead, so they have no direct value.
		String[] server_ = {"", "friends", null, null, "friendsplus"};
		for (int row : new int[] {4, 1, 0}) {
			shadowOf(modes).performItemClick(row);
			waitFor("the server has mode " + row, () -> server.store.item("shareA").share.equals(server_[row]));
		}
		// the old mode sent is the one before the change
		assertTrue(asked(server, "hash=shareA&old=friends&new=-"));

		// Row 2 opens a friend picker, added under the tag "dialog", instead of changing the mode
		// at once.
		shadowOf(modes).performItemClick(2);
		waitFor("the friends dialog", () -> props.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		DialogFragment friends = (DialogFragment) props.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView list = (ListView) friends.getDialog().findViewById(R.id.selected_friends_dialog_lv);
		waitFor("Alice's two friends", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View bob = list.getAdapter().getView(0, null, list);
		assertEquals("Bob Stone", ((TextView) bob.findViewById(R.id.selected_friend_dialog_item_tv)).getText().toString());
		bob.findViewById(R.id.selected_friend_dialog_item_tv).performClick();
		friends.getDialog().findViewById(R.id.selected_friends_dialog_done).performClick();
		waitFor("the server shares it with Bob", () -> server.store.item("shareA").share.equals("100002"));
	}

	@Test
	public void theDirectLinkCarriesTheServersCodeAndUnlinkDropsIt() throws Exception {
		server.store.addItem(alice, "linkA", "Linked", "link.txt", "file", "l".getBytes("UTF-8"));
		FilePropertyActivity props = properties("Linked", "link.txt");
		// Row 3 asks the server for a direct-link code and shows it in a dialog.
		shadowOf((ListView) props.findViewById(R.id.fileSharingMode)).performItemClick(3);
		waitFor("the server made a code", () -> server.store.item("linkA").link != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView link = (TextView) dialog.findViewById(R.id.direct_link_dialog_title_link);
		waitFor("the dialog shows the link", () -> link.getText().length() > 0);
		// The link shown ends with alice's number, a dash and the code the server stored.
		assertEquals("http://shortlink.example/5123-" + server.store.item("linkA").link, link.getText().toString());

		dialog.findViewById(R.id.direct_link_dialog_title_unlink_btn).performClick();
		waitFor("the server dropped the code", () -> server.store.item("linkA").link == null);
		waitFor("the dialog closes", () -> !dialog.isShowing());
	}

	@Test
	public void saveDownloadsTheFileIntoDownloads() throws Exception {
		server.store.addItem(alice, "saveA", "Saved", "notes.txt", "file", "my notes".getBytes("UTF-8"));
		FilePropertyActivity props = properties("Saved", "notes.txt");
		// Row 0 of the file actions is Save and row 1 is Delete.
		shadowOf((ListView) props.findViewById(R.id.file_actions)).performItemClick(0);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		// "my notes" is 8 bytes in UTF-8, so a length of 8 means the whole file arrived.
		waitFor("the file lands in Downloads", () -> saved.length() == 8);
		assertEquals("my notes", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// leaving the screen lets the service go
		m_props.pause().stop();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(props));
	}

	@Test
	public void deleteAfterAreYouSureRemovesTheFileFromTheListAndTheServer() throws Exception {
		server.store.addItem(alice, "oldA", "Old", "old.txt", "file", "old".getBytes("UTF-8"));
		FilePropertyActivity props = properties("Old", "old.txt");
		ListView actions = (ListView) props.findViewById(R.id.file_actions);
		shadowOf(actions).performItemClick(1);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(sure).getMessage().toString());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the server deleted it", () -> server.store.item("oldA") == null);
		waitFor("the screen closes", () -> props.isFinishing());
		// Returning follows the platform order: restart and start, then the result for the
		// recorded request, then resume.
		m_main.restart().start();
		shadowOf(m_main.get()).receiveResult(m_opened.intent, Activity.RESULT_CANCELED, null);
		m_main.resume();
		Fragment docs = open(m_main.get(), "Other");
		folder(docs, "Old");
		// With no files the list shows its empty view, a text view reading "No files here".
		waitFor("Old has no files", () -> files(docs).getEmptyView() instanceof TextView
				&& ((TextView) files(docs).getEmptyView()).getText().toString().equals("No files here"));
	}

	@Test
	public void aRefreshTheServerFailsKeepsTheFolderForOffline() throws Exception {
		server.store.addItem(alice, "noteA", "Notes", "note.txt", "file", "n".getBytes("UTF-8"));
		server.store.addItem(alice, "tripA", "Trip", "route.txt", "file", "r".getBytes("UTF-8"));
		Fragment docs = open(mainScreen().get(), "Other");
		folder(docs, "Trip", "route.txt");
		PullToRefreshListView list = (PullToRefreshListView) docs.getView().findViewById(R.id.docsList);
		whileFailing("mginfo.cgi", failing -> {
			pull(list);
			waitFor("the refresh got no list", () -> asked(failing, "mginfo.cgi") && !list.isRefreshing());
		});

		online(false);
		folders(docs).setSelection(0);
		// Latest from the phone must hold more than Trip's single file, since Notes is saved too.
		waitFor("Latest from the phone", () -> names(files(docs)).size() > 1);
		folder(docs, "Trip", "route.txt");
	}

	@Test
	public void backOnOtherOneFolderBarAndBackOnlineItsCacheButtonWorksAgain() throws Exception {
		server.store.addItem(alice, "tripD", "TripDocs", "t.txt", "file", "t".getBytes("UTF-8"));
		server.store.addItem(alice, "billD", "Bills", "b.txt", "file", "b".getBytes("UTF-8"));
		ShariumMainActivity main = signIn();
		open(main, "Other");
		open(main, "Images");
		Fragment docs = open(main, "Other");
		int bars = 0;
		// The tab goes from Other to Images and back to Other; exactly one added fragment may
		// carry the Other folder bar's id.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			bars += f != null && f.isAdded() && f.getId() == R.id.folder_controller_fragment_otherdocs ? 1 : 0;
		}
		assertEquals(1, bars);

		folder(docs, "TripDocs", "t.txt");
		View cache = folderBar(docs, R.id.folder_controller_fragment_otherdocs).findViewById(R.id.images_gallery_cach_button);
		online(false);
		// With no network, choosing another folder must disable the cache button; choosing
		// TripDocs again once online must enable it again.
		folder(docs, "Bills");
		waitFor("offline, no caching", () -> !cache.isEnabled());
		online(true);
		folder(docs, "TripDocs", "t.txt");
		waitFor("online again, caching", () -> cache.isEnabled());
	}

	@Test
	public void theFirstPullAfterAnOfflineStartListsTheFolders() throws Exception {
		server.store.addItem(alice, "noteD", "Notes", "n.txt", "file", "n".getBytes("UTF-8"));
		// offline from the main screen's start (StartActivity asks no connection state)
		online(false);
		Fragment docs = open(signIn(), "Other");
		// With no network at start, the spinner never gets an adapter until a refresh succeeds.
		assertEquals(null, folders(docs).getAdapter());
		online(true);
		pull(docs.getView().findViewById(R.id.docsList));
		folder(docs, "Notes", "n.txt");
	}
}

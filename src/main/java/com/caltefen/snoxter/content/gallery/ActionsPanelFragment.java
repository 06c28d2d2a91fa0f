/*
 * Panel of actions on the item shown in the fullscreen gallery. Some clicks go straight to the
 * host through OnActionListener, and the rest are handled here. Saving copies the cached full
 * image to public storage. Sharing shows a single-choice dialog whose row creates a direct link,
 * opens the selected-friends dialog, or sends the new mode to the server on a thread. The host
 * must be a FullscreenGallery that also implements OnActionListener and OnFriendsSelectedListener,
 * as the casts require.
 */
package com.caltefen.snoxter.content.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.caltefen.snoxter.MediaScannerNotifier;
import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.content.DirectLinkCreator;
import com.caltefen.snoxter.facebook.SelectedFriendsDialogFragment;
import com.caltefen.snoxter.facebook.SelectedFriendsDialogFragment.OnFriendsSelectedListener;
import com.caltefen.snoxter.service.ContentManager.ItemDescription;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ServerUtilities;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The action buttons over FullscreenGallery's current item: photo editor, save, sharing mode and
 * direct link, delete. The work on the item is the gallery's, through OnActionListener.
 */
public class ActionsPanelFragment extends Fragment {

	public interface OnActionListener {
		public void onRemoved();
		public void onDirectLinkEnabled(String directLinkCode);
		public void onDownloadFile();
		public void onCallPhotoeditor();
		public void onChangeSharingMode(int shareType);
	}

	/**
	 * Rows of R.array.sharing_modes: the four sharing modes at FullscreenGallery's SHARING_MODE_*
	 * values, then the direct link.
	 */
	private static final int ROW_DIRECT_LINK = 4;
	/**
	 * The server's value for each sharing mode; selected friends send their ids.
	 */
	private static final String[] SHARING_VALUES = {"-", "friends", "", "friendsplus"};
	private static final String UPDA_URL = "https://filehub.example/upda-m.php?token=";

	private OnActionListener m_listener;
	private View m_editorBtn;
	private View m_saveBtn;
	private View m_progress;
	/**
	 * Row checked when the sharing dialog opens; setCurrSharedMode sets it from the item's server
	 * value.
	 */
	private int m_sharedMode;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the host activity does not implement OnActionListener.
		m_listener = (OnActionListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fullscreen_video_preview_actions, container, false);
		m_editorBtn = v.findViewById(R.id.fullvideo_editor);
		m_saveBtn = v.findViewById(R.id.fullscreen_video_save);
		m_progress = v.findViewById(R.id.fullscreen_video_progress);
		m_editorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_listener.onCallPhotoeditor();
			}
		});
		m_saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveFile();
			}
		});
		v.findViewById(R.id.fullscreen_video_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSharingDialog();
			}
		});
		v.findViewById(R.id.fullscreen_video_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_listener.onRemoved();
			}
		});
		return v;
	}

	/**
	 * "" is private, "friends" all friends, "friendsplus" friends plus; anything else ("selected"
	 * or friend ids) is selected friends.
	 */
	public void setCurrSharedMode(String mode) {
		// mode must not be null, since equals is called on it.
		if (mode.equals("")) m_sharedMode = FullscreenGallery.SHARING_MODE_SELECTED_NOT_SHARING;
		else if (mode.equals("friends")) m_sharedMode = FullscreenGallery.SHARING_MODE_SELECTED_FRIENDS_ALL;
		else if (mode.equals("friendsplus")) m_sharedMode = FullscreenGallery.SHARING_MODE_SELECTED_FRIENDS_PLUS;
		else m_sharedMode = FullscreenGallery.SHARING_MODE_SELECTED_FRIENDS;
	}

	public void setEditorVisible(boolean visible) {
		m_editorBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The progress shows in place of the save button while the full image is still loading.
	 */
	public void setSaveButtonVisibility(boolean visible) {
		m_saveBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
		m_progress.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	private void showSharingDialog() {
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.fullscreen_image_share)
			.setSingleChoiceItems(R.array.sharing_modes, m_sharedMode, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onSharingRow(which);
				}
			}).show();
	}

	private void onSharingRow(int row) {
		FullscreenGallery gallery = (FullscreenGallery) getActivity();
		ItemDescription item = gallery.getCurrentItem();
		String token = gallery.getToken();
		if (row == ROW_DIRECT_LINK) {
			// A direct link leaves the sharing mode unchanged, and the listener hears only a
			// non-empty code from the creator.
			new DirectLinkCreator(gallery, token, item.hash, item.unlink) {
				@Override
				protected void onPostExecute(String code) {
					super.onPostExecute(code);
					if (!code.isEmpty()) m_listener.onDirectLinkEnabled(code);
				}
			}.execute();
			return;
		}
		// The URL ends in "new=": the friends dialog appends the ids it sends.
		final String url = UPDA_URL + token + "&hash=" + item.hash + "&old=" + item.shared + "&new=";
		if (row == FullscreenGallery.SHARING_MODE_SELECTED_FRIENDS) {
			SelectedFriendsDialogFragment f = SelectedFriendsDialogFragment.newInstance(
					new ArrayList<String>(Arrays.asList(item.selectedFriends)), url, row);
			f.setOnFriendsListener((OnFriendsSelectedListener) gallery);
			f.show(getFragmentManager(), "dialog");
		} else {
			// SHARING_VALUES is indexed by row, so its entries must stay at the indexes of the
			// matching SHARING_MODE_* constants and rows of R.array.sharing_modes.
			final String value = SHARING_VALUES[row];
			// The request is network I/O, so it runs off the main thread; its reply is not read.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ServerUtilities.getResponseFromURL(url + value);
				}
			}).start();
		}
		// Called right after the request is sent or the dialog is shown, without waiting for the
		// server or for the choice of friends.
		m_listener.onChangeSharingMode(row);
	}

	/**
	 * Copies the full image to Pictures/Sharium under the item's name and tells the media scanner.
	 */
	private void saveFile() {
		ItemDescription item = ((FullscreenGallery) getActivity()).getCurrentItem();
		File to = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				Storage.CONTENT_SAVE), item.name);
		try {
			// The source is the cached full image, named by the item's hash plus "_f" in
			// Storage.CONTENT_FULL, so it must already be downloaded; the save button is hidden
			// while it loads.
			ShariumUtils.copyFile(new File(Storage.CONTENT_FULL, item.hash + "_f"), to);
			// Registers the copy with the media scanner so gallery apps list it.
			new MediaScannerNotifier(getActivity(), to.getAbsolutePath(), "image/jpeg");
			Toast.makeText(getActivity(), "Saved to " + to.getAbsolutePath(), Toast.LENGTH_SHORT).show();
			m_listener.onDownloadFile();
		} catch (IOException e) {
			// On an IOException only a log line is written: no toast appears and onDownloadFile is
			// not called.
			Logger.log(this, e.getMessage());
		}
	}
}

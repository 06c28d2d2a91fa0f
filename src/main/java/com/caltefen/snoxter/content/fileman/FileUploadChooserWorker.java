/*
 * A fragment that holds the sharing mode for uploads and lets the user change it through
 * ShareDialog, a list of four modes. The mode, the indicator image, the list adapter and the
 * friends dialog are static, so they are shared by all instances and the static nested dialog can
 * reach them. onCreate must run before the dialog is shown, because it builds m_dialogSel and
 * m_sharAdapter. Choosing a row updates m_sharingMode and the indicator icon. The selected-friends
 * row opens the friends dialog, whose answer comes back through onFriendsSelected.
 */
package com.caltefen.snoxter.content.fileman;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.facebook.SelectedFriendsDialogFragment;
import com.caltefen.snoxter.service.DataUploader;
import com.caltefen.snoxter.service.FileUploadManagerDefault;
import com.caltefen.snoxter.service.ImagesManagerDefault;
import com.caltefen.snoxter.service.MusicManagerDefault;
import com.caltefen.snoxter.service.OtherDocsDefaultManager;
import com.caltefen.snoxter.service.VideoManagerDefault;

import java.util.ArrayList;
import java.util.Arrays;

public class FileUploadChooserWorker extends Fragment implements SelectedFriendsDialogFragment.OnFriendsSelectedListener {
	/**
	 * Static, so the friend ids stay across fragment instances and the next onCreate reads them;
	 * it holds the string given to onFriendsSelected.
	 */
	protected static String m_selectedFriends;
	protected Context m_context;


	/**
	 * Sharing mode buttons
	 */

	static final int SHARING_MODE_SELECTED_NOT_SHARING = 0;
	/**
	 * Mode values double as list positions and as indexes into m_sharingDrawables, iconsArr and both string
	 * arrays; all must keep this order.
	 */
	static final int SHARING_MODE_SELECTED_FRIENDS_ALL = 1;
	static final int SHARING_MODE_SELECTED_FRIENDS = 2;
	static final int SHARING_MODE_SELECTED_FRIENDS_PLUS = 3;

	/**
	 * Static so the static ShareDialog can change its icon; it must be assigned before a mode is
	 * chosen, since every branch sets its drawable.
	 */
	protected static ImageView m_sharingModeIndicate;

	protected static SelectedFriendsDialogFragment m_dialogSel;

	/**
	 * Starts at friends-plus (3); because it is static, a chosen mode stays in place for later
	 * instances in the same process.
	 */
	static int m_sharingMode = SHARING_MODE_SELECTED_FRIENDS_PLUS;
	final String ROOT_DIR = "/sdcard/";

	protected String m_fbtoken;
	/**
	 * Indexed by m_sharingMode, so mode 2 shows sharing_selected.
	 */
	protected static int[] m_sharingDrawables = { R.drawable.sharing_only_me, R.drawable.sharing_all_friends, R.drawable.sharing_selected, R.drawable.sharing_friendsplus };

	final String MIME_MUSIC = "audio";
	final String MIME_VIDEO = "video";
	final String MIME_IMAGE = "image";

	/**
	 * Uses the outer class's static m_sharAdapter, m_sharingMode, m_dialogSel and
	 * m_sharingModeIndicate, so it only works after an outer onCreate has set them.
	 */
	static class ShareDialog extends DialogFragment {

		Context context;

		static ShareDialog newInstance() {
			return new ShareDialog();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.context = getActivity();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			final RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.share_dialog_layout, null);

			ListView dialogItems = (ListView) rl.findViewById(R.id.share_dialog_list_view);
			// Syncs the selection before the adapter is attached, so the flag marks the current
			// mode even when onFriendsSelected changed it.
			m_sharAdapter.setSelection(m_sharingMode);
			dialogItems.setAdapter(m_sharAdapter);
			dialogItems.setBackgroundResource(R.drawable.file_sharing_mode_item_shape);

			dialogItems.setOnItemClickListener(m_itmClkListener);
			return rl;
		}

		private AdapterView.OnItemClickListener m_itmClkListener = new AdapterView.OnItemClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				// The row position is taken as the mode, which relies on the rows being in the
				// same order as the mode constants.
				m_sharingMode = position;
				m_sharAdapter.setSelection(m_sharingMode);
				switch (position) {
				case SHARING_MODE_SELECTED_NOT_SHARING:

					m_sharingModeIndicate.setImageDrawable(context.getResources().getDrawable(m_sharingDrawables[m_sharingMode]));
					break;
				case SHARING_MODE_SELECTED_FRIENDS_ALL:

					m_sharingModeIndicate.setImageDrawable(context.getResources().getDrawable(m_sharingDrawables[m_sharingMode]));
					break;

				// Closes this dialog and shows the friends dialog built in onCreate; its result
				// arrives later in onFriendsSelected.
				case SHARING_MODE_SELECTED_FRIENDS:

					// Remove this dialog
					if (ShareDialog.this != null) ShareDialog.this.dismiss();
					// Launch SelectedFriendsDialog instead

					FragmentTransaction ft = getFragmentManager().beginTransaction();
					m_dialogSel.show(ft, "select_diag");

					m_sharingModeIndicate.setImageDrawable(context.getResources().getDrawable(m_sharingDrawables[m_sharingMode]));
					break;
				case SHARING_MODE_SELECTED_FRIENDS_PLUS:
					// Show correct icon

					m_sharingModeIndicate.setImageDrawable(context.getResources().getDrawable(m_sharingDrawables[m_sharingMode]));
					break;

				default:
					break;
				}
				// remove after all done
				ShareDialog.this.dismiss();
			}

		};
	}

	/**
	 * SharingModeListAdapter is an inner class, so this static field keeps the fragment that
	 * created it, which the adapter uses for getResources, getActivity and m_context.
	 */
	static SharingModeListAdapter m_sharAdapter;

	class SharingModeListAdapter extends BaseAdapter {

		private int[] iconsArr = { R.drawable.sharing_only_me, R.drawable.sharing_all_friends, R.drawable.sharing_selected,
				R.drawable.sharing_friendsplus };

		/**
		 * These initializers call the outer fragment's getResources, so the adapter can only be
		 * created while the fragment is attached, as it is in onCreate.
		 */
		private String[] m_sharingModesArr = getResources().getStringArray(R.array.sharing_modes_new2);

		private String[] m_sharingModesRemArr = getResources().getStringArray(R.array.sharing_modes_rem_new2);

		public SharingModeListAdapter() {

		}

		@Override
		public int getCount() {
			// Fixed at four to match the mode constants and iconsArr; both string arrays need at
			// least four entries.
			return 4;
		}

		@Override
		public Object getItem(int position) {
			return m_sharingModesArr[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.other_file_prop_item, null);
			}

			ImageView imgV = (ImageView) v.findViewById(R.id.lst_shr_mode_item_pic);
			ImageView flagV = (ImageView) v.findViewById(R.id.lst_chekingFlagImgV);
			TextView mode = (TextView) v.findViewById(R.id.lst_shr_mode_name);
			TextView remark = (TextView) v.findViewById(R.id.lst_shr_mode_rem);

			// m_context must be non-null by the time rows are drawn.
			imgV.setImageDrawable(m_context.getResources().getDrawable(iconsArr[position]));
			flagV.setSelected(false);
			mode.setText(m_sharingModesArr[position]);
			remark.setText(m_sharingModesRemArr[position]);
			flagV.setSelected(false);
			// Only the row that equals the current mode shows its flag, and this line also resets
			// the flag on recycled rows.
			flagV.setSelected((m_sharingMode == position) ? true : false);

			return v;
		}

		/**
		 * Writes the shared static mode as well as refreshing the list, so calling it changes the
		 * mode itself and not just the highlight.
		 */
		public void setSelection(int mode) {
			m_sharingMode = mode;
			notifyDataSetChanged();
		}

	}

	@Override
	public void onFriendsSelected(String friendsId) {

		// A null answer falls back to all friends (1), and a blank or whitespace answer means not
		// sharing (0). Any other string leaves the mode as it is, so "12,34" after picking row 2
		// keeps mode 2.
		m_selectedFriends = friendsId;
		if (m_selectedFriends == null) {
			m_sharingMode = SHARING_MODE_SELECTED_FRIENDS_ALL;
			m_sharingModeIndicate.setImageDrawable(getResources().getDrawable(m_sharingDrawables[m_sharingMode]));
		} else {
			if (m_selectedFriends.trim().isEmpty()) {
				m_sharingMode = SHARING_MODE_SELECTED_NOT_SHARING;
				m_sharingModeIndicate.setImageDrawable(getResources().getDrawable(m_sharingDrawables[m_sharingMode]));
			}
		}
	}

	

	/**
	 * local upload managers
	 */
	ImagesManagerDefault m_imgMng;
	VideoManagerDefault m_vidMng;
	MusicManagerDefault m_musMng;
	FileUploadManagerDefault m_fileUploadMng;
	OtherDocsDefaultManager m_otherMng;

	DataUploader m_dataUploader;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> friends;
		if (m_selectedFriends != null && !m_selectedFriends.isEmpty()) {
			// Splits the stored ids on commas, so "12,34" becomes ["12","34"]; the empty check
			// gives an empty list rather than [""].
			friends = new ArrayList<String>(Arrays.asList(m_selectedFriends.split("\\,")));
		} else {
			friends = new ArrayList<String>();
		}

		m_dialogSel = SelectedFriendsDialogFragment.newInstance(friends, null, m_sharingMode);

		// Registers this fragment so its onFriendsSelected receives the dialog's answer.
		m_dialogSel.setOnFriendsListener(this);

		// Replaces the shared adapter each time a fragment is created.
		m_sharAdapter = new SharingModeListAdapter();

	}



}

/*
 * Shows a full-screen page where the user picks a destination folder, optionally a music playlist,
 * and a sharing mode for a file, then returns those choices to the caller as the activity result.
 * onCreate reads the caller's extras, builds the sharing-mode rows at once and starts
 * GetListsAsync. That task loads folder and playlist names from local cache files, or from the
 * server when a cache file is absent, and fills both lists on the UI thread. Click listeners keep
 * one flagged row per list by remembering the selected row index, which equals the row's tag and
 * its child position. The done button calls exit, which will not finish until a folder is chosen.
 */
package com.caltefen.snoxter.feed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltefen.snoxter.FolderListAdapter;
import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.facebook.SelectedFriendsDialogFragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FeedAddingActivity extends FragmentActivity implements SelectedFriendsDialogFragment.OnFriendsSelectedListener {

	private int type;
	/**
	 * Session token appended to both list requests in GetListsAsync.
	 */
	private String m_token;
	private String m_fbToken;
	private int m_feedType;
	private LinearLayout m_playLists;
	private String m_playList;

	private String m_folder;
	/**
	 * Media kind from the "type" extra; onPreExecute maps it to the folder name to preselect, so 2
	 * gives "Video".
	 */
	private int m_type;

	/**
	 * When false, the playlist views are hidden and no playlist list is loaded, so GetListsAsync
	 * returns only the folder list.
	 */
	private boolean m_showPlaylist;

	private SelectedFriendsDialogFragment m_selFragDiag;
	private LinearLayout m_foldersLst;
	private LinearLayout m_sharingModes;
	/**
	 * Index of the chosen sharing-mode row, also returned as "mode". Being static, a later opening
	 * of this screen in the same process starts from the last choice rather than from 1.
	 */
	private static int m_sharingMode = 1;
	/**
	 * Comma-separated friend ids from the friend dialog; static like the mode, so the dialog
	 * reopens with the previous selection.
	 */
	private static String m_friendList;


	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private final int NEED_SELECT_FOLDER = 0;


protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // The no-title feature must be requested before setContentView, which would otherwise throw.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

	setContentView(R.layout.folder_list_layout2);

	Intent params = getIntent();
	m_token = params.getStringExtra("token");
	m_fbToken = params.getStringExtra("fbtoken");
	String filename = params.getStringExtra("filename"); // Full name
	m_type = params.getIntExtra("type", 0);
	m_feedType = params.getIntExtra("feed_type", 0);
	m_showPlaylist = params.getBooleanExtra("playlist", false);
	
	TextView fileName = (TextView) findViewById(R.id.addingfileName);
	// lastIndexOf returns -1 when there is no slash, so the +1 yields 0 and the whole string is
	// shown; "/sd/a.mp3" shows "a.mp3".
	fileName.setText(filename.substring(filename.lastIndexOf("/") + 1)); // only name


	m_foldersLst = (LinearLayout) findViewById(R.id.feedAddingFolderList);
	m_playLists = (LinearLayout) findViewById(R.id.destPlayList);

	if (!m_showPlaylist) { 
		m_playLists.setVisibility(View.INVISIBLE);
		TextView playListCap = (TextView) findViewById(R.id.destPlCaption);
		playListCap.setVisibility(View.INVISIBLE);
	}

	GetListsAsync task = new GetListsAsync();
	// The second layout is null when playlists are hidden, which doInBackground uses to skip the
	// playlist download.
	task.execute(m_foldersLst, m_showPlaylist ? m_playLists : null);

	m_sharingModes = (LinearLayout) findViewById(R.id.fileSharingMode);
	SharingModeListAdapter shMdsAdp = new SharingModeListAdapter();

	// Rows go straight into a LinearLayout rather than a list view, so each row's tag holds its
	// position and getChildAt(index) later finds the same row.
	for (int i = 0; i < shMdsAdp.getCount(); i++) {
		View item = shMdsAdp.getView(i, null, null);
		item.setOnClickListener(m_sharingModeClickListener);
		item.setTag(new Integer(i));
		m_sharingModes.addView(item);
	}


	Button doneBtn = (Button) findViewById(R.id.addFileParamsBtn);
	doneBtn.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exit();
		}
	});

	// Default result: leaving the screen without pressing done reports cancellation.
	setResult(RESULT_CANCELED);

}

protected void onPause() {
	super.onPause();
}

/**
 * Index of the flagged folder row, -1 while none; set by getFolders when a folder matches the
 * media kind, by onPostExecute, and by folder clicks.
 */
int	m_folderIdx = -1;

protected void exit() {

	if (m_folder == null) {
		// Managed dialog: onCreateDialog builds it the first time this id is shown.
		showDialog(NEED_SELECT_FOLDER);
	} else {

		Intent result = new Intent();
		result.putExtra("foldername", m_folder);
		result.putExtra("mode", m_sharingMode);
		result.putExtra("friends", m_friendList);
		// The playlist is returned as its row index in text form, not its name; it stays "0" when
		// no playlist list was shown.
		result.putExtra("playlist", String.valueOf(m_playlistIdx));
		// Only the values 120 and 121 are forwarded; any other feed type leaves the extra out.
		if (m_feedType == 120) {
			result.putExtra("feed_type", 120);
		} else if (m_feedType == 121) {
			result.putExtra("feed_type", 121);
		}

		setResult(RESULT_OK, result);
		finish();
	}
}

@Override
protected Dialog onCreateDialog(int id) {

	Dialog alertDialog = null;
	// Any other id yields null, so no dialog is shown.
	if (id == NEED_SELECT_FOLDER) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Please select a folder")
		.setCancelable(false)
		.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				dialog.cancel();
			}
		});
		alertDialog = builder.create();
	}
	return alertDialog;
}


private View.OnClickListener m_folderItemClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {

		// Clears the old flag first so one folder row stays flagged; the stored index equals a
		// child position because rows were added in tag order.
		if (m_folderIdx != -1) {
			View prevItem = m_foldersLst.getChildAt(m_folderIdx);
			ImageView flagImg = (ImageView) prevItem.findViewById(R.id.folder_lst_item_flag);
			flagImg.setSelected(false);
		}

		ImageView flagImg = (ImageView) v.findViewById(R.id.folder_lst_item_flag);
		flagImg.setSelected(true);

		TextView fldName = (TextView) v.findViewById(R.id.folder_lst_item_name);
		// Setting m_folder is what lets exit finish instead of showing the prompt.
		m_folder = (String) fldName.getText();
		m_folderIdx = (Integer) v.getTag();
	}
};



private int m_playlistIdx = 0;

View.OnClickListener m_playlistItemClickListener = new View.OnClickListener() {
  @Override
  public void onClick(View v) {

    // m_playlistIdx starts at 0, matching the first row that onPostExecute preselects, so the
    // first click clears that flag.
    View prevItem = m_playLists.getChildAt(m_playlistIdx);
    ImageView flagImg = (ImageView) prevItem.findViewById(R.id.folder_lst_item_flag);
    flagImg.setSelected(false);

    flagImg = (ImageView) v.findViewById(R.id.folder_lst_item_flag);
    flagImg.setSelected(true);

    TextView fldName = (TextView) v.findViewById(R.id.folder_lst_item_name);
    m_playList = (String) fldName.getText();
    m_playlistIdx = (Integer) v.getTag();
  }
};


private View.OnClickListener m_sharingModeClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {

		// Same one-flag rule as the folder rows, using the mode value itself as the child index.
		if (m_sharingMode != -1) {
			View prevItem = m_sharingModes.getChildAt(m_sharingMode);
			ImageView flagImg = (ImageView) prevItem.findViewById(R.id.lst_chekingFlagImgV);
			flagImg.setSelected(false);
		}

		ImageView flagImg = (ImageView) v.findViewById(R.id.lst_chekingFlagImgV);
		flagImg.setSelected(true);

		m_sharingMode = (Integer) v.getTag();

		// mode 2: share with selected friends only
		if (m_sharingMode == 2) {

			// The previous choice is split on commas, so "12,34" is passed to the dialog as ["12",
			// "34"]; a null or empty list gives an empty one.
			ArrayList<String> friends;
			if (m_friendList != null && !m_friendList.isEmpty())
				friends = new ArrayList<String>(Arrays.asList(m_friendList.split("\\,")));
			else
				friends = new ArrayList<String>();

			m_selFragDiag = SelectedFriendsDialogFragment.newInstance(friends, null, m_sharingMode);
			// The dialog reports back through onFriendsSelected on this activity.
			m_selFragDiag.setOnFriendsListener(FeedAddingActivity.this);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			m_selFragDiag.show(ft, "selectedDiag");

		}
	}
};

/**
 * Builds the sharing-mode rows; onCreate calls its getView directly rather than through a list
 * view.
 */
class SharingModeListAdapter extends BaseAdapter {

	private int[] iconsArr = {
			R.drawable.sharing_only_me,
			R.drawable.sharing_all_friends,
			R.drawable.sharing_selected
	};

	private String[] m_sharingModesArr;
	private String[] m_sharingModesRemArr;

	public SharingModeListAdapter() {
		m_sharingModesArr = getResources().getStringArray(R.array.sharing_modes_new2);
		m_sharingModesRemArr = getResources().getStringArray(R.array.sharing_modes_rem_new2);
	}

	@Override
	public int getCount() {
		// The last entry of the mode name array gets no row; the row count must not exceed the
		// three icons in iconsArr.
		return m_sharingModesArr.length - 1;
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


		View layout = convertView;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);

			layout = inflater.inflate(R.layout.other_file_prop_item, null);
		}

		ImageView imgV = (ImageView) layout.findViewById(R.id.lst_shr_mode_item_pic);
		ImageView flagV = (ImageView) layout.findViewById(R.id.lst_chekingFlagImgV);
		TextView mode = (TextView) layout.findViewById(R.id.lst_shr_mode_name);
		TextView remark = (TextView) layout.findViewById(R.id.lst_shr_mode_rem);
		imgV.setImageDrawable(getResources().getDrawable(iconsArr[position]));
		// Flags the row of the static mode, so a remembered mode shows as chosen when the screen
		// reopens.
		flagV.setSelected(m_sharingMode == position);
		mode.setText(m_sharingModesArr[position]);
		remark.setText(m_sharingModesRemArr[position]);
		return layout;
	}

	public void setSelection(int mode) {
		m_sharingMode = mode;
		notifyDataSetChanged();
	}
}


/**
 * Reads or downloads the lists on a worker thread, then builds the rows on the UI thread in
 * onPostExecute.
 */
private class GetListsAsync extends AsyncTask<LinearLayout, Void, ArrayList<ArrayList<String>> > {

	private String m_destFolder;

	/**
	 * Field positions within a "|#|"-separated line: the folder path is the fourth field and the
	 * playlist name the third.
	 */
	private final int PATH_NUM = 3;
	private final int PLAYLIST_NAME = 2;

	private LinearLayout m_folderLst;
	private LinearLayout m_musicLst;
	/**
	 * Shown as soon as the task is constructed in onCreate, and dismissed in onPostExecute.
	 */
	private ProgressDialog dialog = ProgressDialog.show(FeedAddingActivity.this, "", 
			"Loading. Please wait...", true);


	@Override
	protected void onPreExecute() {

		// Any type other than 1 to 3, including the default 0, gives "Misc".
		switch (m_type) {
		case 1:
			m_destFolder = "Music";
			break;
		case 2:
			m_destFolder = "Video";
			break;
		case 3:
			m_destFolder = "Pictures";
			break;
		default:
			m_destFolder = "Misc";
			break;
		}
	}

	private ArrayList<String> getPlaylists(LinearLayout lay) {

		ArrayList<String> names = new ArrayList<String>();
		// Remembered so onPostExecute knows where to add the playlist rows.
		m_musicLst = lay;

		try {

			// use the cached list if present, otherwise download and cache it
			if (Storage.LISTS_MUSIC_PLAYLISTS_LIST.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(Storage.LISTS_MUSIC_PLAYLISTS_LIST));

				String line = null;
				while ((line = br.readLine()) != null) {
					if (line.length() != 0) {
						// The escapes make the separator the literal text "|#|"; a line with too
						// few fields throws, and the catch below then returns only the names read
						// so far.
						String[] strParts = line.split("\\|\\#\\|"); 
						names.add(strParts[PLAYLIST_NAME]);
					}
				}
				br.close();

			} else {

				// The cache file is created only once the server has answered, so a failed download
				// leaves none and a later run downloads again.
				Storage.LISTS_MUSIC_PLAYLISTS_LIST.getParentFile().mkdirs();
				String url = "https://media-share.example/m_lists.php?token=" + m_token;
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				response = client.execute(get);
				Storage.LISTS_MUSIC_PLAYLISTS_LIST.createNewFile();

				HttpEntity resEntityGet = response.getEntity();

				BufferedWriter writer = new BufferedWriter(new FileWriter(Storage.LISTS_MUSIC_PLAYLISTS_LIST));

				if (resEntityGet != null) {
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

					String line;
					while ((line = in.readLine()) != null) {
						if (line.length() != 0) {
							writer.append(line);
							writer.newLine();
							names.add(line.split("\\|\\#\\|")[PLAYLIST_NAME]);
						}
					}
				}
				writer.close();
			}

		} catch (Exception e) {
			// Any failure, download or parse, is only logged; the caller gets a possibly empty
			// list.
			e.printStackTrace();
		}

		return names;
	}

	private ArrayList<String> getFolders(LinearLayout lay) {

		ArrayList<String> names = new ArrayList<String>();
		m_folderLst = lay;

		try {

			// use the cached list if present, otherwise download and cache it
			if (Storage.LISTS_ALL_ALBUMS.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(Storage.LISTS_ALL_ALBUMS));

				String line = null;
				int num = 0;
				while ((line = br.readLine()) != null) {
					if (line.length() != 0) {
						String[] strParts = line.split("\\|\\#\\|"); 

						// Rows whose first field is "XXX" are skipped and not counted, so num
						// stays equal to the row's position in names and in the folder layout.
						if (!strParts[0].equals("XXX")) {

							String str = strParts[PATH_NUM];
							// With m_type 1, rows "XXX|#|..", "a|#|b|#|c|#|Pictures" and
							// "d|#|e|#|f|#|Music" yield names [Pictures, Music] and m_folderIdx 1.
							if (str.equals(m_destFolder)) {
								m_folder = str;
								m_folderIdx = num;
							}
							num++;
							names.add(str);
						}
					}
				}
				br.close();

			} else {

				// As for the playlists, the cache file is created only once the server has answered.
				Storage.LISTS_ALL_ALBUMS.getParentFile().mkdirs();
				ArrayList<NameValuePair> queryParams = new ArrayList<NameValuePair>();
				queryParams.add(new BasicNameValuePair("token", m_token));

				String url;
				// URLEncodedUtils escapes the token here, unlike the playlist request, which
				// appends it as is.
				url = "https://1.media-share.example/scripts/mgfolders.cgi?" + URLEncodedUtils.format(queryParams, null);

				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				response = client.execute(get);
				Storage.LISTS_ALL_ALBUMS.createNewFile();

				HttpEntity resEntityGet = response.getEntity();

				BufferedWriter writer = new BufferedWriter(new FileWriter(Storage.LISTS_ALL_ALBUMS));


				if (resEntityGet != null) {
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

					String line;
					int num = 0;
					while ((line = in.readLine()) != null) {
						if (line.length() != 0) {
							writer.append(line);
							writer.newLine();

							String[] strParts = line.split("\\|\\#\\|"); 


							// Same filtering and preselection as the cached branch, applied while
							// the response is copied to the cache.
							if (!strParts[0].equals("XXX")) {
								String str = strParts[PATH_NUM];
								if (str.equals(m_destFolder)) {
									m_folder = str;
									m_folderIdx = num;
								}
								num++;
								names.add(str);
							}
						}
					}
				}
				writer.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return names;
	}


	@Override
	protected ArrayList<ArrayList<String>>  doInBackground(LinearLayout... params) {

		// Holds the folder names first and, only when a playlist layout was passed, the playlist
		// names second.
		ArrayList<ArrayList<String>> resArr = new ArrayList<ArrayList<String>>();

		resArr.add(getFolders(params[0]));

		if (params[1] != null) {
			resArr.add(getPlaylists(params[1]));
		}

		return resArr;
	}

	@Override
	protected void onPostExecute(ArrayList<ArrayList<String>> result) {

		dialog.dismiss();

		ArrayList<String> list = result.get(0);
		FolderListAdapter adapter = new FolderListAdapter(FeedAddingActivity.this,
				list.toArray(new String[list.size()]), m_sharingMode);

		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, null);
			// Flags the folder that getFolders matched to the media kind, if any.
			if (i == m_folderIdx) {
				ImageView flagImg = (ImageView) item.findViewById(R.id.folder_lst_item_flag);
				flagImg.setSelected(true);
			}
			item.setOnClickListener(m_folderItemClickListener);
			item.setTag(new Integer(i));
			m_folderLst.addView(item);
		}

		// A second list exists only when playlists were requested.
		if (result.size() != 1) {

			ArrayList<String> musicLst = result.get(1);
			FolderListAdapter adapter1 = new FolderListAdapter(FeedAddingActivity.this,
					musicLst.toArray(new String[musicLst.size()]), -1);

			for (int i = 0; i < adapter1.getCount(); i++) {
				View item1 = adapter1.getView(i, null, null);
				item1.setOnClickListener(m_playlistItemClickListener);
				item1.setTag(new Integer(i));
				m_musicLst.addView(item1);
			}



			// Either list may have come back empty (its download failed): it then has no first row.
			View item = m_musicLst.getChildAt(0);
			if (item != null) {
				ImageView flagImg = (ImageView) item.findViewById(R.id.folder_lst_item_flag);
				flagImg.setSelected(true);
				TextView playName = (TextView) item.findViewById(R.id.folder_lst_item_name);
				m_playList = (String) playName.getText();
				m_playlistIdx = (Integer) item.getTag();
			}

			// When playlists are shown, the first folder row becomes the selection, replacing the
			// index matched in getFolders.
			item = m_folderLst.getChildAt(0);
			if (item != null) {
				ImageView flagImg = (ImageView) item.findViewById(R.id.folder_lst_item_flag);
				flagImg.setSelected(true);
				TextView folderName = (TextView) item.findViewById(R.id.folder_lst_item_name);
				m_folder = (String) folderName.getText();
				m_folderIdx = (Integer) item.getTag();
			}
		}
	}
}



@Override
public void onFriendsSelected(String selectedFriendsId) {
	// A null id list clears the stored friends but leaves mode 2 in place.
	m_friendList = selectedFriendsId;

	// An empty or blank selection falls back to mode 0 and clears the flags on rows 1 and 2.
	if (selectedFriendsId != null && m_friendList.trim().isEmpty()) {

		m_sharingMode = 0;
		View item = m_sharingModes.getChildAt(m_sharingMode);
		ImageView flagImg = (ImageView) item.findViewById(R.id.lst_chekingFlagImgV);
		flagImg.setSelected(true);

		View item2 = m_sharingModes.getChildAt(1);
		ImageView flagImg2 = (ImageView) item2.findViewById(R.id.lst_chekingFlagImgV);
		flagImg2.setSelected(false);

		item2 = m_sharingModes.getChildAt(2);
		flagImg2 = (ImageView) item2.findViewById(R.id.lst_chekingFlagImgV);
		flagImg2.setSelected(false);

		item = m_sharingModes.getChildAt(m_sharingMode);
		flagImg = (ImageView) item.findViewById(R.id.lst_chekingFlagImgV);
		flagImg.setSelected(false);
	}
}
}

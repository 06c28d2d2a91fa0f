/*
 * Shows one file's properties screen: its name, a list of sharing modes and Save/Delete actions.
 * The file's index arrives as the "filenum" extra in onCreate, but the lists are filled only once
 * the bound SnoxterService connects, because the rows and their clicks read the file manager taken
 * from its binder. Picking a sharing mode updates the shared m_sharingMode field, which the mode
 * adapter reads to draw its check flag, and then either tells the file manager directly, opens a
 * friend picker whose answer returns through onFriendsSelected, or starts a direct link task. Save
 * and Delete run their network work in background tasks behind a progress dialog.
 */
package com.caltefen.snoxter.content.misc;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.content.DirectLinkCreator;
import com.caltefen.snoxter.facebook.SelectedFriendsDialogFragment;
import com.caltefen.snoxter.service.ContentManager;
import com.caltefen.snoxter.service.ContentManager.ItemDescription;
import com.caltefen.snoxter.service.DataUploader;
import com.caltefen.snoxter.service.OtherDocsDefaultManager;
import com.caltefen.snoxter.service.SnoxterService;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ServerUtilities;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class FilePropertyActivity extends FragmentActivity implements ServiceConnection, SelectedFriendsDialogFragment.OnFriendsSelectedListener{

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected.
	 */
	private SnoxterService.LocalBinder 	m_sharBinder;
	/**
	 * Keeps onStart and onStop from binding or unbinding twice; it is set right after bindService
	 * is called, whatever that call returns.
	 */
	private boolean						m_isBound;
	/**
	 * Source of the file's name, description, token and sharing mode; it is null until the service
	 * connects.
	 */
	private OtherDocsDefaultManager 			m_fileMng;
	private ListView					m_modesList,m_actionsList;
	/**
	 * Index of the file in the file manager's description lists. It defaults to -1 when the extra
	 * is missing, and every list lookup below needs a valid index.
	 */
	private int 						m_selectedFileNum;
	protected String					m_fbToken;
	protected long						enqueue = -1L;
	/** file actions */
	private final int ACTION_SAVE = 0, ACTION_DELETE = 1;

	
	
	/**
	 * One progress dialog field shared by the save and delete tasks; each flow creates a new
	 * dialog before its task starts.
	 */
	ProgressDialog pd;	private Context m_context;
	
	
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		             WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.other_file_properties);
		m_context = this;
		m_selectedFileNum = getIntent().getIntExtra("filenum", -1);
		Button   doneBtn  = (Button)findViewById(R.id.chngShModeBtn);
		doneBtn.setOnClickListener(new View.OnClickListener() {			
			@Override public void onClick(View v) {
				FilePropertyActivity.this.finish();				
			}
		});
		dm = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
	}	
	
	
	/**
	 * Binds in onStart and unbinds in onStop, so the binder is only held while the screen is
	 * visible.
	 */
	@Override public void onStart() {
		super.onStart();			
		if (!m_isBound) {
			Intent serviceIntent = new Intent(this, SnoxterService.class);
			bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
			m_isBound = true;
		} 
	}

	@Override public void onStop() {
		super.onStop();		
		if (m_isBound) {
			unbindService(this);
			m_isBound = false;
		}
	}


	@Override protected void onPause() {
		// Sets the exit animation for the screen that is leaving.
		overridePendingTransition(R.anim.pull_in_from_left, R.anim.pull_out_to_right);
		super.onPause();
	}
	/** Used to report service connection completed, but binding across process not supported */
	@Override public void onServiceConnected(ComponentName className, IBinder service) {
		// The cast only works for a service in the same process, because the binder must be the
		// service's LocalBinder.
		m_sharBinder = (SnoxterService.LocalBinder) service;
		m_fbToken = m_sharBinder.getFacebookToken();
		m_fileMng = m_sharBinder.getFilesManager();
		m_sharingMode = m_fileMng.getSharingMode(m_selectedFileNum);
		m_modesList = (ListView)FilePropertyActivity.this.findViewById(R.id.fileSharingMode);
		m_modesList.setCacheColorHint(0);		
		// The mode list uses the adapter variant with sharing plus only when the file is already
		// in SHARING_MODE_FRIEND_PLUS.
		SharingModeListAdapter adapter = new SharingModeListAdapter(this, m_sharingMode == SHARING_MODE_FRIEND_PLUS);
		m_modesList.setAdapter(adapter);
		m_modesList.setOnItemClickListener(m_itmClkListener);
		TextView fileName = (TextView)FilePropertyActivity.this.findViewById(R.id.fileNameTView);
		fileName.setText(m_fileMng.getFileName(m_selectedFileNum));
		m_actionsList = (ListView)FilePropertyActivity.this.findViewById(R.id.file_actions);
		m_actionsList.setCacheColorHint(0);
		m_actionsList.setAdapter(new ActionsAdapter(this));
		m_actionsList.setOnItemClickListener(new OnItemClickListener() { 

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						                int pos, long p) {
					// Both actions need the network, so nothing starts while offline; only a toast
					// is shown.
					if(ShariumUtils.isOnline()){
						ItemDescription descr = m_fileMng.getItemDescriptionList().get(m_selectedFileNum);
						// This token comes from the file manager, not from the "pref" preferences
						// that the sharing-mode code reads.
						String token = m_fileMng.getToken();	
						switch (pos) {
						case ACTION_SAVE:		
							pd = new ProgressDialog(m_context);
							new AsyncTask<String,Void,Void>(){
								protected void onPreExecute(){
									pd.setMessage("Saving file...");
									pd.show();									
								}								
								@Override
								protected Void doInBackground(String... args) {
									ItemDescription descr = m_fileMng.getItemDescriptionList().get(m_selectedFileNum);			
									String[] tokenParts   = token.split("\\.");														 
									Integer  DIR 		  = Integer.parseInt(tokenParts[1].substring(tokenParts[1].length()-3));										
									String url            = "https://" 
		                                                    + tokenParts[2] + ".filehub.example/users/" 
		                                                    + DIR.toString() + "/" + tokenParts[1] 
		                                                    + "/" + descr.fullName + "?PHPSESSID=" + tokenParts[0];
									// the session id is kept out of the log
									Logger.log(this, url.substring(0, url.lastIndexOf("?PHPSESSID=")));
									// Only queues the download; the progress dialog is dismissed
									// in onPostExecute once this call returns.
									addFileToDownloadQueue(url, descr);
									return null;
								}
								
								
								@Override
								protected void onPostExecute(Void result) {		
						            if (pd.isShowing()) 
						                pd.dismiss();											
									super.onPostExecute(result);
								}									
							}.execute();
							break;
						case ACTION_DELETE:
							// Passes the token and the file's hash as args[0] and args[1] of the
							// confirm dialog's delete task.
							alertDialog(token, descr.hash).show();
							break;
						}; 

					}else{
						Toast.makeText(m_context, "No internet connection", Toast.LENGTH_SHORT).show();
					}
				}
			});		
	}



	/**
	 * Saves into the public Downloads folder, using the second slash-separated segment of the full
	 * name as the file name: "album/a.pdf" becomes "a.pdf". The name must contain a slash, or
	 * indexing [1] throws.
	 */
	private void addFileToDownloadQueue(String from, ItemDescription descr) {
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), descr.fullName.split("\\/")[1]);				
		CachingManager.getInstance().addSimpleTaskToCachingQueue(from, descr.hash, f, DataUploader.DataType.OTHER_FILES);
	}	
	
	/**
	 * Builds, but does not show, a Yes/No confirmation; Yes deletes the file on the server, from
	 * the album's list file and from the in-memory list, and then closes the screen.
	 */
	private AlertDialog.Builder alertDialog(final String...args){
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage("Are you sure?");		
		ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				pd = new ProgressDialog(m_context);
				if(pd.isShowing()){
					pd.dismiss();
				}
				new AsyncTask<String,Void,Void>(){
					protected void onPreExecute(){						
						pd.setMessage("Deleting file...");
						pd.show();	
					}
					@Override
					protected Void doInBackground(String...args) {																
						 // The host's subdomain is the third dot-separated part of the token, as
						 // in the save URL.
						 ServerUtilities.getResponseFromURL("https://" + args[0].split("\\.")[2] 
									                       + ".filehub.example/scripts/mdel.cgi?token=" + args[0]
									                       + "&hash="+args[1]);
						 // the album's saved list loses the file too (the list is read from it on return)
						 try {
							 ShariumUtils.removeListItem(Arrays.asList(args[1]), new File(Storage.LISTS_MISC_DIR, m_fileMng.getCurrentAlbum() + ".list"));
						 } catch (IOException e) {
							 // A failure to rewrite the list file is only logged; the in-memory
							 // removal and finish() still happen.
							 Logger.log(this, e.getMessage());
						 }
							return null;
					}
					protected void onPostExecute(Void result){
						if(pd.isShowing()){
							pd.dismiss();
						}
						// Runs on the UI thread after the server call and removes the entry at
						// this screen's index, then refreshes the file manager's adapter so the
						// calling list drops the row.
						m_fileMng.getItemDescriptionList().remove(m_selectedFileNum);
						m_fileMng.getAdapter().notifyDataSetChanged();
						finish();
						super.onPostExecute(result);
					}
				}.execute(args);		
			}			
		});		
		ad.setNegativeButton("No", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});		
		return ad;
	}
	protected DownloadManager dm;
	 
		
		/**
		 * Same server delete as the Delete action, but after success it only finishes. It leaves
		 * the album's list file and the in-memory list unchanged.
		 */
		public void deleteImage(){
			if(ShariumUtils.isOnline()){
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setMessage("Are you sure?");
				ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The hash and token are read when Yes is pressed, not when the dialog is
						// built.
						ItemDescription descr = m_fileMng.getItemDescriptionList().get(m_selectedFileNum);
						final String hash = descr.hash;
						final String token = m_fileMng.getToken();									
						new AsyncTask<Void,Void,Void>(){
							@Override
							protected Void doInBackground(Void... params) {																
								 ServerUtilities.getResponseFromURL("https://" + token.split("\\.")[2] 
											                       + ".filehub.example/scripts/mdel.cgi?token=" + token
											                       + "&hash="+hash);
									return null;
							}
							protected void onPostExecute(Void result){
								finish();
								super.onPostExecute(result);
							};					
						}.execute();
					}
				});
				ad.setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				ad.show();
			}else{
				Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
			}
			}	
	
	
	@Override public void onServiceDisconnected(ComponentName name) {
		m_sharBinder = null;
	}
	
	/**
	 * Reads the token from the "pref" preferences, defaulting to an empty string, and hands it,
	 * with the file's hash and unlink value, to a DirectLinkCreator task.
	 */
	public void startDefaultAppOrPromptUserForSelection(){
	    String filetoken = getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", "");			
		/** instantiate the task and start it */
		DirectLinkCreator task = new DirectLinkCreator(this, filetoken, m_fileMng.getItemDescriptionList().get(m_selectedFileNum).hash,
				                                       m_fileMng.getItemDescriptionList().get(m_selectedFileNum).unlink);
		task.execute();
	}	
	/**
	 * Handles a tap on a sharing-mode row. The row position is the mode number, so the SHARING_
	 * constants below must match the row order of the mode adapter.
	 */
	private OnItemClickListener m_itmClkListener = new OnItemClickListener()
	{
		    public static final String HTTPS_THESHARIUM_COM_UPDA_M_PHP_TOKEN = "https://filehub.example/upda-m.php?token=";

			@Override
			public void onItemClick(AdapterView<?> adapterView, View item, int position, long id) 
			{
				// Reads the file from the current album's list, while the action handlers read
				// getItemDescriptionList(); both use the same index.
				ItemDescription descr = m_fileMng.getItemPerAlbumDescriptionLists().get(m_fileMng.getCurrentAlbum()).get(m_selectedFileNum);
				SharingModeListAdapter adp = (SharingModeListAdapter)adapterView.getAdapter();
				m_sharingMode = position;
				// Updates the shared mode field and redraws the rows so the check flag moves
				// before the mode is applied.
				adp.setSelection(m_sharingMode);
				switch (position) 
				{
				case SHARING_MODE_PRIVATE:
					m_fileMng.changeSharingMode(m_selectedFileNum,m_sharingMode);
					break;
				case SHARING_MODE_ALL:
	    			m_fileMng.changeSharingMode(m_selectedFileNum,m_sharingMode);					
					break;
				case SHARING_MODE_SELECTED_FRIENDS:					
					final String token = FilePropertyActivity.this.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null);
					String url = HTTPS_THESHARIUM_COM_UPDA_M_PHP_TOKEN +token;
					// The URL stops after "new=" and is passed to the friend dialog unfinished.
					url = url + "&hash=" + descr.hash + "&old=" + descr.shared + "&new=";
										  
					ArrayList<String> friends = new ArrayList<String>();
					
					// The dialog is prefilled with the file's stored friend list when it is
					// already shared with selected friends. Otherwise it uses the comma-separated
					// ids last chosen on this screen.
					if(descr.shared.equals("selected") && descr.selectedFriends.length > 0 )
						friends = new ArrayList<String> (Arrays.asList(descr.selectedFriends));
										
					if( friends.isEmpty() && (m_friends != null && !m_friends.isEmpty()))
						friends = new ArrayList<String> (Arrays.asList(m_friends.split("\\,")));
					
					
				    // Its answer comes back through onFriendsSelected on this activity.
				    SelectedFriendsDialogFragment f = SelectedFriendsDialogFragment.newInstance(friends, url, -1);
                    f.setOnFriendsListener(FilePropertyActivity.this);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();		
		            f.show(ft, "dialog");
					break;
				case SHARING_DIRECT_LINK:
					startDefaultAppOrPromptUserForSelection();
					break;
				case SHARING_MODE_FRIEND_PLUS:
					m_fileMng.changeSharingMode(m_selectedFileNum,m_sharingMode);
					break;
				}
			}		
	};
	
	

	/**
	 * Each constant is a compile-time constant, which lets the listener use it as a switch case.
	 */
	public final int 			SHARING_MODE_PRIVATE = 0;
	public final int 			SHARING_MODE_ALL = 1;
	public final int 			SHARING_MODE_SELECTED_FRIENDS = 2;
	public final int 			SHARING_DIRECT_LINK = 3;
	public final int            SHARING_MODE_FRIEND_PLUS = 4;
	/**
	 * Starts as SHARING_MODE_ALL and is replaced by the file manager's value once the service
	 * connects.
	 */
	protected int				m_sharingMode = SHARING_MODE_ALL;
	/**
	 * Adapter listing the sharing modes of the file
	 * 
	 */
	class SharingModeListAdapter extends BaseAdapter
	{
		private Context   m_context;
		private String[]  m_sharingModesArr;
		private String[]  m_sharingModesRemArr;
		private boolean   m_withSharPlus;
		/**
		 * Icons are picked by row position, so this array needs at least as many entries as the
		 * chosen string array.
		 */
		private int[]     iconsArr = new int[]{R.drawable.sharing_only_me, 
				R.drawable.sharing_all_friends, 
				R.drawable.sharing_selected,
				R.drawable.sharing_friendsplus,
				android.R.drawable.ic_menu_share}; 

		/** Constructor
		 * @param _context the context used by the adapter
		 * @param withSharingPlus whether sharing plus is supported
		 * */
		public SharingModeListAdapter(Context _context, boolean withSharingPlus)
		{
			m_context = _context;			
			// The mode titles and their remarks come from paired arrays, and getView indexes both
			// by row position, so each pair must have the same length.
			m_sharingModesArr = withSharingPlus?m_context.getResources().getStringArray(R.array.sharing_modes):
				                                m_context.getResources().getStringArray(R.array.sharing_modes_new1);
			m_sharingModesRemArr = withSharingPlus?m_context.getResources().getStringArray(R.array.sharing_modes_rem):
				                                   m_context.getResources().getStringArray(R.array.sharing_modes_rem_new1);			
		}
		
		@Override
		public int getCount() 
		{
			return m_sharingModesArr.length;
		}

		@Override
		public Object getItem(int position) 
		{
			return m_sharingModesArr[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View layout = convertView;
			if (layout == null) {
				LayoutInflater inflater = (LayoutInflater) m_context.getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = inflater.inflate(R.layout.other_file_prop_item,null);
			}
			
			ImageView imgV = (ImageView)layout.findViewById(R.id.lst_shr_mode_item_pic);		
			ImageView flagV = (ImageView)layout.findViewById(R.id.lst_chekingFlagImgV);		
			TextView mode = (TextView)layout.findViewById(R.id.lst_shr_mode_name);			
			TextView remark = (TextView)layout.findViewById(R.id.lst_shr_mode_rem);
			
			imgV.setImageDrawable(m_context.getResources().getDrawable( iconsArr[position]));
			mode.setText(m_sharingModesArr[position]);		
			remark.setText(m_sharingModesRemArr[position]);
			// A row is checked only when it matches the activity's current mode; the "Direct link"
			// row never shows a flag, since it starts an action rather than setting a mode.
			flagV.setSelected( m_sharingMode == position && (!m_sharingModesArr[position].contains("Direct link")));
			flagV.setVisibility(m_sharingModesArr[position].contains("Direct link")?ImageView.INVISIBLE:ImageView.VISIBLE);					
			return layout;
		}
		
		/**
		 * Writes the activity's m_sharingMode, not a field of the adapter, so the listener and
		 * onFriendsSelected both see the new value.
		 */
		public void setSelection(int _pos)
		{
			m_sharingMode = _pos;
			notifyDataSetChanged();
		}		
	}
	
	
	/**
	 * Last answer from the friend dialog, which is reused to prefill it on the next open.
	 */
	protected String                     m_friends;
	
	
	@Override
	public void onFriendsSelected(String selectedFriendsId) {
		this.m_friends = selectedFriendsId;
		if(m_friends == null){
			m_sharingMode = SHARING_MODE_ALL;
			m_fileMng.changeSharingMode(m_selectedFileNum,m_sharingMode);
			// performItemClick runs m_itmClkListener for that row as well, so the mode is applied
			// again and the adapter's check flag moves to it.
			m_modesList.performItemClick(m_modesList, m_sharingMode, m_modesList.getItemIdAtPosition(m_sharingMode));
			m_modesList.setSelection(m_sharingMode);
		}else if(m_friends.trim().isEmpty()){
			m_sharingMode = SHARING_MODE_PRIVATE;
			m_fileMng.changeSharingMode(m_selectedFileNum,m_sharingMode);
			m_modesList.performItemClick(m_modesList, m_sharingMode, m_modesList.getItemIdAtPosition(m_sharingMode));
			m_modesList.setSelection(m_sharingMode);
		}else{
			// m_sharingMode still holds SHARING_MODE_SELECTED_FRIENDS, set by the row click that
			// opened the dialog, and the dialog itself sends the ids to the server.
		}

	}
	
	/**
	 * Two fixed rows whose positions equal ACTION_SAVE and ACTION_DELETE; the icons and texts are
	 * indexed by the same position.
	 */
	private class ActionsAdapter extends BaseAdapter{
		int[] 			icons = {
									R.drawable.ic_menu_save,
				  					R.drawable.ic_menu_delete
				  					};
		Context   		context;
		String[] 		text = {"Save", "Delete"};

		ActionsAdapter(Context context) {
			this.context     = context;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View layout = convertView;
			if (layout == null) {
				LayoutInflater inflater = (LayoutInflater)this.context.getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = inflater.inflate(R.layout.other_file_prop_item, null);
			}	
			
			// Each row is set to fill the width and height given by the list.
			layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
			ImageView imgV = (ImageView)layout.findViewById(R.id.lst_shr_mode_item_pic);		
			ImageView flagV = (ImageView)layout.findViewById(R.id.lst_chekingFlagImgV);		
			TextView mode = (TextView)layout.findViewById(R.id.lst_shr_mode_name);			
			TextView remark = (TextView)layout.findViewById(R.id.lst_shr_mode_rem);
			
			// Action rows reuse the sharing-mode row layout but never show its check flag.
			flagV.setVisibility(ImageView.INVISIBLE);
			
			imgV.setImageDrawable(context.getResources().getDrawable( icons[position]));
			mode.setText(text[position]);		
			// The remark line repeats the title.
			remark.setText(text[position]);
			
			return layout;
		}
		@Override
		public int getCount() {
			// Must stay equal to the length of the icons and text arrays, since getView indexes
			// both by position.
			return 2;
		}
		@Override
		public Object getItem(int pos) {
			return pos;
		}
		@Override
		public long getItemId(int pos) {			
			return pos;
		}
		
	}
	
}

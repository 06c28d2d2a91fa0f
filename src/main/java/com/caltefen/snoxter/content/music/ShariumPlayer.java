/*
 * Shows the playlists and songs of a music manager in a pull-to-refresh expandable list, with a
 * play/pause button, a seek bar and status and time labels. onCreate takes the manager from the
 * host activity and registers a before-playing listener, and onCreateView builds the list and
 * controls only when that manager exists. A child click switches playlist and song, starts
 * playback and begins polling download progress. When the manager reports that playback is
 * starting, the listener sets the duration and seek bar range and starts a second poller for the
 * playback position. onPause unregisters the listener and stops the position poller, and onResume
 * registers it again and restores labels, pollers and selection once a song has started.
 */
package com.caltefen.snoxter.content.music;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.service.MusicManagerDefault;
import com.caltefen.snoxter.service.MusicManagerDefault.OnBeforePlayingListener;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Also acts as the list's child-click listener; onCreateView registers it only when a music
 * manager is available.
 */
public class ShariumPlayer extends Fragment implements OnChildClickListener {
	
	private final static String TAG = "Player";
	
	/**
	 * Static, so it is shared by every instance and survives fragment recreation; set to false the
	 * first time a song starts, and onResume restores player state only after that.
	 */
	private static boolean firstRun = true;
	
	/**
	 * Cached by getInstance; the public constructor can still create further instances that do not
	 * replace this one.
	 */
	private static ShariumPlayer instance = null;
	
	/**
	 * Taken from the host activity in onCreate; when null, onCreateView skips all list and control
	 * setup, and the lifecycle methods skip their manager calls.
	 */
	private MusicManagerDefault m_musicMng = null;
	
	private PullToRefreshExpandableListView m_PullRefreshListView;
    private ExpandableListView m_playlistsLst;
    private SeekBar m_SongSeekBar;
    private TextView m_playingTime;
    private TextView m_status;
    private ImageButton m_startPauseBtn;
    /**
     * Song length in the units getCurrentPosition returns, which SecInString formats as seconds;
     * -1 before any song and 0 while a clicked song is buffering, and it is used both as the seek
     * bar maximum and to scale the download percentage.
     */
    private int m_duration = -1;
    /**
     * Last position read by the playback poller, compared with the downloaded end when the user
     * drags the seek bar.
     */
    private int m_playingProgress = -1;
    
    private ProgressDownloadTask m_downloadingUpdater;
    private ProgressPlayingTask m_playingUpdater;
    
    private OnBeforePlayingListener m_beforePlayingListener;
    
    private int m_oldSong = -1;
    private int m_oldPlaylist = -1;
    
    /**
     * Adds a cache-mode icon to each playlist row and highlights the selected song in black, with
     * every other song in dark gray.
     */
    private class MusicListAdapter extends SimpleExpandableListAdapter {
    	/**
    	 * Selected group and child positions; -1 means nothing is selected, so no row matches and
    	 * all songs are gray.
    	 */
    	private int m_list = -1;
    	private int m_pos = -1;
    	private ViewGroup m_parent = null;

		/**
		 * The three constructors forward unchanged to the matching SimpleExpandableListAdapter
		 * constructors; initMusicList uses the single-group-layout form.
		 */
		public MusicListAdapter(Context context,
				List<? extends Map<String, ?>> groupData,
				int expandedGroupLayout, int collapsedGroupLayout,
				String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, int lastChildLayout, String[] childFrom,
				int[] childTo) {
			super(context, groupData, expandedGroupLayout, collapsedGroupLayout,
					groupFrom, groupTo, childData, childLayout, lastChildLayout,
					childFrom, childTo);
		}

		public MusicListAdapter(Context context,
				List<? extends Map<String, ?>> groupData,
				int expandedGroupLayout, int collapsedGroupLayout,
				String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, String[] childFrom, int[] childTo) {
			super(context, groupData, expandedGroupLayout, collapsedGroupLayout,
					groupFrom, groupTo, childData, childLayout, childFrom,
					childTo);
		}

		public MusicListAdapter(Context context,
				List<? extends Map<String, ?>> groupData, int groupLayout,
				String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, String[] childFrom, int[] childTo) {
			super(context, groupData, groupLayout, groupFrom, groupTo, childData,
					childLayout, childFrom, childTo);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v = super.getGroupView(groupPosition, isExpanded, convertView,
					parent);
			ImageView ib = (ImageView) v.findViewById(R.id.PlayListCache);
			// groupPosition is used directly as an index into getPlayListsArr, so group order must
			// match that list's order.
			String currCacheMode = m_musicMng.getPlayListsArr().get(groupPosition).cacheMode;
			// A cache mode of "1" shows the offline icon, and any other value shows the online
			// icon.
			ib.setImageDrawable(getResources().getDrawable(
					currCacheMode.equals("1") ? R.drawable.offline : R.drawable.online));
			// A new listener is made on every bind, so it holds the cache mode as it was when the
			// row was drawn.
			ib.setOnClickListener(new OnCacheChangeClickListener(ib, currCacheMode, groupPosition));
			return v;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View v = super.getChildView(groupPosition, childPosition,
					isLastChild, convertView, parent);

			TextView txt = (TextView) v.findViewById(R.id.SongName);
			// Both branches set a color because recycled row views keep the color of their
			// previous use.
			if(groupPosition == m_list && m_pos == childPosition)
				txt.setTextColor(getResources().getColor(android.R.color.black));
			else
				txt.setTextColor(getResources().getColor(android.R.color.darker_gray));
			return v;
		}
		
		/**
		 * notifyDataSetChanged rebinds the visible rows so getChildView recolors them for the new
		 * selection.
		 */
		public void setSelection(int group, int item)
		{
			m_list = group;
			m_pos = item;
			notifyDataSetChanged();
		}
		
		/**
		 * Runs setCachingMode for one playlist off the UI thread; a true result means the manager
		 * accepted the change.
		 */
		private class ChangeCacheModeTask extends AsyncTask<Void, Void, Boolean>
		{
			private ImageView m_iv;
			private int m_cm;
			private int m_idx;
			
			ChangeCacheModeTask(ImageView iv, int idx, int cm)
			{
				m_cm = cm;
				m_iv = iv;
				m_idx = idx;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return m_musicMng.setCachingMode(m_idx, m_cm);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// The icon is updated only when the change succeeded and this fragment is still
				// added. Otherwise the icon stays as it was.
				if(result && isAdded())
				{
					m_iv.setImageDrawable(getResources().getDrawable(m_cm == 0 ? R.drawable.offline : R.drawable.online));
					// Rebinding the group rows makes getGroupView read cacheMode from the manager
					// again and create listeners that hold the new mode.
					notifyDataSetChanged();
				}
			}
			
		}
		
		/**
		 * Asks by dialog whether a playlist should be cached; only an answer that differs from the
		 * current mode starts a ChangeCacheModeTask.
		 */
		private class OnCacheChangeClickListener implements OnClickListener
		{
			private String m_currCacheMode;
			private ImageView m_iv;
			private int m_idx;
			
			OnCacheChangeClickListener(ImageView iv, String currCacheMode, int idx)
			{
				m_currCacheMode = currCacheMode;
				m_iv = iv;
				m_idx = idx;
			}
			
			@Override
			public void onClick(View v) {
				Builder d = new Builder(getActivity());
				d.setTitle("Offline access");
				d.setMessage("Cache contents of this folder on the device for offline access?");
				final AlertDialog alert = d.create();
				d.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For example, with a current mode of "0", Yes starts a task with mode 1;
						// with "1", Yes does nothing.
						if(!m_currCacheMode.equals("1"))
						{
							new ChangeCacheModeTask(m_iv, m_idx, 1).execute();
							alert.dismiss();
						}
					}
				});
				d.setNegativeButton("No", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For example, with a current mode of "1", No starts a task with mode 0;
						// with "0", No does nothing.
						if(m_currCacheMode.equals("1"))
						{
							new ChangeCacheModeTask(m_iv, m_idx, 0).execute();
							alert.dismiss();
						}
					}
				});
				d.show();
			}
		}
		
    }
    
    
	/**
	 * Creates one shared instance on first call.
	 */
	public static ShariumPlayer getInstance() {
		if(instance == null)
			instance = new ShariumPlayer();
		return instance;
	}
	
	public ShariumPlayer()
	{
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(this, "============MUSIC PLAYER CREATE");
		// The host must be a ShariumMainActivity or this cast throws; getMusicMng may return null,
		// which the later lifecycle methods check.
		m_musicMng = ((ShariumMainActivity)getActivity()).getMusicMng();
		
		if(m_musicMng != null)
		{
			// Called by the manager with the song's duration when playback starts.
			m_beforePlayingListener = new OnBeforePlayingListener() {
				
				@Override
				public void onBeforePlaying(int songDuration)
				{
					// Expects m_downloadingUpdater to have been created by an earlier play
					// request; a poller that is finished or cancelled is replaced by a new one.
					if(m_downloadingUpdater.getStatus() != Status.RUNNING)
					{
						m_duration = 0;
						m_downloadingUpdater = new ProgressDownloadTask();
						m_downloadingUpdater.execute();
					}
					
					// Marks that a song has started, so later onResume calls restore the player
					// state.
					ShariumPlayer.firstRun = false;
					
					TextView txtView = (TextView) m_mainFragmentView.findViewById(R.id.songNameTxt);
			        txtView.setText(m_musicMng.getSongName(m_musicMng.getCurrentSong()));
		        	
		        	m_duration = songDuration;
		        	TextView songDurTxt = (TextView) m_mainFragmentView.findViewById(R.id.songDurationTxt);
		        	songDurTxt.setText(SecInString(m_duration));
		        	
		        	m_status.setText(getResources().getString(R.string.music_status_playing));
		        	// sb is looked up by the same id as m_SongSeekBar, so both calls enable the
		        	// same bar.
		        	SeekBar sb = (SeekBar) m_mainFragmentView.findViewById(R.id.songPosSb);
			        sb.setEnabled(true);
			        m_SongSeekBar.setEnabled(true);
			        // With the maximum equal to the duration, the positions from
			        // getCurrentPosition can be used directly as progress values.
			        m_SongSeekBar.setMax(m_duration);
		        	
		        	// The old position poller is cancelled first so that only one updates the bar.
		        	if(m_playingUpdater != null)
		        		m_playingUpdater.cancel(true);
		        	m_playingUpdater = new ProgressPlayingTask();
		        	m_playingUpdater.execute();
		        	
					m_startPauseBtn.setImageResource(R.drawable.audio_pause_hl);
					MusicListAdapter adapter = (MusicListAdapter) m_playlistsLst.getExpandableListAdapter();
					adapter.setSelection(m_musicMng.getCurrentPlaylist(), m_musicMng.getCurrentSong());
				}
			};
			m_musicMng.setOnBeforePlayingListener(m_beforePlayingListener);
		}
		
	}

	/**
	 * Root of the inflated layout; the listener, onResume and the click handlers find their views
	 * through it.
	 */
	private View m_mainFragmentView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.log(this, "============MUSIC PLAYER CREATE VIEW");
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		m_mainFragmentView = inflater.inflate(R.layout.player_fragment, container, false);
		
		m_PullRefreshListView = (PullToRefreshExpandableListView)m_mainFragmentView.findViewById(R.id.shariumMusicList);
		m_PullRefreshListView.setShowIndicator(false);
		
		// Without a manager, none of the list, buttons or labels below are set up, and only the
		// inflated layout is returned.
		if(m_musicMng != null)
		{
			// Set a listener to be invoked when the list should be refreshed.
			m_PullRefreshListView.setOnRefreshListener(new OnRefreshListener<ExpandableListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
					// upateLists runs on a worker thread; onPostExecute runs on the UI thread,
					// where the adapter is rebuilt.
					new AsyncTask<Void, Void, Void>()
					{
						protected Void doInBackground(Void... params) 
						{
							m_musicMng.upateLists();
							return null;
						}
						
						protected void onPostExecute(Void result) {
					        // initMusicList installs a new adapter whose selection starts at -1,
					        // so the highlight is cleared until setSelection is called again.
					        initMusicList();
				     		m_PullRefreshListView.onRefreshComplete();
				        };
					}.execute();
				}
			});
			
			// getRefreshableView gives the ExpandableListView inside the pull-to-refresh wrapper,
			// which is the view that holds the adapter and the listeners.
			m_playlistsLst = m_PullRefreshListView.getRefreshableView();
			// A transparent cache color hint keeps list rows from drawing an opaque background
			// while scrolling.
			m_playlistsLst.setCacheColorHint(Color.TRANSPARENT);
			m_playlistsLst.setOnChildClickListener(this);
			
			// initMusicList needs m_playlistsLst, which is assigned above; m_playingTime and
			// m_status are assigned after these calls, but they are read only in handlers that run
			// later.
			initSongProgressBar();
			initMusicList();
			initButtons();
						
			// The first playlist is opened by default; onResume expands the current playlist
			// instead once a song has started.
			m_playlistsLst.expandGroup(0);
			
		
			m_playingTime = (TextView) m_mainFragmentView.findViewById(R.id.songPlayingTimeTxt);
			
			m_status = (TextView) m_mainFragmentView.findViewById(R.id.bufStatusTxt);
		
		}
		return m_mainFragmentView;
	}
	
	@Override
	public void onPause() {
		Logger.log(this, "============MUSIC PLAYER PAUSE");
		
		if(m_musicMng != null)
		{
			// Unregistering stops the manager from updating this fragment's views while it is
			// paused; the download poller keeps running.
			m_musicMng.setOnBeforePlayingListener(null);
			if(m_playingUpdater != null)
				m_playingUpdater.cancel(true);
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		Logger.log(this, "============MUSIC PLAYER DESTROY");
		if(m_musicMng != null)
			m_musicMng.closeSocket();
		super.onDestroy();
	}
	
	
	@Override
	public void onResume() {
		Logger.log(this, "============MUSIC PLAYER RESUME");
		super.onResume();
		// The listener removed in onPause is set again.
		if(m_musicMng != null)
			m_musicMng.setOnBeforePlayingListener(m_beforePlayingListener);
		// Restores the labels and pollers only after a song has started at least once.
		if(m_musicMng != null && !firstRun)
		{
			TextView txtView = (TextView) m_mainFragmentView.findViewById(R.id.songNameTxt);
			
			// getSongName can throw for an out-of-range current song index, in which case the name
			// label is left unchanged.
			try {
				txtView.setText(m_musicMng.getSongName(m_musicMng.getCurrentSong()));
			} catch (ArrayIndexOutOfBoundsException e) {
				Logger.log(this, "Ex: " + (e != null ? e.getLocalizedMessage() : ""));
			}
			
			m_downloadingUpdater = new ProgressDownloadTask();
        	m_downloadingUpdater.execute();
			
			// The position poller is started only while playing; a paused song keeps the bar at
			// the position set below.
			if(!m_musicMng.isPlaying())
			{
				m_status.setText(getResources().getString(R.string.music_status_paused));
			}
			else
			{
				m_status.setText(getResources().getString(R.string.music_status_playing));
				m_playingUpdater = new ProgressPlayingTask();
	        	m_playingUpdater.execute();
			}
			
			int t = m_musicMng.getCurrentPosition();
			// A position of 0 leaves the seek bar as initSongProgressBar set it.
			if(t != 0)
			{
				m_playingTime.setText(SecInString(t));
				m_SongSeekBar.setProgress(t);
				m_SongSeekBar.setEnabled(true);
			}
			
			TextView songDurTxt = (TextView) m_mainFragmentView.findViewById(
					R.id.songDurationTxt);
			songDurTxt.setText(SecInString(m_musicMng.getSongDuration()));
			
			// In the playing branch the poller just started is already RUNNING, so this replaces
			// only an older, stopped poller, which can be the case in the paused branch.
			if(m_playingUpdater != null && m_playingUpdater.getStatus() != Status.RUNNING)
			{
				m_playingUpdater = new ProgressPlayingTask();
		    	m_playingUpdater.execute();
			}
			m_downloadingUpdater = new ProgressDownloadTask();
        	m_downloadingUpdater.execute();
			
        	// Highlights the current song and opens its playlist so the restored selection is
        	// visible.
        	int curList = m_musicMng.getCurrentPlaylist();
			MusicListAdapter adapter = (MusicListAdapter) m_playlistsLst.getExpandableListAdapter();
			adapter.setSelection(curList, m_musicMng.getCurrentSong());
			m_playlistsLst.expandGroup(curList);
		}
	}
	
	/**
	 * Switches playlist if needed, cancels both pollers, resets the bar, starts the clicked song
	 * and shows buffering until the before-playing listener reports the duration.
	 */
	@Override
	public boolean onChildClick(ExpandableListView expList, View v, int groupPos, int childPos, long id) {
		if(groupPos != m_musicMng.getCurrentPlaylist())
		{
			m_musicMng.setCurrentPlaylist(groupPos);
		}
		if(m_playingUpdater != null)
			m_playingUpdater.cancel(true);
			
		if(m_downloadingUpdater != null)	
			m_downloadingUpdater.cancel(true);
		
		m_SongSeekBar.setProgress(0);
		m_SongSeekBar.setSecondaryProgress(0);
		m_musicMng.setCurrentSong(childPos);
		m_musicMng.play();
		
		m_status.setText(getResources().getString(R.string.music_status_buffering));
		m_playingTime.setText("00:00");
		SeekBar sb = (SeekBar) m_mainFragmentView.findViewById(R.id.songPosSb);
		// The bar stays disabled while buffering; onBeforePlaying enables it again.
		sb.setEnabled(false);
		TextView txtView = (TextView) m_mainFragmentView.findViewById(R.id.songNameTxt);
		txtView.setText(m_musicMng.getSongName(childPos));
		// With a duration of 0, the download poller computes a progress of 0, and its stop test
		// needs a non-zero duration, so it keeps polling until the real duration arrives.
		m_duration = 0;
		m_downloadingUpdater = new ProgressDownloadTask();
    	// Passing an array holding one null is the same as passing no parameters, because
    	// doInBackground ignores its parameters.
    	m_downloadingUpdater.execute(new Void [] {null});
    	MusicListAdapter adapter = (MusicListAdapter) expList.getExpandableListAdapter();
		adapter.setSelection(groupPos, childPos);
		
		// Returning true marks the click as handled.
		return true;
	}

	
	protected void initButtons() 
	{
		m_startPauseBtn = (ImageButton) m_mainFragmentView.findViewById(R.id.playpauseBtn);
		// The icon reflects the playing state at the time the view is built.
		m_startPauseBtn.setImageResource(m_musicMng.isPlaying() ? R.drawable.audio_pause_hl : R.drawable.audio_play);
		m_startPauseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Taps do nothing while offline or when the manager reports no songs.
            	if(!ShariumUtils.isOnline() || m_musicMng.getSongsCount() == 0)
        			return;
            	
            	if (m_musicMng.isPlaying()) {
            		m_startPauseBtn.setImageResource(R.drawable.audio_play);
            		m_musicMng.pause();
                	m_status.setText(getResources().getString(R.string.music_status_paused));
            	} 
            	else 
            	{
            		m_startPauseBtn.setImageResource(R.drawable.audio_pause_hl);
                	m_musicMng.play();
                	TextView txtView = (TextView) m_mainFragmentView.findViewById(R.id.songNameTxt);
                	// The song name is filled in only if the label still shows the "not selected"
                	// placeholder text.
                	if(txtView.getText().equals(getResources().getString(R.string.music_song_not_selected)))
                		txtView.setText(m_musicMng.getSongName(m_musicMng.getCurrentSong()));
                	// Each poller is started only when none is running, so repeated taps do not
                	// stack pollers.
                	if(m_downloadingUpdater == null || m_downloadingUpdater.getStatus() != Status.RUNNING)
                	{
	    				m_downloadingUpdater = new ProgressDownloadTask();
	                	m_downloadingUpdater.execute();
                	}
                	m_status.setText(getResources().getString(R.string.music_status_playing));
                	if(m_playingUpdater == null || m_playingUpdater.getStatus() != Status.RUNNING)
	    			{
	                	m_playingUpdater = new ProgressPlayingTask();
	                	m_playingUpdater.execute();
	    			}
            	}
            }
        });		
	}
	
	/**
	 * Builds one group per playlist under the key "playlistName" and one child per song under
	 * "songName", in manager index order, so group and child positions from clicks can be passed
	 * straight back to the manager.
	 */
	protected void initMusicList() {
		// Initialize the data
		ArrayList<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
		int plCnt = m_musicMng.getPlaylistCount();
		for(int i=0; i<plCnt; i++)
		{
			Map<String, String> groupEl = new HashMap<String, String>();
			groupEl.put("playlistName", m_musicMng.getPlaylistName(i));
			groupData.add(groupEl);
		}
		String[] groupFrom = new String[] { "playlistName" };
		int[] groupTo = new int[] { R.id.PlaylistName };
		ArrayList<ArrayList<Map<String, String>>> childData =
			    new ArrayList<ArrayList<Map<String, String>>>();
		
		for(int i=0; i<plCnt; i++)
		{
			ArrayList<Map<String, String>> childDataItem = new ArrayList<Map<String, String>>();
			int songsCnt = m_musicMng.getSongsCount(i);
			for(int j=0; j<songsCnt; j++)
			{
				Map<String, String> songEl = new HashMap<String, String>();
				songEl.put("songName", m_musicMng.getSongName(i, j));
				childDataItem.add(songEl);
			}
			childData.add(childDataItem);			
		}
		String[] childFrom = new String[] { "songName" };
		int[] childTo = new int[] { R.id.SongName };
				
				
		// Set up our adapter
		SimpleExpandableListAdapter adapter = new MusicListAdapter(
				m_playlistsLst.getContext(), groupData,
				R.layout.playlistlayout, groupFrom,
				groupTo, childData, R.layout.songnamelayout,
				childFrom, childTo);
		m_playlistsLst.setAdapter(adapter);
		m_playlistsLst.setClickable(true);
		m_playlistsLst.setFocusable(true);
		
		m_playlistsLst.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click and stops expand or collapse; this happens
				// only when the clicked view's id is PlayListCache.
				return v.getId() == R.id.PlayListCache;
			}
		});
		
		m_playlistsLst.setOnGroupExpandListener(new OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});
		
	}
                    
	protected void initSongProgressBar() {
		m_SongSeekBar = (SeekBar) m_mainFragmentView.findViewById(R.id.songPosSb);
		// The bar stays disabled until a song starts playing.
		m_SongSeekBar.setEnabled(false);
	 
		m_SongSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek; the progress set by the position poller also triggers this
				// callback and is ignored here.
				if(fromUser)
				{
					// For example, with a downloaded end of 120 and a last polled position of 130,
					// a drag seeks to 120; with a last polled position of 50, a drag to 200 seeks
					// to 200.
					int downloadingProgress = seekBar.getSecondaryProgress();
					// m_playingProgress holds the last polled playback position. Once that has
					// reached the downloaded end, the player seeks to the downloaded end.
					// Otherwise it seeks to the position the user dragged to.
					if(m_playingProgress >= downloadingProgress) 
					{
						m_musicMng.setCurrentPosition(downloadingProgress);
					}
					else
						m_musicMng.setCurrentPosition(progress);
					Logger.log(this, TAG, "SeekBar progress: " + progress);
				}
			}
		});
	}
	
	/**
	 * Formats a count of seconds as h:mm:ss, leaving out the hour part when it is zero and padding
	 * minutes and seconds to two digits. For example, 3725 gives h=1, remainder 125, min=2, sec=5,
	 * so "1:02:05"; 65 gives "01:05". Hours are not padded.
	 */
	protected static String SecInString(int s)
	{
		int h = s / 3600;
		int tempmin = s % 3600;
		int min = tempmin/60;
		int sec = tempmin % 60;
		return new String(
				(h==0?"":h+":") +
				(min == 0?"00":(min<10?"0"+min:min)) +
				":" +
				(sec == 0?"00":(sec<10?"0"+sec:sec)));
	}
	
	
	/**
	 * Polls every 300 ms until cancelled; each update runs on the UI thread and moves the bar and
	 * time label to the manager's current position.
	 */
	private class ProgressPlayingTask extends AsyncTask<Void, Void, Void> {
      
		@Override
		protected Void doInBackground(Void... params) {
			while (!isCancelled()) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					// cancel(true) interrupts the sleep and lands here; publishProgress posts
					// nothing once the task is cancelled, and the loop exits on its next check.
					e.printStackTrace();
				}
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			m_playingProgress = m_musicMng.getCurrentPosition();
			m_SongSeekBar.setProgress(m_playingProgress);
			m_playingTime.setText(SecInString(m_playingProgress));
			super.onProgressUpdate(values);
		}		
	}
	
	
	private class ProgressDownloadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set on the UI thread once the download covers the whole duration, which ends the worker
		 * loop.
		 */
		private boolean m_stop = false;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the loop starts, clearing the previous song's
			// downloaded range.
			m_SongSeekBar.setSecondaryProgress(0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			while(!isCancelled() && !m_stop)
			{
				try {
					TimeUnit.MILLISECONDS.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				publishProgress();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			// Scales the download percentage to the duration, multiplying first so that integer
			// division truncates only once; for example, 40 percent of 250 gives 100.
			int progress = (m_musicMng.getDownloadingProgress()*m_duration)/100;
			m_SongSeekBar.setSecondaryProgress(progress);
			// For example, 100 percent of 250 gives 250, which equals the duration and stops
			// polling; while the duration is 0, polling never stops here.
			if(progress == m_duration && m_duration != 0)
			{
				m_stop=true;
			}
			super.onProgressUpdate(values);
		}
	}

}

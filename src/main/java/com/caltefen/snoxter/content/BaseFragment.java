/*
 * Shows a pull-to-refresh grid of album items, with the album picked from a spinner in a
 * FolderController child fragment and the data coming from a ContentManager obtained from the
 * bound SnoxterService. onStart binds the service. On connection the image or video manager is
 * chosen by subclass type, this fragment registers for album-loaded callbacks, and the spinner is
 * filled from the manager. Album loads, spinner picks and pulls each run as AsyncTasks: they blank
 * the grid behind a progress view, call the manager off the main thread, then set an adapter or a
 * "No files here" view and re-enable the controls. The static m_currentSpinnerSelection index,
 * shared by every instance, ties the spinner, the album description list and the cache button
 * together.
 */
package com.caltefen.snoxter.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.content.gallery.ImageGallery;
import com.caltefen.snoxter.content.gallery.VideoGallery;
import com.caltefen.snoxter.service.ContentManager;
import com.caltefen.snoxter.service.ContentManager.AlbumDescription;
import com.caltefen.snoxter.service.ContentManager.ItemDescription;
import com.caltefen.snoxter.service.SnoxterService;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.Vector;

/**
 * BaseFragment represents base fragment for gallery fragment. 
 */
public class BaseFragment extends Fragment implements AdapterView.OnItemClickListener, ContentManager.AlbumLoadedListener  {

	/**********************************************************
	 ********* INNER CLASSES SECTION
	 ************************************************************/


	/**
	 * An asynchronous task that switches the caching mode of the current album. 
	 */
	private class ChangeCacheTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Creates new ChangeCacheTask instance.
		 * 
		 */
		ChangeCacheTask(boolean isCached) {
			// The flag is written to the fragment, not the task, so onPostExecute and the
			// ChangeCacheTask started from the other dialog button share it.
			BaseFragment.this.m_isCached = isCached;
		}
		
		/**
		 * Invoked before task execution.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Mode 1 is requested when switching caching on (isCached false) and 0 when switching
			// it off, for the album at the shared spinner index.
			return BaseFragment.this.m_contentManager.setCachingMode(m_currentSpinnerSelection, 
					BaseFragment.this.m_isCached ? 0 : 1);
		}

		protected void onPostExecute(Boolean result) {
			if(result.booleanValue()) {
				Vector<AlbumDescription> d = BaseFragment.this.m_contentManager.getAlbumDescriptionList();
				AlbumDescription current = d.get(m_currentSpinnerSelection);
				// On success the stored mode is flipped rather than set to the requested value. A
				// Yes from mode 0 runs ChangeCacheTask(false), requests 1, turns 0 into 1 and
				// shows the offline icon. A No from mode 1 requests 0, turns 1 into 0 and shows
				// the online icon.
				current.cacheMode = current.cacheMode == 0? 1 : 0;
				
				d.set(m_currentSpinnerSelection, current);
				BaseFragment.this.m_contentManager.setAlbumDescriptionList(d);
				
				m_foldController.m_cacheButton.setImageDrawable(getResources().getDrawable(
						BaseFragment.this.m_isCached ? R.drawable.online : R.drawable.offline));
			}
			super.onPostExecute(result);
		}
	}


	/**
	 * SelectSpinnerAlbumTask represents an asynchronous task that performs 
	 * selecting album artifacts.
	 * 
     */
	private class SelectSpinnerAlbumTask extends AsyncTask<Boolean, Integer, Void> {
		/**
		 * Index into the manager's album list, already clamped by the spinner listener before the
		 * task is built.
		 */
		private int m_pos;

        public SelectSpinnerAlbumTask(int pos) {
			this.m_pos = pos;
		}

        @Override
		protected void onPreExecute() {
            // The progress view only appears while the grid is empty, so the adapter is cleared
            // right after it is set as the empty view. The spinner and pulls are blocked until
            // onPostExecute.
            setProgressBar();
            m_gridView.setAdapter(null);
            m_foldController.m_spinner.setClickable(false);
            m_contentGrid.setPullToRefreshEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Boolean... isFirstLaunch) {
			// Runs on the worker thread; the manager fills its per-album item lists, which
			// onPostExecute reads by album name.
			m_contentManager.selectAlbum(m_pos);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// m_currentAlbum was set by the spinner listener before execute. If it is null, the
			// grid stays empty and only pull-to-refresh is turned back on.
			if(m_currentAlbum != null) {
		    	m_pb.setVisibility(View.GONE);
				Vector<ItemDescription> descr = 
							m_contentManager.getItemPerAlbumDescriptionLists().get(m_currentAlbum);
				// A missing or empty item list replaces the progress view with a centered "No
				// files here" text as the grid's empty view.
				if(descr == null || descr.size() == 0) {
					TextView tv2 = new TextView(m_context);
					tv2.setGravity(Gravity.CENTER);
					tv2.setText(NO_FILES_HERE);
					m_contentGrid.setEmptyView(tv2);
				} else {
					// The manager builds its adapter for this album, and the grid takes that same
					// adapter instance.
					m_contentManager.setAdapter(m_currentAlbum);
					m_gridView.setAdapter(m_contentManager.getAdapter());
					m_contentManager.getAdapter().notifyDataSetChanged();
				}
		    	m_foldController.m_spinner.setClickable(true);
		    	// The spinner stays disabled while the manager holds no per-album item lists.
		    	m_foldController.m_spinner.setEnabled(m_contentManager.getItemPerAlbumDescriptionLists().size() == 0 ? false : true);
		    	setCacheButton();
			}
			
        	// Re-enabled even when no album was selected, so the user can always pull to retry.
        	m_contentGrid.setPullToRefreshEnabled(true);
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			m_pb.setProgress(values[0]);
		}
	}
	
	
	/**
	 * Asynchronous task that updates data on pull-to-refresh.
	 */
	protected class OnRefreshUpdateDataTask extends AsyncTask<Void, Void, Void> {
		private static final String NO_FILES_HERE = "No files here";
		private Context m_context;

		OnRefreshUpdateDataTask(Context context){
			m_context = context;
		}

		@Override
		protected void onPreExecute() {
			m_foldController.m_spinner.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reloads data for the album at the shared index on the worker thread; the album count
			// can change as a result.
			m_contentManager.updateData(m_currentSpinnerSelection);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Clamps the shared index to the new album count, for example index 5 with 3 albums
			// becomes 2. With no albums it stops at -1.
			while(m_currentSpinnerSelection >= m_contentManager.getAlbumsCount()) {
				m_currentSpinnerSelection--;
			}

			if(m_contentManager != null) {
				// Emptiness is judged by the static album list in ContentManager, not by this
				// manager's album count.
				if(ContentManager.m_allAlbums == null || ContentManager.m_allAlbums.size() == 0) {
					setEmptyGallery();
				} else {
					setGallery();
				}
			}
			// Stops the pull indicator in both branches, and the spinner is then enabled only if
			// item lists exist.
			m_contentGrid.onRefreshComplete();
			
			m_foldController.m_spinner.setEnabled(m_contentManager.getItemPerAlbumDescriptionLists().size() == 0 ? false : true);
			
			super.onPostExecute(v);
		}
	}

	/**
	 * Fills the grid after an album-loaded callback, started only through the handler. It selects
	 * the first album in the background, or reloads data when no albums exist, then shows album 0.
	 */
	private class Updater extends AsyncTask<Integer, Void, Void>{

		@Override
		protected Void doInBackground(Integer... params) {
			while(!m_isBoundShariumService && m_contentManager == null) {};
			
			// The spinner is still disabled until an earlier load succeeded, so work is done only
			// on a first fill. With albums present the first one is loaded, otherwise a full
			// update is requested.
			if(!m_foldController.m_spinner.isEnabled()) {
				if(ContentManager.m_allAlbums != null && ContentManager.m_allAlbums.size() > 0 && 
					m_contentManager.m_albumList.size() > 0) {
					m_contentManager.selectAlbum(0);
				} else {	
					m_contentManager.updateData(m_currentSpinnerSelection);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Same clamping as after a pull, because the background step may have changed the
			// album count.
			while(m_currentSpinnerSelection >= m_contentManager.getAlbumsCount()) {
				m_currentSpinnerSelection--;
			}
	    	m_pb.setVisibility(View.GONE);
			// The grid always shows the first album name after this task, whatever the shared
			// spinner index is.
			m_currentAlbum = m_contentManager.getAlbumNames().get(0);
			if (m_currentAlbum != null) {
		    	m_pb.setVisibility(View.GONE);		    	
				Vector<ItemDescription> descr = 
							m_contentManager.getItemPerAlbumDescriptionLists().get(m_currentAlbum);
				if(descr == null || descr.size() == 0) {
					TextView tv2 = new TextView(m_context);
					tv2.setGravity(Gravity.CENTER);
					tv2.setText(NO_FILES_HERE);
					m_contentGrid.setEmptyView(tv2);
				} else {
					setGallery();
				}

		    	m_foldController.m_spinner.setClickable(true);
		    	m_foldController.m_spinner.setEnabled(m_contentManager.getItemPerAlbumDescriptionLists().size() == 0 ? false : true);

	            // Unlike SelectSpinnerAlbumTask, pull-to-refresh is re-enabled here only when a
	            // first album name exists.
	            m_contentGrid.setPullToRefreshEnabled(true);
		    	
		    	setCacheButton();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBar();
            m_gridView.setAdapter(null);
            m_foldController.m_spinner.setClickable(false);
            m_contentGrid.setPullToRefreshEnabled(false);
		}
		
	}
	
	/**
	 * Class that implements spinner selection listener
	 */
	protected class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public SpinnerItemSelectedListener() {
		}

		@Override
		public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {			
            // Clamps the spinner position to the manager's album count, for example position 4
            // with 4 albums becomes 3.
            while(pos >= m_contentManager.getAlbumsCount()) {
                   pos--;
            }
			Logger.log(this, String.valueOf(pos));

            m_currentAlbum = m_contentManager.getAlbumNames().get(pos);
            m_contentManager.setCurrentAlbum(m_currentAlbum);
            // A new task is made on each selection, and the field keeps only the latest one for
            // onDestroyView and the pull listener.
            m_getAlbumTask = new SelectSpinnerAlbumTask(pos);
            m_getAlbumTask.execute(false);
			if(view != null) {
				m_spinnerText = ((TextView)view.findViewById(R.id.gallery_spinner_item));
				if (m_currentAlbum != null) {
					// Builds the label from the manager prefix, the album name and, except for the
					// "Latest" album, its item count. "Pictures: " with album Trip of 12 items
					// gives "Pictures: Trip (12) ".
					m_spinnerText.setText(
							new StringBuilder(String.valueOf(m_currentManager)).append(m_currentAlbum).
							append(m_currentAlbum.equals(LAST_SPINNER_ITEM) ? BaseFragment.EMPTY:
								COUNT_PREFIX + m_contentManager.getItemCount(m_currentAlbum) + COUNT_SUFFIX)
								.toString());
					m_spinnerText.clearFocus();
					
			    	// The shared index takes the spinner's own selected position, not the clamped
			    	// pos. It is persisted under a different key than the one onSaveInstanceState
			    	// writes.
			    	m_currentSpinnerSelection = m_foldController.m_spinner.getSelectedItemPosition();
			    	//save current selection to internal preferences
			    	m_context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(SHAREDPREF_CURRENT_SPINNERITEM, m_currentSpinnerSelection).commit();

			    	// Albums whose description hash is the virtual marker get no cache button.
			    	m_foldController.m_cacheButton.setVisibility(m_contentManager.getAlbumDescriptionList().get(m_currentSpinnerSelection).hash.equals(BaseFragment.VIRTUAL_HASH) ?
			    			View.INVISIBLE : View.VISIBLE);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {	
		}
	}
    
	/**********************************************************
	 ********* VARIABLES SECTION
	 ************************************************************/
	
	protected final String LAST_SPINNER_ITEM = "Latest";	
	
	private static final String NO_FILES_HERE = "No files here";
	private static final String ITS_FUCKING_CLICKED = "Its fucking clicked";
	private static final String EMPTY = "";
	private static final String COUNT_PREFIX = " (";
	private static final String COUNT_SUFFIX = ") ";
	/**
	 * Hash value that marks an album description as virtual. Those albums hide the cache button
	 * and set m_isCachingDenied.
	 */
	private static final String VIRTUAL_HASH = "XXX";

	private static final String NO_INTERNET_CONNECTION = "No internet connection";
	
	/**
	 * Set only in onServiceConnected. Until then the tasks and listeners that use it cannot run
	 * safely.
	 */
	public ContentManager m_contentManager;

	protected GridView m_gridView;
	protected PullToRefreshGridView m_contentGrid;
	protected Boolean m_isFirstLaunch = true;
	protected String m_currentAlbum;
	protected String m_currentManager;
	protected SelectSpinnerAlbumTask m_getAlbumTask;
	protected ProgressBar m_pb;
	protected TextView m_spinnerText;
	/**
	 * Child fragment holding the album spinner and cache button. It is replaced by a new instance
	 * each time setFolderSpinner runs.
	 */
	private FolderController	m_foldController;
	protected boolean m_isCachingDenied;
	protected boolean m_isCached;
	/**
	 * True as soon as bindService is called, before the connection arrives, and cleared in onStop
	 * after unbinding.
	 */
	private boolean m_isBoundShariumService;
	Updater m_updater;
	protected OnRefreshUpdateDataTask m_refreshTask;
	SnoxterService.LocalBinder m_boundShariumService;
	private int m_itemsColumNumber;
	protected Context m_context;

	/**
	 * Static, so the image and video galleries and every other instance read and write one
	 * selection. It indexes the album description list.
	 */
	private static int m_currentSpinnerSelection = 0;
	private static final String PREF = "pref";
	private final String SHAREDPREF_CURRENT_SPINNERITEM = "currentSpinnerItem";
	private static final String SPINNER_SELECTION = "spinner_selection";
	protected final String IMAGE_MANAGER_NAME = "Pictures: ";
	protected final String VIDEO_MANAGER_NAME = "Videos: ";

	//Handler which starts the album updater
	Handler handler = 
			new  Handler(){
				// Messages 0 and 1 both start the Updater. Other codes are ignored.
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
							case 0:
							case 1:
								if(m_updater == null) {
									// A new Updater starts only while none exists, no pull refresh
									// task is running, and the fragment is attached. Nothing in
									// this class sets m_updater back to null.
									if(((m_refreshTask == null) || (m_refreshTask.getStatus() != SelectSpinnerAlbumTask.Status.RUNNING)) && !isDetached()) {
										m_updater = new Updater();
										m_updater.execute(new Integer(msg.what));
									}
								}
							break;
					}
			};};
	
	

	/**********************************************************
	 ********* METHODS SECTION
	 ************************************************************/


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.log(this, "============GALLERY ATTACHED");
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Logger.log(this, "============GALLERY CREATE");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        Logger.log(this, "============GALLERY CREATE VIEW");
        // The layout must contain the PullToRefreshGridView with id imageGallery. Its inner
        // GridView gets the item click listener.
        View v = inflater.inflate(R.layout.images_fragment, container, false);
		m_contentGrid = (PullToRefreshGridView) v.findViewById(R.id.imageGallery);

		m_contentGrid.setShowIndicator(false);
		m_contentGrid.setOnRefreshListener(onRefreshListener);
		m_gridView = m_contentGrid.getRefreshableView();
		// We get rid of grid bg hint
		m_gridView.setCacheColorHint(0);
		m_gridView.setOnItemClickListener(this);
		
		ContentManager.setColumns(m_context);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setFolderSpinner();
		
        Logger.log(this, "============GALLERY ACTIVITY CREATED");
	}

	@Override
	public void onStart() {
		super.onStart();
		
        Logger.log(this, "============GALLERY START");
		ContentManager.setColumns(m_context);
        // Binding goes through the Application context, and the flag blocks a second bind on later
        // starts until onStop clears it.
        if (this.getActivity() != null && !m_isBoundShariumService) {
        	Intent i = new Intent(this.getActivity(), SnoxterService.class);
			this.getActivity().getApplication().bindService(i, con, Context.BIND_AUTO_CREATE);
			m_isBoundShariumService = true;
        }
	}


	@Override
	public void onStop() {
		if (m_isBoundShariumService) {
			this.getActivity().getApplicationContext().unbindService(con);
			m_isBoundShariumService = false;
		}
        Logger.log(this, "============GALLERY STOP");
		super.onStop();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
        Logger.log(this, "============GALLERY DETACHED");
	}


	@Override
	public void onResume() {
		super.onResume();
		
		ContentManager.setColumns(m_context);
		// A folder controller is added again when none exists or when the existing one is no
		// longer attached after the view was recreated.
		if(m_foldController != null) {
			if(!m_foldController.isAdded()) {
				this.setFolderSpinner();
			}
		}else {
			this.setFolderSpinner();
		}
    	// A pull left running when the fragment went to the background is finished here so the
    	// indicator does not stay visible.
    	if (m_contentGrid != null && m_contentGrid.isRefreshing()) {
    		m_contentGrid.onRefreshComplete();
    		m_contentGrid.setRefreshing(false);
    	}

		// With albums already loaded, the loaded path runs again. It only starts the Updater if
		// the grid still lacks an album or adapter.
		if (m_contentManager != null && m_contentManager.getAlbumsCount() > 0) {
			onAlbumLoaded();
		}
        Logger.log(this, "============GALLERY RESUME");
	}

	@Override
	public void onPause() {
		super.onPause();
        Logger.log(this, "============GALLERY PAUSE");
	}


	@Override
	public void onDestroyView() {
		// Tasks are cancelled with interruption so their onPostExecute does not touch views that
		// are being destroyed.
		if(m_getAlbumTask != null) {
			m_getAlbumTask.cancel(true);
		}
		// the same for the album updater and a pull's refresh
		if(m_updater != null) m_updater.cancel(true);
		if(m_refreshTask != null) m_refreshTask.cancel(true);
        Logger.log(this, "============GALLERY DESTROY VIEW");
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		// Stores the shared index in private preferences under the spinner_selection key instead
		// of in the Bundle.
		m_context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(SPINNER_SELECTION, m_currentSpinnerSelection).commit();
		Logger.log(this, "============GALLERY SAVE STATE");
	}

	/**
	 * Sets empty spinner.
	 */
	private void setEmptyGallery() {
		// Shows a single "No albums loaded" entry and disables the spinner so it cannot be opened.
		m_foldController.m_spinner.setAdapter(
				new ArrayAdapter<String>(m_context, R.layout.folder_spinner_empty_tv, new String[] {"No albums loaded"}));
		m_foldController.m_spinner.setEnabled(false);
	}


	/**
	 * Sets gallery.
	 */
	private void setGallery() {
		// A new listener is set on each call. Setting the adapter afterwards can fire it for the
		// first item.
		m_foldController.m_spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener());
		
		m_contentManager.setCurrentAlbum(m_currentAlbum);
		m_foldController.m_spinner.setAdapter(m_contentManager.getSpinnerAdapter(m_context, R.layout.spinner_dropdown_item));
		// The chosen album is selected after the adapter, which resets the spinner to its first item;
		// the selection, which both galleries share, becomes this gallery's.
		int chosen = m_contentManager.getAlbumNames().indexOf(m_currentAlbum);
		// An index of 0 or -1 (album not found) leaves the spinner on its first item and keeps the
		// shared index unchanged. For example, an album at index 3 sets both to 3.
		if(chosen > 0) {
			m_currentSpinnerSelection = chosen;
			m_foldController.m_spinner.setSelection(chosen);
		}
	}

	/**
	 * Sets progress bar as the empty view of the grid.
	 * 
	 */
	private void setProgressBar() {
		// A new indeterminate bar is built each time, and the same spinner drawable is used for
		// the indeterminate and progress states.
		m_pb = new ProgressBar(m_context);
        Drawable d = getResources().getDrawable(R.drawable.spinner);
        m_pb.setIndeterminateDrawable(d);
		m_pb.setIndeterminate(true);
		m_pb.setProgressDrawable(d);

		RelativeLayout rl = new RelativeLayout(this.m_context);
		rl.setGravity(Gravity.CENTER);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rl.addView(m_pb);
		m_pb.bringToFront();
		// The grid shows this layout only while it has no items, which is why callers clear the
		// adapter afterwards.
		m_contentGrid.setEmptyView(rl);
	}

	/**
	 * Sets folder spinner.
	 * 
	 */
	private void setFolderSpinner() {
		// Errors from the fragment transaction that are IllegalArgumentException are logged with
		// their message and otherwise ignored, leaving m_foldController set to the new, unattached
		// instance.
		try{
			// A fresh controller goes into folder_controller_fragment each time, replacing one an
			// earlier view left there, and the transaction goes on the back stack.
			m_foldController = new FolderController();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if(fragmentManager.findFragmentById(R.id.folder_controller_fragment) == null){
				fragmentTransaction.add(R.id.folder_controller_fragment, m_foldController);
			}else{
				fragmentTransaction.replace(R.id.folder_controller_fragment, m_foldController);	
			}
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}catch(IllegalArgumentException e){
            Logger.log(this, e != null ? e.getMessage() : BaseFragment.EMPTY);
		}
	}

	@Override
	public void onAlbumLoaded() {
        Logger.log(this, "onAlbumLoaded: ");
        // The Updater is requested only when no album has been chosen yet or the grid has no
        // adapter, so callbacks for an already shown album change nothing.
        if(m_currentAlbum == null || m_gridView.getAdapter() == null){
			handler.sendEmptyMessage(1);
        }
	}
	
	/**
	 * Configures the cache button for the album at the shared index: hidden for virtual albums,
	 * active with a mode icon when online, disabled when offline. An empty description list leaves
	 * the button untouched.
	 */
	void setCacheButton() {
		if(!m_contentManager.getAlbumDescriptionList().isEmpty(	)) {
			AlbumDescription descr = m_contentManager.getAlbumDescriptionList().get(m_currentSpinnerSelection);
			if(!descr.hash.equals(VIRTUAL_HASH)) {
				// Offline, the button is disabled without changing its visibility or icon, and
				// m_isCachingDenied keeps its previous value.
				if (ShariumUtils.isOnline()) {
					m_isCachingDenied = false;
					m_foldController.m_cacheButton.setVisibility(View.VISIBLE);
					m_foldController.m_cacheButton.setEnabled(true);
					m_foldController.m_cacheButton.setFocusable(false);
					// Mode 1 shows the offline icon, any other mode shows the online icon.
					m_foldController.m_cacheButton.setImageDrawable(getResources().getDrawable(
                            (descr.cacheMode == 1) ? R.drawable.offline : R.drawable.online));
					m_foldController.m_cacheButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							AlertDialog.Builder d = new AlertDialog.Builder(m_context);
							d.setTitle("Offline access");
							d.setMessage("Cache contents of this folder on the device for offline access?");
							final AlertDialog alert = d.create();


							// The mode is captured when the dialog opens, so the buttons act on
							// the state the user saw.
							final int cacheMode = m_contentManager.getAlbumDescriptionList().get(m_currentSpinnerSelection).cacheMode;
							d.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Yes turns caching on only if it was not already mode 1, but
									// the album's image, video and misc contents are queued with
									// CachingManager either way.
									if(cacheMode != 1) {
									new ChangeCacheTask(false).execute();
									alert.dismiss();
									}
									AlbumDescription descr = m_contentManager.getAlbumDescriptionList().get(m_currentSpinnerSelection);
									CachingManager.getInstance().addImagesAlbumContentsToCachingQueue(descr);
									CachingManager.getInstance().addVideosAlbumContentsToCachingQueue(descr);
									CachingManager.getInstance().addMiscContentsToCachingQueue(descr);
									
								}
							});

							d.setNegativeButton("No", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// No turns caching off only when the album was in mode 1.
									// Otherwise it just closes the dialog.
									if(cacheMode == 1) {
									new ChangeCacheTask(true).execute();
									alert.dismiss();
									}
								}
							});
							d.show();
						}
					});
					
				} else {
					m_foldController.m_cacheButton.setEnabled(false);
				}
			}else {
				m_isCachingDenied = true;
				m_foldController.m_cacheButton.setVisibility(View.INVISIBLE);
			}
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

	// SnoxterService binder connection initialisation (image/video managers)
	ServiceConnection con = new ServiceConnection() {
		// Called on the main thread once SnoxterService is bound. It sizes the grid columns, picks
		// the manager matching the subclass type and fills the spinner.
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service) {
			ContentManager.setColumns(m_context);
			m_gridView.setColumnWidth(ContentManager.s_previewSize);
			m_boundShariumService = (SnoxterService.LocalBinder) service;
			if (BaseFragment.this instanceof ImageGallery)
				m_contentManager = m_boundShariumService.getImagesManager();
            else if (BaseFragment.this instanceof VideoGallery)
				m_contentManager = m_boundShariumService.getVideoManager();

			// Registers for album-loaded callbacks, which lead to onAlbumLoaded and then, through
			// the handler, to the Updater.
			m_contentManager.setAlbumLoadedListener(BaseFragment.this);
			if (m_contentManager != null) {
				// With albums present, the manager initialises them before setGallery builds the
				// spinner adapter from its names.
				if (ContentManager.m_allAlbums == null || ContentManager.m_allAlbums.size() == 0) {
					setEmptyGallery();
				} else {
                    m_contentManager.initAlbums();
                    setGallery();
				}
			}
            Logger.log(this, "Gallery service connected");
		}


		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the binder is dropped. The manager and its listener registration stay in place.
			m_boundShariumService = null;
		}
	};


	/**
	 * Pulls are ignored while the Updater runs. The first pull with no album task starts one for
	 * album 0, which is RUNNING as soon as execute returns, so that pull only loads album 0 and
	 * ends the indicator.
	 */
	PullToRefreshBase.OnRefreshListener<GridView> onRefreshListener = 
			new PullToRefreshBase.OnRefreshListener<GridView>() {
                /** onRefresh method listener sets new refresh task and executes it. */
				@Override
				public void onRefresh(PullToRefreshBase<GridView> refreshView) {
					ContentManager.setColumns(m_context);

					if (m_updater == null || (m_updater.getStatus() != AsyncTask.Status.RUNNING)) {
						if (m_getAlbumTask == null) {
							m_getAlbumTask = new SelectSpinnerAlbumTask(0);
							m_getAlbumTask.execute(true);

						}

						// A data refresh starts only when the latest album task has finished.
						// Otherwise the pull is completed at once without reloading.
						if(!m_getAlbumTask.getStatus().equals(SelectSpinnerAlbumTask.Status.RUNNING)) {
							m_refreshTask = new OnRefreshUpdateDataTask(m_context);
							m_refreshTask.execute();
						} else {
							m_contentGrid.onRefreshComplete();
						}
					}
				}
			};
}

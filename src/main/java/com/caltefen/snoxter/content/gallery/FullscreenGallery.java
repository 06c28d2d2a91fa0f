/*
 * Shows one album's items full screen in a swipeable pager and lets the user delete, share, rate
 * or edit the current item. The activity binds to a background service, and the connection
 * callback picks the image or video content manager by the "cntype" extra, attaches the actions
 * panel and rating fragment, and installs a fresh pager fragment. Page changes keep m_itemIdx and
 * m_currItem in step, and those two fields drive every other action. The pager adapter shows a
 * page from a local full-size file when one exists. Otherwise it queues a download task on the
 * caching manager, which writes the file and posts a message so the UI-thread handler sets the
 * bitmap. Deletions collect hashes in removedItems, and finish(REQUEST_DELETE) later removes those
 * files and list entries on a worker thread.
 */
package com.caltefen.snoxter.content.gallery;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.TouchImageView;
import com.caltefen.snoxter.TouchImageView.DoubleClickInterface;
import com.caltefen.snoxter.content.gallery.ActionsPanelFragment.OnActionListener;
import com.caltefen.snoxter.content.gallery.VideoPreviewerFragment.OnPageSelectedListener;
import com.caltefen.snoxter.facebook.FacebookRatingFragment;
import com.caltefen.snoxter.facebook.FacebookWorker;
import com.caltefen.snoxter.facebook.FacebookWorker2;
import com.caltefen.snoxter.facebook.SelectedFriendsDialogFragment.OnFriendsSelectedListener;
import com.caltefen.snoxter.photoeditor.PhotoEditorActivity;
import com.caltefen.snoxter.service.ContentManager;
import com.caltefen.snoxter.service.ContentManager.AlbumDescription;
import com.caltefen.snoxter.service.ContentManager.ItemDescription;
import com.caltefen.snoxter.service.DataUploader;
import com.caltefen.snoxter.service.SnoxterService;
import com.caltefen.snoxter.service.SnoxterService.LocalBinder;
import com.caltefen.snoxter.service.VideoManagerDefault;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.service.caching.CachingPriorityControl;
import com.caltefen.snoxter.service.caching.CachingPriorityControl.CachingDataType;
import com.caltefen.snoxter.service.caching.PriorityCallable;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ServerUtilities;
import com.caltefen.snoxter.utils.ShariumUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the callback target for the pager fragment, the actions panel, the zoomable image view
 * and the friends dialog. The fragments reach back into it through public fields and getters such
 * as m_itemIdx, getCurrentItem and getAdapter.
 */
public class FullscreenGallery extends FragmentActivity implements ServiceConnection,  OnPageSelectedListener,
				OnActionListener, DoubleClickInterface, OnFriendsSelectedListener {
	private LocalBinder m_localBinder;
	private FacebookWorker2 m_fbWorker;
	private VideoPreviewerFragment m_mainFrg;
	private ActionsPanelFragment m_actFrg;
	private FacebookRatingFragment m_fbRatingFrg;
	private Context m_context;
	/**
	 * Key of the album being shown in the content manager's per-album map; it comes from saved
	 * state or the "album" extra.
	 */
	public String m_currAlbum;
	protected enum FullscrType{IMAGES, VIDEOS};
	private FullscrType m_fullscrType;
	/**
	 * Created lazily by getAdapter, shared with the pager fragment, and set to null in onDestroy.
	 */
	protected TouchableFullscreenPagerAdapter m_adapter;
	/**
	 * Item at m_itemIdx in the current album list; it is re-read after connection, page selection
	 * and sharing changes.
	 */
	private ItemDescription m_currItem;
	private final String MAIN_FRAG = "mainFrag";
	private final String ACTIONS_FRAG = "actionsFrag";
	private final String RATING_FRAG = "ratingFrag";
	private String m_token;
	private String m_path;
	/**
	 * Hashes deleted in this session; a non-empty list makes finish() return REQUEST_DELETE so the
	 * files and list entries get removed.
	 */
	private List<String> removedItems;
	/**
	 * Index into the current album's item Vector; items.get(m_itemIdx) throws unless it is below
	 * the list size.
	 */
	public int m_itemIdx;
	/**
	 * At most one watcher is kept, because setButtons cancels the previous one before starting
	 * another.
	 */
	private PhotoEditorAllower m_photoEditorAllower;
	boolean toRight = true;
	private String STATE_CURRALB = "stateCurrAlbum";
	private String STATE_CURRIDX = "stateCurrIdx";
	/**
	 * Pairs bindService in onStart with unbindService in onStop, so a second onStart without an
	 * onStop does not bind twice.
	 */
	private boolean isBound = false;
	
	/**
	 * Lets the inner adapter hand the activity itself to each image view as its click interface.
	 */
	private FullscreenGallery m_this;
	
	private static final String EMPTY = "";
	private static final String DOT_REGEX = "\\.";
	private static final String THESHARIUM_COM_SCRIPTS_MDEL_CGI = ".photo-share.example/scripts/mdel.cgi?";
	/**
	 * Result codes passed to setResult by finish(int); only REQUEST_DELETE also starts the file
	 * cleanup.
	 */
	public static int REQUEST_DELETE = 501;
	public static int REQUEST_KILL = 666;
	/**
	 * Set to true only for image galleries in onServiceConnected; while false, setButtons keeps
	 * the editor button hidden.
	 */
	private boolean isEditorVisible;
	
	/**
	 * Values 0 to 3 that onChangeSharingMode receives from the actions panel.
	 */
	static final int SHARING_MODE_SELECTED_NOT_SHARING = 0;
	static final int SHARING_MODE_SELECTED_FRIENDS_ALL = 1;
	static final int SHARING_MODE_SELECTED_FRIENDS = 2;
	static final int SHARING_MODE_SELECTED_FRIENDS_PLUS = 3;
	
	protected static final String LAST_SPINNER_ITEM = "Latest";
	
	private static final String NO_INTERNET_CONNECTION = "No internet connection";

	private static final long DNLD_THRD_KEEP_ALIVE_TIME = 10;

	private static final int CORE_POOL_SIZE = 5;
	
	private static final int QUEUE_SIZE = 10;
	
	private BlockingQueue<Runnable> m_workQueue;
	
	private static final int CONNECTION_TIMEOUT = 180*1000;
	private static final int OPERATION_TIMEOUT = 600*1000;
	private ContentManager m_cntMng;
	
	/**
	 * Handler message code. SHOW_FULLMODE_VID below is an activity request code; the two live in
	 * separate namespaces, so sharing the value 1 does not clash.
	 */
	private static final int LOAD_IVIEW_TO_VIEW = 1;
	private static final int SHOW_FULLMODE_VID = 1;
	
	/**
	 * Built in onCreate on the UI thread, so its messages run there even though PreviewLoader
	 * posts them from worker threads.
	 */
	private Handler m_handler;
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_previewer);
		m_this = this;
		m_context = this;
		WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Screen size is captured once and used by the handler for the blank placeholder bitmap.
		screenview_height = display.getHeight();
		screenview_width  = display.getWidth();
		initImageHandler();
		// Saved state takes precedence over the intent, so a recreated activity reopens on the
		// page the user had swiped to, not the one first launched.
		if(state != null) {
			m_itemIdx = state.getInt(STATE_CURRIDX);
			m_currAlbum = state.getString(STATE_CURRALB);
		} else {
			m_itemIdx = getIntent().getExtras().getInt("idx");
			m_currAlbum = getIntent().getExtras().getString("album");
		}
		
		Logger.log(this, "IDX FROM GALLERY: " + m_itemIdx);
		EasyTracker.getInstance().setContext(this);
	}
	/**
	 * Filled in by onCreate before initImageHandler can receive messages.
	 */
	int screenview_width = 0;
	int screenview_height = 0;
	/**
	 * The handler unpacks (hash, (view, file path)) and looks the bitmap up in
	 * FullContentBitmapSoftRefrences by hash. When nothing is cached it sets a blank screen-sized
	 * ARGB_8888 bitmap; otherwise it sets the cached bitmap whatever its size.
	 */
	private void initImageHandler() {
		m_handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOAD_IVIEW_TO_VIEW:{
					// The object's shape is fixed by PreviewLoader.call; the cast is unchecked.
					Pair<String, Pair<TouchImageView, String>> mainPair = (Pair<String, Pair<TouchImageView, String>>)msg.obj;
					String hash = mainPair.first;
					Pair<TouchImageView, String> p = mainPair.second;
					Bitmap b = FullContentBitmapSoftRefrences.get(hash);
					if(b == null) {	
						Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
						Bitmap bmp = Bitmap.createBitmap(screenview_width, screenview_height, conf); // this creates a MUTABLE bitmap
						p.first.setImageBitmap(bmp);
					} else if(b.getWidth() > screenview_width || b.getHeight() > screenview_height) {
						p.first.setImageBitmap(b);
					} else {
						p.first.setImageBitmap(b);
					}									
					break;
				}
				default:
					break;
				}	
			}

		};
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(!isBound) {
			Intent intent = new Intent(this, SnoxterService.class);
			bindService(intent, this, BIND_AUTO_CREATE);
			isBound = true;
		}
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CachingManager.getInstance().updateCachingPriorities(
				(m_fullscrType == FullscrType.IMAGES ? CachingDataType.IMAGE_GALLERY_THUMB_BIG : CachingDataType.VIDEO_GALLERY_THUMB_BIG));
	}
	
	@Override
	public void onStop() {
		EasyTracker.getInstance().activityStop(this);
		if(isBound) {
			unbindService(this);
			isBound = false;
		}
		if(m_mainFrg != null && m_mainFrg.m_imagePager != null) {
			m_mainFrg.m_imagePager.destroyDrawingCache();
			m_mainFrg.m_imagePager.setAdapter(null);
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(m_photoEditorAllower != null) m_photoEditorAllower.cancel(true);
		if(m_mainFrg != null && m_mainFrg.m_imagePager != null) {
			m_mainFrg.m_imagePager.destroyDrawingCache();
			m_mainFrg.m_imagePager.setAdapter(null);
		}
		m_adapter = null;
		FullContentBitmapSoftRefrences.clear();
	}
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		// Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);

	    Logger.log("ON RESTORE: " + this, (savedInstanceState != null) 
	    		? Arrays.toString(savedInstanceState.keySet().toArray()) : ""); 
	}
	
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Save the current item index and album
		savedInstanceState.putInt(STATE_CURRIDX, m_itemIdx);
		savedInstanceState.putString(STATE_CURRALB, m_currAlbum);
		
		Logger.log("ON SAVE: " + this, (savedInstanceState != null) 
				? Arrays.toString(savedInstanceState.keySet().toArray()) : ""); 
	  }
	
	@Override
	public void onActivityResult(int request, int rescode, Intent i) {
		super.onActivityResult(request, rescode, i);
		switch (request) { 
		case PhotoEditorActivity.PHOTOEDITOR_REQUEST: 
			switch (rescode) { 
			case Activity.RESULT_OK: 
				Logger.log(this,  "gallery: resOk");
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {	
						while(getCurrentItem() == null || m_adapter == null){
							// do nothing
						}
						Logger.log(this,  "getCurrentItem() != null");	
						try {
							TimeUnit.SECONDS.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						setPhotoeditorResults();
						super.onPostExecute(result);
					}	
				}.execute();
				break;	
			    
			case Activity.RESULT_CANCELED: 
				Logger.log(this,  "gallery: resCanceled");
				break;	
			} 
			break; 
		}
	}

	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.log(this, "Fscr serv conn");
		m_localBinder = (LocalBinder)service;
		
		// Any "cntype" other than "video" selects the images manager; a missing extra throws here.
		if(getIntent().getExtras().getString("cntype").equals("video")) {
			m_cntMng = m_localBinder.getVideoManager();
			m_fullscrType = FullscrType.VIDEOS;
		} else {
			m_cntMng = m_localBinder.getImagesManager();
			m_fullscrType = FullscrType.IMAGES;
		}
		// A null manager ends the activity with REQUEST_KILL, while an empty album falls through
		// to a plain finish().
		if(m_cntMng != null) {
			// The list is taken for the manager's current album, and m_itemIdx indexes into it.
			Vector<ItemDescription> items = m_cntMng.getItemPerAlbumDescriptionLists().get(m_cntMng.getCurrentAlbum());
			if(items != null && items.size() != 0) {
				m_currItem = items.get(m_itemIdx);
				m_token = m_localBinder.getShariumToken();
				m_fbWorker = new FacebookWorker2(this, m_token);
				
				// Both overlay fragments are looked up by tag. When one is absent it is skipped
				// here, and later callbacks check it for null.
				m_actFrg = ((ActionsPanelFragment)getSupportFragmentManager().findFragmentByTag(ACTIONS_FRAG));
				if(m_actFrg != null) {
					m_actFrg.setCurrSharedMode(m_currItem.shared);				
					isEditorVisible = (m_fullscrType == FullscrType.IMAGES) ? true : false;				
					setButtons();
				}
				m_fbRatingFrg = (FacebookRatingFragment) getSupportFragmentManager().findFragmentByTag(RATING_FRAG);			
				if(m_fbRatingFrg != null) {
					m_fbRatingFrg.setFbWorker(m_fbWorker);				
					// "friends" and "friendsplus" both point the rating fragment at the item; any
					// other shared value, including a "selected*" one, clears it.
					if(m_currItem.shared.equals("friends")) {
						m_fbRatingFrg.setFBItemID(m_currItem.facebookPublic, m_currItem.hash, FacebookWorker.FacebookType.FB_CONTENT);
					} else if(m_currItem.shared.equals("friendsplus")) {
						m_fbRatingFrg.setFBItemID(m_currItem.facebookPublic, m_currItem.hash, FacebookWorker.FacebookType.FB_CONTENT);
					}else {
						m_fbRatingFrg.setFBItemID(null, null, null);
					}		
				}
				// A new fragment is created on every connection. A fresh fragment is never added
				// yet, so the add branch runs, replacing the pager of an earlier connection, and the
				// fragment gets its index and album as arguments.
				m_mainFrg = new VideoPreviewerFragment();
				if(m_mainFrg != null && m_mainFrg.m_imagePager != null) {
					m_mainFrg.m_imagePager.destroyDrawingCache();
					m_mainFrg.m_imagePager.setAdapter(null);
				}
				// replace() removes whatever fragment currently sits in the container, which is
				// how the previous connection's pager goes away.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				if (!m_mainFrg.isAdded()){				
					Bundle args = new Bundle();
					args.putInt("frag_prev_idx", m_itemIdx);
					args.putString("frag_prev_album", m_currAlbum);
					m_mainFrg.setArguments(args);			
					ft.replace(R.id.full_video_pager_container, m_mainFrg);
				} else if (m_mainFrg.isDetached()) {				
					Bundle args = new Bundle();
					args.putInt("frag_prev_idx", m_itemIdx);
					args.putString("frag_prev_album", m_currAlbum);
					m_mainFrg.setArguments(args);
					ft.attach(m_mainFrg);
				}
				ft.commit();
			} else {
				this.finish();
			}
			
		} else {
			finish(REQUEST_KILL);
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		m_localBinder = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);

	}
	
	@Override
	public void finish() {
		FullContentBitmapSoftRefrences.clear();
		if(removedItems != null && !removedItems.isEmpty()) {
			finish(REQUEST_DELETE);
		} else {
			super.finish();
		}
	}
	
	
	
	@Override
	public void singleClick() {
		if(m_fbRatingFrg == null || m_actFrg == null) return;
		boolean isVisible = (m_fbRatingFrg.isVisible() && m_actFrg.isVisible()) ? true : false;
		m_actFrg.getView().setVisibility((isVisible) ? View.GONE : View.VISIBLE);
		m_fbRatingFrg.getView().setVisibility((!isVisible) ? View.VISIBLE :View.GONE);		
	}

	@Override
	public void doubleClick() {

	}
	
	
	
	@Override
	public void onRemoved() {
		if(removedItems == null) removedItems = new ArrayList<String>();
		removedItems.add(getCurrentItem().hash);
		if(ShariumUtils.isOnline()) {
			String theShariumCom = THESHARIUM_COM_SCRIPTS_MDEL_CGI;
			// The host is the third dot-separated part of the stored token, so the token needs at
			// least three parts.
			String serverName = getToken().split(DOT_REGEX)[2];
			theShariumCom = "https://" + serverName + theShariumCom;
			List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(Arrays.asList(	
					new BasicNameValuePair("token", getToken()),
					new BasicNameValuePair("hash", getCurrentItem().hash)
						));		
			String serverUrl = theShariumCom + URLEncodedUtils.format(valuePairs, null);
			// The request runs in the background and its reply is only logged; local removal
			// continues without waiting.
			new AsyncDeleteItem().execute(serverUrl);
			File resultFile1 = new File(Storage.CONTENT_FULL, getCurrentItem().hash);
			File resultFile2 = new File(Storage.CONTENT_FULL, getCurrentItem().hash + "_f");			
			resultFile1.delete();
			resultFile2.delete();			
			removeData();
			removeDataFromPager();
		} else Toast.makeText(m_context, NO_INTERNET_CONNECTION, Toast.LENGTH_SHORT).show();	
	}
	
	@Override
	public void onDirectLinkEnabled(String directLinkCode) {
		// getItemDescriptionList() is the current album's item list, the one m_itemIdx indexes.
		Vector<ItemDescription> items = m_cntMng.getItemDescriptionList();
		ItemDescription item = items.get(m_itemIdx);
		// Stores the direct-link code on the current item and writes the list back to the manager.
		item.unlink = directLinkCode;
		items.set(m_itemIdx, item);		
		m_cntMng.setItemDescriptionList(items);
	}

	@Override
	public void onDownloadFile() {
		
	}
	
	@Override
	public void onPageSelected(int position) {
		m_itemIdx = position;
		Vector<ItemDescription> items = m_cntMng.getItemPerAlbumDescriptionLists().get(m_cntMng.getCurrentAlbum());
		if(items != null && items.size() != 0) {
			m_currItem = items.get(m_itemIdx);
		} else {
			this.finish();
		}		
		Logger.log(this, "IDX FROM GALLERY SELECTED: " + m_itemIdx);
		
		if(m_fbRatingFrg != null) {	
			m_fbRatingFrg.interruptAsync();					
			if(m_currItem.shared.equals("friends")) {
				m_fbRatingFrg.setFBItemID(m_currItem.facebookPublic, m_currItem.hash, FacebookWorker.FacebookType.FB_CONTENT);
			} else if(m_currItem.shared.equals("friendsplus")) {
				m_fbRatingFrg.setFBItemID(m_currItem.facebookPublic, m_currItem.hash, FacebookWorker.FacebookType.FB_CONTENT);
			}else {
				m_fbRatingFrg.setFBItemID(null, null, null);
			}		
		}
		if(m_actFrg != null) {
			m_actFrg.setCurrSharedMode(m_currItem.shared);
			setButtons();		
		}	
	}

	private void setButtons() {
		// The "_f" file is the full-size copy that PreviewLoader writes. The editor and save
		// buttons appear only once it exists; until then a watcher polls for it and reveals them
		// when it shows up.
		File f = new File(Storage.CONTENT_FULL, m_currItem.hash + "_f");
		if(isEditorVisible) {
			if(f.exists()) {
				m_actFrg.setEditorVisible(true);
				m_actFrg.setSaveButtonVisibility(true);
			} else {
				m_actFrg.setEditorVisible(false);
				m_actFrg.setSaveButtonVisibility(false);
				if(m_photoEditorAllower != null) m_photoEditorAllower.cancel(true);
				m_photoEditorAllower = new PhotoEditorAllower(f);
				m_photoEditorAllower.execute();
			}
		} else m_actFrg.setEditorVisible(false);
	}
	
	@Override
	public void onCallPhotoeditor() {
		if(!Storage.CONTENT_FULL.exists()) Storage.CONTENT_FULL.mkdir();
		m_mainFrg.m_imagePager.setAdapter(null);
		String token = m_context.getSharedPreferences("pref", Activity.MODE_PRIVATE).
				getString("token", "");
		Intent intent = new Intent(this, PhotoEditorActivity.class);
		intent.putExtra("key_save_path", Storage.TMP_IMAGE_DIR.getAbsolutePath());
		intent.putExtra("key_source", new File(Storage.CONTENT_FULL, getCurrentItem().hash + "_f").getAbsolutePath());
		intent.putExtra("key_hash", getCurrentItem().hash);
		intent.putExtra("key_uid", token.split(DOT_REGEX)[1]);
		intent.putExtra("key_time", Long.toString(System.currentTimeMillis()/1000L));
		intent.putExtra("key_token", token);
		intent.putExtra("key_is_uploader", false);				
		startActivityForResult(intent, PhotoEditorActivity.PHOTOEDITOR_REQUEST);
	}
	
	private void setPhotoeditorResults() {		
		// A "<hash>.json" file in the temp directory signals that the editor saved an edit. The
		// cached bitmap is evicted so the page reloads from disk, and the edited full image and
		// thumbnail are copied over the content files. The temp copies are then deleted and the
		// json is queued for upload. A failed copy is only logged, and the later steps still run.
		Logger.log(this, "setPREs");	
		if(!Storage.TMP_IMAGE_DIR.exists()) Storage.TMP_IMAGE_DIR.mkdirs();			
		File f = new File(Storage.TMP_IMAGE_DIR, getCurrentItem().hash + ".json");
		if(f.exists()) {
			FullContentBitmapSoftRefrences.mCache.remove(getCurrentItem().hash);
			if(!Storage.CONTENT_FULL.exists()) Storage.CONTENT_FULL.mkdir();
			File to_full = new File(Storage.CONTENT_FULL, getCurrentItem().hash + "_f");
			File to_thumb = new File(Storage.CONTENT_FULL, getCurrentItem().hash);
			File from_full = new File(Storage.TMP_IMAGE_DIR, getCurrentItem().hash + "_f");
			File from_thumb = new File(Storage.TMP_IMAGE_DIR, getCurrentItem().hash);
			try {
				ShariumUtils.copyFile(from_full, to_full);
				ShariumUtils.copyFile(from_thumb, to_thumb);
			} catch (IOException e) {
				Logger.log(this, e != null ? e.getMessage() : "" );
			}
			// Because getItemPosition returns POSITION_NONE, this rebuilds every page, so the
			// edited image is read from its new file.
			m_adapter.notifyDataSetChanged();
			from_full.delete();
			from_thumb.delete();
			DataUploader.getInstance().putJsonToQueue(getCurrentItem().hash);
		}
	}

	@Override
	public void onChangeSharingMode(int shareType) {
		switch(shareType) {
		case SHARING_MODE_SELECTED_NOT_SHARING: {
			m_cntMng.setSharingMode(m_itemIdx, EMPTY);
			m_actFrg.setCurrSharedMode(EMPTY);
			m_fbRatingFrg.setFBItemID(null, null, null);
			break;
		}			
		case SHARING_MODE_SELECTED_FRIENDS_ALL:{
			m_cntMng.setSharingMode(m_itemIdx, "friends");
			m_actFrg.setCurrSharedMode("friends");
			m_fbRatingFrg.setFBItemID(m_currItem.facebookPublic, m_currItem.hash, FacebookWorker.FacebookType.FB_CONTENT);
			break;
		}		
		case SHARING_MODE_SELECTED_FRIENDS: {
			m_actFrg.setCurrSharedMode("selected");
			m_fbRatingFrg.setFBItemID(m_currItem.facebookPublic, m_currItem.hash, FacebookWorker.FacebookType.FB_CONTENT);			
			break;
		}		
		case SHARING_MODE_SELECTED_FRIENDS_PLUS: {
			m_cntMng.setSharingMode(m_itemIdx, "friendsplus");
			m_actFrg.setCurrSharedMode("friendsplus");
			m_fbRatingFrg.setFBItemID(m_currItem.facebookPublic, m_currItem.hash, FacebookWorker.FacebookType.FB_CONTENT);			
			break;
		}
		}
		Vector<ItemDescription> items = m_cntMng.getItemPerAlbumDescriptionLists().get(m_cntMng.getCurrentAlbum());
		if(items != null && items.size() != 0) {
			m_currItem = items.get(m_itemIdx);
		} else this.finish();
	}

	@Override
	public void onFriendsSelected(String selectedFriendsId) {
		if(selectedFriendsId != null && !selectedFriendsId.trim().isEmpty()) {
			m_cntMng.setSharingMode(m_itemIdx, "selected" + "*" + selectedFriendsId);
			m_actFrg.setCurrSharedMode(selectedFriendsId);
			m_fbRatingFrg.setFBItemID(m_currItem.facebookPublic, m_currItem.hash, FacebookWorker.FacebookType.FB_CONTENT);	
		}
		
	}

	private void removeDataFromPager() {
		// Runs after removeData has shortened the list, so getCount already gives the new size.
		// Take 5 items after removal: index 3 is below 4, so the same index now shows the next
		// item; index 4 finishes. The pager position is then checked against that count: positions
		// 3, 4 and 5 finish, while 2 only refreshes the pages.
		int pagerCount = m_adapter.getCount();
		if(m_mainFrg != null && m_mainFrg.m_imagePager != null) {
			int currItem = m_mainFrg.m_imagePager.getCurrentItem();
			Logger.log(this, "CUREENT PAGER ITEM: " + currItem);
			
			if(m_cntMng == null) {
				finish(REQUEST_DELETE);
				return;
			}
			ConcurrentHashMap<String, Vector<ItemDescription>> allAlbums = m_cntMng.getItemPerAlbumDescriptionLists();
			if(allAlbums == null || allAlbums.size() == 0) {
				finish(REQUEST_DELETE);
				return;
			}
			Vector<ItemDescription> items = allAlbums.get(m_currAlbum);
			if(items != null && items.size() != 0) {
				if(m_itemIdx < items.size() - 1) {
					m_currItem = items.get(m_itemIdx);
					onPageSelected(m_itemIdx);
				} else {
					finish(REQUEST_DELETE);
				}
			} else {
				finish(REQUEST_DELETE);
			}
			
			Logger.log(this, String.valueOf(currItem) + " " + pagerCount);
			if(currItem == pagerCount || currItem == pagerCount - 1 || currItem == pagerCount - 2) {
				finish(REQUEST_DELETE);
				return;
			}
			else m_adapter.notifyDataSetChanged();
		} else {
			finish(REQUEST_DELETE);
			return;
		}
		
	}
	
	private void removeData() {
		// Removes the item from the Vector held in the manager's map. If the album becomes empty,
		// its key and its album descriptor are dropped and the activity finishes. Otherwise the
		// list and count are written back.
		ConcurrentHashMap<String, Vector<ItemDescription>> allAlbums = m_cntMng.getItemPerAlbumDescriptionLists();
		Vector<ItemDescription> descrs = allAlbums.get(m_currAlbum);		
		descrs.remove(m_itemIdx);
		if(descrs.size() == 0) {
			allAlbums.remove(m_currAlbum);
			m_cntMng.setItemPerAlbumDescriptionLists(allAlbums);
			Vector<AlbumDescription> albumList = m_cntMng.getAlbumDescriptionList();
			if(albumList != null && albumList.size() > 0) {
				for(AlbumDescription album : albumList) {
					if(album.name.equals(m_currAlbum)) {
						// Breaking right after removeElement ends the for-each loop before its
						// iterator sees the modified Vector.
						albumList.removeElement(album);
						break;
					}
				}
				m_cntMng.setAlbumDescriptionList(albumList);
			}
			finish(REQUEST_DELETE);
		} else {
			allAlbums.put(m_currAlbum, descrs);
			m_cntMng.setItemPerAlbumDescriptionLists(allAlbums);
			m_cntMng.setItemCount(m_currAlbum);
			if(FullContentBitmapSoftRefrences.mCache != null && !FullContentBitmapSoftRefrences.mCache.isEmpty() && FullContentBitmapSoftRefrences.mCache.size() > 0) {
				// m_currItem still points at the removed item here, because it is only replaced in
				// removeDataFromPager, so this evicts the deleted item's bitmap.
				if(FullContentBitmapSoftRefrences.mCache.containsKey(getCurrentItem().hash)) {
					FullContentBitmapSoftRefrences.mCache.remove(getCurrentItem().hash);
				}
			}
		}
	}

	public void finish(int resultCode) {
		// Every caller passing REQUEST_DELETE does so after onRemoved has created removedItems,
		// which the cleanup thread iterates.
		setResult(resultCode);
		if(resultCode == REQUEST_DELETE) {
			Executors.newSingleThreadExecutor().execute(new Runnable() {		
				@Override
				public void run() {
					try {
						for(String hash : removedItems) {
							new File(Storage.CONTENT_FULL, hash).delete();
							new File(Storage.CONTENT_FULL, hash + "_f").delete();
						}						
						// The list file lives in the videos or images lists directory, chosen by
						// "cntype", and is named after the album with ".list".
						ShariumUtils.removeListItem(removedItems, new File((getIntent().getExtras().getString("cntype").equals("video") ? Storage.LISTS_VIDEOS_DIR : Storage.LISTS_IMAGES_DIR), m_currAlbum + ".list"));			
					} catch (IOException e) {
						Logger.log(this, (e != null) ? e.getLocalizedMessage() : "error in changing file list");
					}							
				}
			}); 
		}	
		FullContentBitmapSoftRefrences.clear();
		super.finish();
	}
	
	public void playVideo(View v) {
		// getPath prefers the local .m4v copy and falls back to the remote URL.
		Intent videoParams = new Intent(this, VideoViewer.class);
		videoParams.putExtra("path", getPath(m_itemIdx));
		videoParams.putExtra("album", m_currAlbum);
		videoParams.putExtra("idx", m_itemIdx);
		startActivityForResult(videoParams, SHOW_FULLMODE_VID);
	}
	
	public int getCurrIdx() {
		return m_itemIdx;
	}
	public String getCurrAlbum() {
		return m_currAlbum;
	}
	
	public FullscrType getCurrentType() {
		return m_fullscrType;
	}
	
	
	public String getPath(int idx) {
		// The URL list from getItemURLsByAlbum is indexed with the same idx as the item list, so
		// both must share one order.
		File f = new File(Storage.CONTENT_VIDEO,  m_cntMng.getItemPerAlbumDescriptionLists().get(m_currAlbum).get(idx).hash + ".m4v");
		if(f.exists()) {
			return f.getAbsolutePath();
		}
		return m_cntMng.getItemURLsByAlbum(m_currAlbum, true).get(idx);
	}
	
	private class AsyncDeleteItem extends AsyncTask<String, Void, Void>{
		/**
		 * Reads the whole server reply into one string only to log it.
		 */
		@Override
		protected Void doInBackground(String... args) {
			String server_url = args[0];
			BufferedReader br = ServerUtilities.getResponseFromURL(server_url);
			StringBuffer sb = new StringBuffer(EMPTY);
			String line;
			try {
				while ((line = br.readLine()) != null) {
					sb.append(line);
				} 
			} catch (IOException e) {
				e.printStackTrace();
			} 
			Logger.log(this, sb.toString());
			return null;
		}		
	}
	/**
	 * Polls for a file until it exists (or the watcher is cancelled), then shows the editor and save
	 * buttons on the UI thread.
	 */
	private class PhotoEditorAllower extends AsyncTask<Void, Void, Boolean> {
		
		private File m_file;
		
		public PhotoEditorAllower(File f) {
			m_file = f;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A cancelled task gets onCancelled rather than onPostExecute from AsyncTask, so
			// cancelling it leaves the buttons hidden.
			while(!m_file.exists() && !isCancelled()) {
				
			}
			return m_file.exists();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result) {
				m_actFrg.setEditorVisible(true);
				m_actFrg.setSaveButtonVisibility(true);
			}
		}	
	}
	
	public String getToken() {
		// Returns null when no token is stored.
		return this.getSharedPreferences("pref", Activity.MODE_PRIVATE).
				getString("token", null);
	}
	
	public ItemDescription getCurrentItem() {
		return m_currItem;
	}
	
	/**
	 * The context is used only when the adapter is first created; later calls return the same
	 * instance.
	 */
	public TouchableFullscreenPagerAdapter getAdapter(Context context) {
		if(m_adapter == null) {
			m_adapter = new TouchableFullscreenPagerAdapter(context);
		}
		return m_adapter;
	}
	
	protected class TouchableFullscreenPagerAdapter extends PagerAdapter {
		private Bitmap b;
		private LayoutInflater inflater;

		TouchableFullscreenPagerAdapter(Context context) {
			this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);			
		}
		
		@Override
		public int getCount() {
			Vector<ItemDescription> e = null;
			if(m_cntMng != null) {
				e = m_cntMng.getItemPerAlbumDescriptionLists().get(m_currAlbum);
			}
			if(e != null) {
				return e.size();			
			}
			finish();
			return 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override
		public int getItemPosition(Object object) {
		    // Forces the pager to drop and rebuild every page on notifyDataSetChanged, which
		    // deletions and edits rely on.
		    return POSITION_NONE;
		}
		


		@Override
		public View instantiateItem(View collection, int position) {
			// The descr field is overwritten on each call. PreviewLoader copies descr.hash when it
			// is built, so a later page does not change an earlier task.
			descr = m_cntMng.getItemPerAlbumDescriptionLists().get(m_currAlbum).get(position);
			
			View view = inflater.inflate(R.layout.fullscreen_video_preview_image, null);
			if(m_mainFrg.m_imagePager != null ) {
				TouchImageView iv = (TouchImageView) view.findViewById(R.id.fullscreen_video_thumb);
				iv.setMaxZoom(4f);
				iv.setPager(m_mainFrg.m_imagePager);
				iv.setInterface(m_this);
				view.setClickable(true);
				String url = null;
				// A video thumbnail URL is built from token parts 2 and 1 plus the hash, and an
				// image URL comes from the manager's list at this position. Any other "cntype"
				// leaves url null.
				if(getIntent().getExtras().getString("cntype").equals("video")) {
					url = VideoManagerDefault.getThumbUrl(m_token.split(DOT_REGEX)[2], 
							m_token.split(DOT_REGEX)[1], 
							descr.hash,
							false);
				} else if(getIntent().getExtras().getString("cntype").equals("image")) {
					view.findViewById(R.id.fullscreen_play_video).setVisibility(View.GONE);
					url = m_cntMng.getItemURLsByAlbum(m_currAlbum, true).get(position);
					Logger.log(this, url);
				}	
				
				if(!Storage.CONTENT_FULL.exists()) Storage.CONTENT_FULL.mkdir();
				File resultFile = new File(Storage.CONTENT_FULL, descr.hash + "_f");
				
				// When the full-size file already exists the bitmap comes from the cache by hash.
				// Otherwise a PreviewLoader is queued, which writes the file and posts to
				// m_handler.
				if(resultFile.exists()) {
					iv.setImageBitmap(FullContentBitmapSoftRefrences.get(descr.hash));
				} else {
					CachingManager.getInstance().addSimpleTaskToCachingQueue(new PreviewLoader(iv, url, resultFile, descr.hash));
				}
					
			} else FullscreenGallery.this.finish();
			((ViewPager)collection).addView(view, 0);
			return view;
		}
		
		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {		
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			// Clearing the bitmap drops the page's reference so the image memory can be released.
			View v = (View) view;			
			TouchImageView iv = (TouchImageView)v.findViewById(R.id.fullscreen_video_thumb);
			iv.destroyDrawingCache();
			iv.setImageBitmap(null);
			((ViewPager) collection).removeView(v);
		}

		
		public Bitmap getBitmapFromUrl(URL url) {
			// The bound is twice the longer screen side, capped at 1200, and images are only ever
			// scaled down. On a 720x1280 display the bound is 2560 capped to 1200. A 3000x2000
			// image then gets scales 2.5 and 1.67, uses 2.5, and becomes 1200x800.
			InputStream is = null;
			BufferedInputStream bis = null;
			try {
				URLConnection conn = url.openConnection();
				conn.connect();
				is = conn.getInputStream();
				bis = new BufferedInputStream(is);
				bis.mark(1024 * 64);
				
				Bitmap bmp= BitmapFactory.decodeStream(bis);
				WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int dHeight = display.getHeight();
				int dWidth = display.getWidth();
				dHeight = dWidth > dHeight ? dWidth : dHeight;
				dHeight *= 2;
				dHeight = dHeight > 1200 ? 1200 : dHeight;
				float scaleX = bmp.getWidth()/(float)dHeight;
		        float scaleY = bmp.getHeight()/(float)dHeight;
		        float scale = scaleX > scaleY ? scaleX : scaleY;
		        scale = scale < 1f ? 1f : scale;
		        return Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()/scale),(int)(bmp.getHeight()/scale), false);
			} catch (MalformedURLException urlEx) {
				Log.e("LOG", "Bad ad URL", urlEx);
				return null;
			} catch(IOException ioEx) {
				Log.e("LOG", "Could not get remote ad image", ioEx);
				return null;
			} finally {
				try {
					if(is!=null) {
						is.close();
					}
					if(bis!=null) {
						bis.close();
					}
				} catch (IOException closeEx) {
					Log.w("LOG", "Error closing stream.");
				}
			}
		}
		
		public Bitmap getColumnedBitmapFromUrl(URL url) {
			InputStream is = null;
			BufferedInputStream bis = null;
			Bitmap bmp = null;
			Bitmap newb = null;
			try {
				URLConnection conn = url.openConnection();
				conn.connect();
				is = conn.getInputStream();
				bis = new BufferedInputStream(is);
				bis.mark(1024 * 64);
				
				Bitmap tb = BitmapFactory.decodeStream(bis);
				float r = tb.getWidth() / (float)tb.getHeight();
				if(r <= 1f) {
					bmp = Bitmap.createScaledBitmap(tb,
							ContentManager.s_previewSize, (int)(ContentManager.s_previewSize/r), true);
					newb = Bitmap.createBitmap(bmp, 0, (int)(ContentManager.s_previewSize / r - ContentManager.s_previewSize) / 2,
							ContentManager.s_previewSize, ContentManager.s_previewSize);
				} else {
					bmp = Bitmap.createScaledBitmap(tb,
							(int)(ContentManager.s_previewSize * r), ContentManager.s_previewSize , true);
					newb = Bitmap.createBitmap(bmp, (int)(ContentManager.s_previewSize * r - ContentManager.s_previewSize) / 2, 0,
							ContentManager.s_previewSize, ContentManager.s_previewSize);
				}
				
			} catch (MalformedURLException urlEx) {
				Log.e("LOG", "Bad ad URL", urlEx);
				return null;
			} catch(IOException ioEx) {
				Log.e("LOG", "Could not get remote ad image", ioEx);
				return null;
			} finally {
				try {
					if(is!=null) {
						is.close();
					}
					if(bis!=null) {
						bis.close();
					}
				} catch (IOException closeEx) {
					Log.w("LOG", "Error closing stream.");
				}
			}
			if(bmp != null) {
				bmp.recycle();
			}
			return newb;
		}
		
		/**
		 * Item of the page most recently built by instantiateItem.
		 */
		private ItemDescription descr;
		
		private class PreviewLoader extends PriorityCallable<String>{
			/**
			 * Downloads one item's full-size image for a page and saves it as the "_f" file. Its
			 * caching-queue key is the hash plus "_gfullthumb".
			 */
			private final int BUFFER_SIZE = 1024;
			private TouchImageView m_imgView; // FOR IMAGE
			private String m_url;
			private File m_resultFile;
			private String m_hash;
			
			private static final String TASK_TAG = "PrevieLoader";

			public PreviewLoader(TouchImageView iv, String url, File resultFile, String hashAsId) { //FOR IMAGE
				super(hashAsId + "_gfullthumb");
				m_imgView = iv;
				m_url = url;
				m_resultFile = resultFile;
				m_hash = hashAsId;
			}
			
			
			@Override
			public int getPriority() {
				// m_priority of 0 means not yet set; the priority is looked up once for the
				// gallery's category and then reused.
				if(m_priority == 0) m_priority = CachingPriorityControl.getInstance().getPriority(
						(m_fullscrType == FullscrType.IMAGES ? CachingDataType.IMAGE_GALLERY_THUMB_BIG : CachingDataType.VIDEO_GALLERY_THUMB_BIG));
				return m_priority;
			}
			
			@Override
			public String getHashAsId() { return m_hash;}
			
			@Override
			public int compareTo(PriorityCallable<String> another) {
				// Higher priority sorts first. With this task at 5 and the other at 3, res is -2
				// and the result is -1, so this task comes first.
				int res = another.getPriority() - getPriority();
				if(res == 0) return 0;
				return (res < 0) ? -1 : 1;
			}

			@Override
			public void setPriority(int priority) {}

			@Override
			public String call(){
				Bitmap b = null;
				try {
					b = getBitmapFromUrl(new URL(m_url));
					// A failed download writes no file, which would pass for the full image.
					if(b == null) return m_hash;
					FileOutputStream fos = new FileOutputStream(m_resultFile);			
					// JPEG at quality 70. The file written here is what setButtons, the watcher
					// and instantiateItem check for.
					boolean result = b.compress(Bitmap.CompressFormat.JPEG, 70, fos);
					if(!result) {
						b = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.empty_grid_item);
					}
					fos.flush();
					fos.close();
				} catch (MalformedURLException e) {

				} catch (Exception e) {

				}
				if(b != null) {
					Pair<TouchImageView, String> pair = new Pair<TouchImageView, String>(m_imgView, m_resultFile.getAbsolutePath());
					Pair<String, Pair<TouchImageView, String>> mainPair = new Pair<String, Pair<TouchImageView, String>>(m_hash, pair);
					// The message carries the hash, not the bitmap, and the UI-thread handler
					// fetches the bitmap from the cache by that hash.
					Message msg = m_handler.obtainMessage(LOAD_IVIEW_TO_VIEW, mainPair);
					m_handler.sendMessage(msg);
				}
				
				// The hash is returned as the task result whether or not the download succeeded.
				return m_hash;	
			}

		}
	}
}

/*
 * Hosts the app's main tabbed screen, a TabHost of five tabs. My Snoxter, Feed and Settings swap
 * fragments into R.id.realtabcontent, while Photo and Video start pick or capture flows whose
 * results come back through onActivityResult. The activity binds to SnoxterService and takes its
 * managers and DataUploader in onServiceConnected. An edited photo is handed to the uploader after
 * a record for it is put at the top of Latest.list. The static m_CurrentTab and prevTab carry the
 * selected tab across instances: onStop removes the three fragments and onResume puts the current
 * one back through restoreFragment. A background executor keeps checking external storage and
 * finishes the activity when it is gone, and when online the activity also registers the device
 * with GCM.
 */
package com.caltefen.snoxter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.caltefen.snoxter.content.ShariumContentViewer;
import com.caltefen.snoxter.content.gallery.FullscreenGallery;
import com.caltefen.snoxter.content.gallery.ImageGallery;
import com.caltefen.snoxter.content.gallery.VideoGallery;
import com.caltefen.snoxter.feed.FeedViewFragment;
import com.caltefen.snoxter.options.OptionsFragment;
import com.caltefen.snoxter.photoeditor.PhotoEditorActivity;
import com.caltefen.snoxter.photoeditor.PhotoeditorUIInteractionHandler;
import com.caltefen.snoxter.service.ContentManager;
import com.caltefen.snoxter.service.DataUploader;
import com.caltefen.snoxter.service.DataUploader.DataType;
import com.caltefen.snoxter.service.DataUploader.SharingType;
import com.caltefen.snoxter.service.FeedManagerDefault;
import com.caltefen.snoxter.service.FileUploadManagerDefault;
import com.caltefen.snoxter.service.ImagesManagerDefault;
import com.caltefen.snoxter.service.MusicManagerDefault;
import com.caltefen.snoxter.service.OtherDocsDefaultManager;
import com.caltefen.snoxter.service.SnoxterService;
import com.caltefen.snoxter.service.VideoManagerDefault;
import com.caltefen.snoxter.utils.CommonUtilities;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ServerUtilities;
import com.caltefen.snoxter.utils.ShariumUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves as its own tab-change listener, placeholder tab-content factory, connection to
 * SnoxterService and listener for the SetRatingDialog buttons.
 */
public class ShariumMainActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener, TabHost.TabContentFactory,ServiceConnection, SetRatingDialog.SetRatingDialogListener
{
	/**
	 * Each tab tag is also the label createTabView puts on the tab, so changing one of these
	 * strings changes both the visible text and the id matched in onTabChanged and getCurrFrag.
	 */
	public final static String CONTENT_TAB_TAG = "My Snoxter";
	/**
	 * Set to the newest instance in onCreate once storage is found mounted, giving other classes
	 * static access to this activity.
	 */
	public static ShariumMainActivity instance = null;
	private static final String OPTIONS_TAB_TAG = "Settings";
	private static final String PHOTOCAMERA_TAB_TAG = "Photo";
	private static final String VIDEOCAMERA_TAB_TAG = "Video";
	private static final String FEEDVIEW_TAB_TAG = "Feed";
	/**
	 * The switch in onActivityResult routes results by request code alone, so these codes must not
	 * collide with each other or with the other codes handled there.
	 */
	private static final int ACTIVITY_CHOOSE_FILE = 958;
	
	private static final int DIALOG_CHOOSE_WAY_TO_PHOTOEDITOR = 0;
	private static final String TAG = "MainActivity";
	private static final int FILE_PROPERTY_ACTYVITY__REQUEST_CODE = 300;
	public static final int UPLOAD_VIDEO_ACTIVITY_REQUEST_CODE = 210;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	
	/**
	 * Names of the files in Storage.LISTS_IMAGES_DIR: the record list is rebuilt in TEMP_LIST and
	 * then copied over LATEST_LIST.
	 */
	private static final String TEMP_LIST = "temp_list";
	private static final String LATEST_LIST = "Latest.list";
	

	long startTimeBackPress = 0;
	long endTimeBackPress = 0;
	final long EXPIRATION_TIME = 10000;
	
	final int TAKE_CAMERA_REQUEST = 1;
	private int m_camCount = 0;
	private int m_galleryCount = 0;

	ProgressDialog pd;
	private TabHost m_tabHost;
	private Fragment m_contentFragment;
	private Fragment m_feedViewFragment;

	private Fragment m_optionsFragment;

	private Context m_context;
	private FeedManagerDefault m_feedMng;
	private MusicManagerDefault m_musicMng;
	private ImagesManagerDefault m_imgsMng;
	private VideoManagerDefault m_videoMng;
	private OtherDocsDefaultManager m_otherFilesMng;
	private FileUploadManagerDefault m_fileUploadMng;
	/**
	 * Written by onServiceConnected on the main thread and read by the background wait loop in
	 * onActivityResult; volatile makes the write visible to that loop.
	 */
	private volatile DataUploader m_dataUploader;
	/**
	 * Set when onCreate binds, so that onDestroy unbinds exactly once and not at all when onCreate
	 * stopped at the storage check.
	 */
	private boolean m_isBoundShariumService = false;
	private ScheduledExecutorService schExServ;
	
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; onResume checks it
	 * before asking for the rating-dialog flag.
	 */
	private SnoxterService.LocalBinder m_boundShariumService;
		
	/**
	 * Static, so the selected tab outlives the activity instance. Null means nothing has been
	 * chosen yet, and restoreFragment then picks Feed. onTabChanged only stores My Snoxter, Feed
	 * or Settings here.
	 */
	public static String m_CurrentTab;
	
	/**
	 * The tab that was current before Photo or Video was selected; the photo dialog's cancel
	 * handler and getCurrFrag fall back to it.
	 */
	private static String prevTab;
	
	/**
	 * Set after a full-screen gallery returns REQUEST_KILL; while it is true, onResume and every
	 * tab change call reloadApp.
	 */
	private boolean isNeedReloadApp = false;
	
	/**
	 * The dialog built by onCreateDialog, kept so its buttons, onServiceConnected and the
	 * gallery-pick result can dismiss it.
	 */
	private Dialog m_dialog;
	
	private int m_itemsColumNumber;

	/**
	 * The last copy exported to Pictures by the save-on-device path in onActivityResult.
	 */
	File deviceCopy = null;

    /**
     * Registered in gcm() for CommonUtilities.DISPLAY_MESSAGE_ACTION and unregistered in
     * onDestroy; it only logs the EXTRA_MESSAGE string of each broadcast.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
            Logger.log(this, newMessage);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(this, "==MAIN ACT ONCREATE");
		setContentView(R.layout.main);

		// Periodically check that the SD card is still available
		schExServ = Executors.newSingleThreadScheduledExecutor();
		// The executor's thread hands the check to the main thread: first after 1 s, then every
		// 5 s, finishing the activity once storage is gone.
		schExServ.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkStorage();
					}
				});
			}
		}, 1, 5, TimeUnit.SECONDS);
		
		// When storage is missing, checkStorage has already called finish(), so none of the setup
		// below runs and fields such as m_tabHost stay null.
		if(checkStorage()) {
			if (!Storage.EMPTY_FILE.exists())
				try {
					ShariumUtils.copyFileFromAsset("empty_file.png",
							Storage.EMPTY_FILE.getAbsolutePath());
				} catch (IOException e) {
					Logger.log(this, "Unable to copy asset");
				}
	
			m_context = this;
			instance = this;
		
			// A new instance starts with these fields null, so each fragment is created here once
			// and reused by every later tab switch.
			if (m_contentFragment == null)
				m_contentFragment = new ShariumContentViewer();
	
			if (m_feedViewFragment == null)
				m_feedViewFragment = new FeedViewFragment();
			if (m_optionsFragment == null)
				m_optionsFragment = new OptionsFragment();
			if (m_tabHost == null)
				initTabhost();
			
			gcm();
			
			ContentManager.setColumns(m_context);
			
			// BIND_AUTO_CREATE starts the service if needed. The managers only arrive in
			// onServiceConnected, so they are null until then.
			if (!m_isBoundShariumService) {
				bindService(new Intent(this, SnoxterService.class), this,
						Context.BIND_AUTO_CREATE);
				
				m_isBoundShariumService = true;

			}
			
			EasyTracker.getInstance().setContext(this);
		}
	}
	
	/**
	 * Returns true while external storage is mounted. Otherwise it shows a toast, calls finish()
	 * and returns false, so callers just skip their work. It runs on the main thread, both from
	 * the periodic check and from several lifecycle methods.
	 */
	private boolean checkStorage() {
		boolean res = false;
		if (!ShariumUtils.externalStorageIsMounted()) {
			Toast.makeText(Sharium.getAppContext(), "SD Card is unavailable. Snoxter will be stopped" , Toast.LENGTH_SHORT).show();
			finish();
		} else 
			res = true;
		return res;
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		if(checkStorage()) {
			// A pending reload replaces the normal resume path.
			if (isNeedReloadApp) {
				reloadApp();
			} else {
				Logger.log(this, "==MAIN ACT RESUME");
				SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
				// With an fb_url preference present, Feed is opened after 100 ms through
				// MyTimerTask and mHandler rather than by restoring the saved tab directly.
				if (sp.contains("fb_url")) {
					if (m_tabHost != null) {
						Timer t = new Timer();
						t.schedule(new MyTimerTask(), 100);
					}
				} else restoreFragment();
			}
			// Gives the uploader mHandler again, undoing the null set in onPause, so rating-dialog
			// messages reach this activity once more.
			if (m_dataUploader != null){
				m_dataUploader.setMsgHandler(mHandler);
			}
			// Shows the rating dialog when the service's flag is set; before the service connects
			// the binder is null and the check is skipped.
			if(m_boundShariumService != null && m_boundShariumService.getRatingDlgFlag()) {
			    DialogFragment dlg = new SetRatingDialog();
			    dlg.show(this.getSupportFragmentManager(), "RAT_DLG");
			}
			ContentManager.setColumns(m_context);
		}
	}
	
	@Override
	protected void onStart() {
	  super.onStart();
	  ContentManager.setColumns(m_context);
	  EasyTracker.getInstance().activityStart(this);
	  Logger.log(this, "==MAIN ACT START");

	}
	
	@Override
	protected void onStop() {
		Logger.log(this, "==MAIN ACT STOP");

	// All three fragments are detached when the activity stops, which is why onResume must add the
	// current one back through restoreFragment. commitAllowingStateLoss avoids the
	// IllegalStateException a plain commit throws after state has been saved.
	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.remove(m_contentFragment);
		ft.remove(m_feedViewFragment);
		ft.remove(m_optionsFragment);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
		
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}
	
	@Override
	public void onPause() {
		Logger.log(this, "==MAIN ACT PAUSE");

		// Clears the handler given in onResume, so the uploader stops posting to this activity
		// while it is paused.
		if (m_dataUploader != null)
			m_dataUploader.setMsgHandler(null);
		 super.onPause();
		
	}

	/**
	 * Puts the fragment for m_CurrentTab back into R.id.realtabcontent after onStop removed it,
	 * and selects the matching tab.
	 */
	private void restoreFragment(){
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (m_CurrentTab == null) {
			m_CurrentTab = FEEDVIEW_TAB_TAG;

			ft.add(R.id.realtabcontent, m_feedViewFragment);

			m_tabHost.setCurrentTabByTag(FEEDVIEW_TAB_TAG);

		} else {
			// Photo has no fragment of its own, so a stored Photo tab is shown as My Snoxter.
			if (m_CurrentTab.equals(PHOTOCAMERA_TAB_TAG))
				m_CurrentTab = CONTENT_TAB_TAG;
			
			// getCurrFrag also maps Video to prevTab. The isAdded check keeps a fragment from
			// being added a second time.
			if (!getCurrFrag().isAdded())	
				ft.add(R.id.realtabcontent, getCurrFrag());
			
			m_tabHost.setCurrentTabByTag(m_CurrentTab);
		}
		
		ft.addToBackStack(null);

		ft.commitAllowingStateLoss();
		
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// A pending reload wins over any tab switch.
		if (isNeedReloadApp) reloadApp();
		else if (!(tabId.equals(m_CurrentTab))) {
			FragmentManager fragmentManager = getSupportFragmentManager();

			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.disallowAddToBackStack();

			//My Snoxter
			if (tabId.equals(CONTENT_TAB_TAG)) {
				ft.replace(R.id.realtabcontent, m_contentFragment);
				ft.commitAllowingStateLoss();
				m_CurrentTab = tabId;
			}
			//Photo Editor
			else if (tabId.equals(PHOTOCAMERA_TAB_TAG)) {
				// Photo leaves m_CurrentTab and the shown fragment as they are. It saves prevTab
				// for the dialog's cancel handler and opens the photo-source dialog.
				new Thread(new PhotoeditorUIInteractionHandler(getShariumToken(), PhotoeditorUIInteractionHandler.DIALOG_BEFORE)).start();
				prevTab = m_CurrentTab;
				showDialog(DIALOG_CHOOSE_WAY_TO_PHOTOEDITOR);
			//VideoRecorder
			} else if (tabId.equals(VIDEOCAMERA_TAB_TAG)) {
				// Video also keeps m_CurrentTab. The capture result returns as
				// CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE, and onActivityResult then switches the tab
				// host to My Snoxter.
				prevTab = m_CurrentTab;
				Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);				
				videoIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				startActivityForResult(videoIntent,
						CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
				
			}  
			//Feed
			else if (tabId.equals(FEEDVIEW_TAB_TAG)) {
				
				ft.replace(R.id.realtabcontent, m_feedViewFragment);
				ft.commitAllowingStateLoss();
				m_CurrentTab = tabId;

					
			}
			//Settings
			else if (tabId.equals(OPTIONS_TAB_TAG)) {
				ft.replace(R.id.realtabcontent, m_optionsFragment);
				ft.commitAllowingStateLoss();
				m_CurrentTab = tabId;

			}
		}
	}

	@Override
	protected void onDestroy() {
		
		// The periodic storage check ends with the activity.
		schExServ.shutdown();
		// Unbinds only if onCreate bound, which it does not do when storage was missing.
		if (m_isBoundShariumService) {
			unbindService(this);
			m_isBoundShariumService = false;
		}
		
		Logger.log(this, "==MAIN ACT DESTROY");

		// GCM cleanup runs only when online, matching gcm(), which registers nothing offline.
		if(ShariumUtils.isOnline()) {
		//
		// GCM part
		//
			if (mRegisterTask != null) {
		        mRegisterTask.cancel(true);
		    }
		    try {
		        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
		        // registered, as when gcm() ran offline or onCreate stopped at the storage check;
		        // that case is ignored.
		        if (mHandleMessageReceiver!=null) unregisterReceiver(mHandleMessageReceiver);
		    } catch (IllegalArgumentException e) {
		    }
		    if (GCMRegistrar.isRegistered(this)) GCMRegistrar.onDestroy(this);
		}
	    super.onDestroy();
		
	}

	// Check if the reference is null.
	private void checkNotNull(Object reference, String name) {
		// Throws with R.string.error_config formatted with the given name, so a missing
		// CommonUtilities value stops gcm() at once.
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config,
					name));
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Logger.log(this, "==MAIN ACT SERV CONNECTED");

		// The binder is cast to SnoxterService.LocalBinder. The "token" and "fbtoken" values saved
		// in the "pref" file are passed on, and each is null when absent.
		m_boundShariumService = (SnoxterService.LocalBinder)binder;
		m_boundShariumService.setToken(this.getSharedPreferences("pref", MODE_PRIVATE).getString("token", null), 
				this.getSharedPreferences("pref", MODE_PRIVATE).getString("fbtoken", null));
		if (m_boundShariumService == null) reloadApp();
		m_imgsMng = m_boundShariumService.getImagesManager();
		m_musicMng = m_boundShariumService.getMusicManager();
		m_videoMng = m_boundShariumService.getVideoManager();
		m_otherFilesMng = m_boundShariumService.getFilesManager();
		m_feedMng = m_boundShariumService.getFeedManager();
		m_fileUploadMng = m_boundShariumService.getFileUploadManager();
		m_dataUploader = m_boundShariumService.getDataUploader();
	
		// If the service hands back any manager or the uploader as null, the app restarts through
		// StartActivity instead of running with missing parts.
		if ( m_imgsMng == null||m_musicMng == null||m_videoMng == null||
				m_otherFilesMng == null||m_feedMng == null||
				m_fileUploadMng == null||m_dataUploader == null) reloadApp();
		
		ContentManager.setColumns(this);
		
		// Any dialog still open from onCreateDialog is closed once the service is available.
		if (m_dialog != null) {
			if (m_dialog.isShowing())
				m_dialog.dismiss();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		m_boundShariumService = null;
		Logger.log(this, "==MAIN ACT SERV DESCONNECTED");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false from both menu callbacks means no options menu is shown.
		return false;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only one dialog is kept: an open one is dismissed and the field cleared before a new one
		// is built.
		if (m_dialog != null) {
			if (m_dialog.isShowing())
				m_dialog.dismiss();
		}
			
		m_dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		// Offers two photo sources. The camera button opens ImageUploadActivity, and the file
		// button opens the gallery picker, whose result returns as ACTIVITY_CHOOSE_FILE.
		case DIALOG_CHOOSE_WAY_TO_PHOTOEDITOR: {
			View view = getLayoutInflater().inflate(
					R.layout.main_photo_dialog, null);
			Button b = (Button)view.findViewById(R.id.main_photo_dialog_btn_camera);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				new Thread(new PhotoeditorUIInteractionHandler(getShariumToken(), PhotoeditorUIInteractionHandler.DIALOG_CAMERA)).start();
				getSharedPreferences("pref", MODE_PRIVATE)
				.edit()
				.putString("img_mode", "camera").commit();
					Intent params = new Intent(ShariumMainActivity.this,
												ImageUploadActivity.class);
					
					startActivity(params);
					m_dialog.dismiss();

				}
			});
			b = (Button)view.findViewById(R.id.main_photo_dialog_btn_file);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new Thread(new PhotoeditorUIInteractionHandler(getShariumToken(), PhotoeditorUIInteractionHandler.DIALOG_GALLERY)).start();
					Intent chooseFile = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(chooseFile,
							ACTIVITY_CHOOSE_FILE);
					m_dialog.dismiss();
				}
			});

			builder.setTitle("Select photo source: ");
			builder.setIcon(null);
			builder.setView(view);
			// Cancelling returns the tab host to the tab shown before Photo was picked.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface arg0) {
					m_tabHost.setCurrentTabByTag(prevTab);
				}
				
			});
			// m_dialog ends up holding the dialog from builder.show(), which both creates and
			// displays it, and that instance is returned.
			m_dialog = builder.create();
			m_dialog = builder.show();

		}
			break;

		default:
			break;

		}

		return m_dialog;
	}

	public SnoxterService.LocalBinder getService() {
		return m_boundShariumService;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the superclass only when they carry data or report RESULT_OK. A cancel
		// with no data is not passed on, though the switch below still runs.
		if ((data != null) || (resultCode == Activity.RESULT_OK))
			super.onActivityResult(requestCode, resultCode, data);

		Logger.log(this, "ON MAIN ACT RESULT");

		
		switch (requestCode) {
		case ACTIVITY_CHOOSE_FILE: {
			if(m_dialog != null )
				if(m_dialog.isShowing() )
					m_dialog.dismiss();
			
			if (resultCode == Activity.RESULT_OK) {
				if(data != null){
					Uri uri = data.getData();
					// The picked content URI is turned into a file path by reading the MediaStore
					// DATA column of the first row.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
	
					Cursor cursor = getContentResolver().query(uri,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
	
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath = cursor.getString(columnIndex);
					Logger.log(this, filePath);
					cursor.close();
	
					if (!Storage.CONTENT_FULL.exists())
						Storage.CONTENT_FULL.mkdir();
					// Appending the current time makes the hashed input differ on each pick, even
					// when the same file is picked twice.
					String hash = ShariumUtils.takeHash(filePath
							+ System.currentTimeMillis());
					String token = m_context.getSharedPreferences("pref", MODE_PRIVATE).getString("token", "");
					
					
					Intent intent = new Intent(this,
							PhotoEditorActivity.class);
			
					intent.putExtra("key_save_path",
							Storage.TMP_IMAGE_DIR.getAbsolutePath());
					// The editor starts only for a path that exists. Otherwise nothing is
					// launched, and the method just ends on My Snoxter.
					if(filePath != null && new File(filePath).exists()){
						Logger.log(this, filePath != null ? filePath : "file gallery is null");
						intent.putExtra("key_source", filePath);
						intent.putExtra("key_hash", hash);
						// key_uid is the second dot-separated part of the stored token, so "a.b.c"
						// gives "b". A token with no dot has no index 1 and throws
						// ArrayIndexOutOfBoundsException.
						intent.putExtra("key_uid", token.split("\\.")[1]);
						intent.putExtra("key_time",
								Long.toString(System.currentTimeMillis() / 1000));
						intent.putExtra("key_token", token);
						intent.putExtra("key_is_uploader", true);
						startActivityForResult(intent, PhotoEditorActivity.PHOTOEDITOR_REQUEST);
					}
 				}
			} 
			break;
		}
		case PhotoEditorActivity.PHOTOEDITOR_REQUEST: {
			switch (resultCode) {
			case Activity.RESULT_OK:
				try {
					m_CurrentTab = CONTENT_TAB_TAG;
					// Reads the editor's outputs: the new hash, the small and full image paths,
					// the sharing choice, the fb_share flag, the time, the source file and the
					// save-to-device flag.
					final String newHash = data.getExtras().getString("result_hash");
					String resultPathSmall = data.getExtras().getString("result_path_image_small");
					String resultPathFull = data.getExtras().getString("result_path_image_full");
					final String selectedFriends = data.getExtras().getString("key_selected");
					final int sharingMode = data.getExtras().getInt("shar_mode");
					final Boolean fbShare = data.getExtras().getBoolean("fb_share");
					String time = data.getExtras().getString("result_time");
					final File fileForUpload = new File(data.getExtras().getString("result_source"));
					Boolean saveToDeviceFlag = Boolean.valueOf(data.getExtras().getBoolean("save_to_device_flag"));
					
					if (!Storage.CONTENT_FULL.exists()){
						Storage.CONTENT_FULL.mkdir();
					}
					
					// The full image is stored as <hash>_f and the thumbnail as <hash> in
					// CONTENT_FULL. Only the temporary thumbnail is deleted afterwards.
					File to_full = new File(Storage.CONTENT_FULL, newHash+"_f");
					File to_thumb = new File(Storage.CONTENT_FULL, newHash);
					File from_full = new File(resultPathFull);
					File from_thumb = new File(resultPathSmall);
					
					ShariumUtils.copyFile(from_full, to_full);
					ShariumUtils.copyFile(from_thumb, to_thumb);
					from_thumb.delete();
					
					if(!Storage.TMP_IMAGE_DIR.exists()){
						Storage.TMP_IMAGE_DIR.mkdirs();
					} 
					
					// With "Save on device" ticked, an edited image (a "<hash>.json" beside the temp
					// image) is also exported to Pictures and registered in the media store.
					File editJson = new File(Storage.TMP_IMAGE_DIR, newHash+".json");
					if(saveToDeviceFlag && editJson.exists()){
						String name = fileForUpload.getName(); //Это имя файла, который редактировался (источник)
						String newName = null;
						// The new name must be free in Pictures, where the copy below is written.
						File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						pictures.mkdirs();
						// A source already named "_edited" gets the next free number. For
						// "beach_edited_104.jpg" it tries 104, then 105 and so on while the name
						// is taken in Pictures. After 998 the next try is 100, so 999 is never
						// produced here.
						if(fileForUpload.getName().contains("_edited") ){
							File[] files = pictures.listFiles();
							ArrayList<String> pictureNames = new ArrayList<String>();
							for (File file : files)
								pictureNames.add(file.getName());
							
							// Reads the three characters before a four-character extension, so the
							// name must end like "_edited_104.jpg". Otherwise Integer.valueOf
							// throws NumberFormatException, which the IOException handler below
							// does not catch.
							int num = Integer.valueOf(name.substring(name.length()-7, name.length()-4));
							int idx = name.indexOf("_edited");
							int i;
							// numbering wraps from 999 back to 100
							if(num == 999) {
								i = 100;
								num = 101;
							} else i = num++;
							newName = name.substring(0, idx)+"_edited_"+String.valueOf(i)+".jpg"; 
							if(pictureNames.contains(newName)){
								while(pictureNames.contains(newName)){
									if(num == 999) {
										i = 100;
										num = 101;
									} else i = num++;
									newName = name.substring(0, idx)+"_edited_"+String.valueOf(i)+".jpg";
								}								
							}
						} else {
							// A first edit gets suffix 100: "beach.jpg" becomes
							// "beach_edited_100.jpg", a later one the next number free in Pictures.
							// Every ".jpg" in the name is replaced, and a name without ".jpg" is
							// left as it is.
							newName = name.replace(".jpg","_edited_100.jpg");
							for (int i = 101; i <= 999 && new File(pictures, newName).exists(); i++)
								newName = name.replace(".jpg","_edited_"+String.valueOf(i)+".jpg");
						}
						// The copy is written to Pictures under the chosen name and then
						// registered in the media store with its path, name and JPEG type.
						deviceCopy = new File(
								Environment
										.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
								newName);
						ShariumUtils.copyFile(to_full, deviceCopy);
						ContentValues v = new ContentValues();
						v.put(Images.Media.DATE_ADDED,
								System.currentTimeMillis());
						v.put(Images.Media.MIME_TYPE, "image/jpeg");
						v.put(Images.ImageColumns.DISPLAY_NAME,
								deviceCopy.getName());
						v.put(Images.ImageColumns.DATA,
								deviceCopy.getAbsolutePath());
						ContentResolver cr = getContentResolver();
						cr.insert(Images.Media.EXTERNAL_CONTENT_URI, v);
						new MediaScannerNotifier(this, fileForUpload.getParent(), "image/jpeg");
					}
					
		    		//   UPLOADING PROCESS
					
					File newFile = new File(Storage.LISTS_IMAGES_DIR, TEMP_LIST);  //Новый временный файл
					File oldFile = new File(Storage.LISTS_IMAGES_DIR, LATEST_LIST); //Файл со списком изображений
					Storage.LISTS_IMAGES_DIR.mkdirs();
					// createNewFile lets the reader open Latest.list on the first upload, when the
					// file does not exist yet; on an existing file it does nothing.
					oldFile.createNewFile();
					BufferedWriter f = new BufferedWriter(new FileWriter(newFile));
					BufferedReader br = new BufferedReader(new FileReader(oldFile));
					String line = "";
					String sharStroke = "";
					 // sharingMode 0 to 3 maps to "", "friends", the selected friends (or
					 // "selected" when none were passed) and "friendsplus"; any other value writes
					 // "".
					 switch (sharingMode) {
					case 0:  sharStroke = "";
						break;
					case 1:  sharStroke = "friends";
						break;
					case 2: if(selectedFriends != null) sharStroke = selectedFriends;
							else sharStroke ="selected";
						break;
					case 3:  sharStroke = "friendsplus";
						break;
					default: sharStroke = "";
						break;
					}
					// Fields are joined with "|#|": the hash, the sharing string, the source file
					// name twice, a run of fixed values, the result time, "-", an empty field and
					// a trailing separator.
					f.write(new String(newHash+"|#|" + sharStroke +"|#|" + fileForUpload.getName() + "|#|" + fileForUpload.getName() + "|#|0|#|0|#|0|#|12314|#||#|0|#|0|#|0|#|0|#|" + time + "|#|-|#||#|" ));
					f.newLine();
					
					while ((line = br.readLine()) != null) {
					    f.append(line);
					    f.newLine();
					}
					f.close();
					br.close();
					// temp_list stays behind; FileWriter truncates it on the next upload.
					oldFile.delete();
					ShariumUtils.copyFile(newFile, oldFile);
					// Before the service connects there is no uploader. A background task then
					// waits for onServiceConnected to set the field and queues the file from
					// onPostExecute on the main thread.
					if (m_dataUploader == null){
						new AsyncTask<Void, Void, Void>(){

							@Override
							protected Void doInBackground(Void... params) {
								while(m_dataUploader == null);
								return null;
							}
							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								// SharingType.values()[sharingMode] picks by ordinal, so
								// sharingMode must be a valid index into SharingType.
								m_dataUploader.putDatatoQueue(fileForUpload, 
	  							 												DataType.IMAGES, 
	  							 												SharingType.values()[sharingMode], 
	  							 												selectedFriends, m_imgsMng,
	  							 												"", newHash, 
	  							 												fbShare);
							}
						}.execute();
					}
					else m_dataUploader.putDatatoQueue(fileForUpload, 
														 DataType.IMAGES, 
														 SharingType.values()[sharingMode], 
														 selectedFriends, m_imgsMng,
														 "", newHash, fbShare);

					// Makes the My Snoxter screen open on its images tab.
					ShariumContentViewer.m_CurrentTab = ShariumContentViewer.IMAGES_TAB_TAG;
					
					Logger.log(this, "imageUploadAct: resOk");

				} catch (IOException e) {
					Logger.log(this, e != null ? e.getLocalizedMessage() : "Ex in act res gallery");

				}
				break;
			case Activity.RESULT_CANCELED:
				Logger.log(this, "imageUploadAct: resCanceled");

				break;
			}

		}
		break;
		
		case VideoGallery.SHOW_FULLMODE_VID:
			// A full-screen gallery that returns REQUEST_KILL restarts the app. The flag makes
			// onResume and onTabChanged reload again if this instance is used before it finishes.
			if (resultCode == FullscreenGallery.REQUEST_KILL) {
				Logger.log(this, "ON MAIN ACT RESULT KILL");
				reloadApp();
				isNeedReloadApp = true;
			}
		
			break;
			
		case ImageGallery.SHOW_FULLMODE_IMG:
			if (resultCode == FullscreenGallery.REQUEST_KILL) {
				Logger.log(this, "ON MAIN ACT RESULT KILL");
				reloadApp();
				isNeedReloadApp = true;
				
			}
			break;
		case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE:
			// The recorded video's path is read from the returned URI and handed to
			// VideoUploadActivity as the "filename" extra.
			if (resultCode == RESULT_OK) {
				Intent videoParams = new Intent(this,
						VideoUploadActivity.class);
				videoParams.putExtra("filename",
						getPath(data.getData()));
				startActivityForResult(videoParams,
						UPLOAD_VIDEO_ACTIVITY_REQUEST_CODE);
				Logger.log(this, "VIDEO RESULT OK");
			}
			break;
		}

		// Every result, whatever its code, ends with the tab host on My Snoxter, which fires
		// onTabChanged when another tab was selected.
		if(m_tabHost !=null )
			m_tabHost.setCurrentTabByTag(CONTENT_TAB_TAG);
	}

	/**
	 * These getters return the managers taken from the service in onServiceConnected; each one is
	 * null before the service connects.
	 */
	public MusicManagerDefault getMusicMng() {
		return m_musicMng;
	}

	public ImagesManagerDefault getImagesMng() {
		return m_imgsMng;
	}

	public VideoManagerDefault getVideoMng() {
		return m_videoMng;
	}

	public OtherDocsDefaultManager getFilesMng() {
		return m_otherFilesMng;
	}

	public FeedManagerDefault getFeedMng() {
		return m_feedMng;
	}

	public FileUploadManagerDefault getFileUploadManager() {
		return m_fileUploadMng;
	}

	/**
	 * Reads the token from the intent that started this activity, not from the "pref" file used in
	 * onServiceConnected and onActivityResult.
	 */
	public String getShariumToken() {
		return getIntent().getStringExtra("token");
	}

	/**
	 * Adds five tabs in the order Photo, Video, My Snoxter, Feed, Settings. Each tab's content is
	 * an empty view from createTabContent, because the real screens are fragments in
	 * R.id.realtabcontent.
	 */
	protected void initTabhost() {
		m_tabHost = (TabHost) findViewById(R.id.tabhost);
		m_tabHost.setup();
		m_CurrentTab  = FEEDVIEW_TAB_TAG;
		TabHost.TabSpec spec = m_tabHost.newTabSpec(PHOTOCAMERA_TAB_TAG);
		spec.setIndicator(createTabView(this, PHOTOCAMERA_TAB_TAG));
		spec.setContent(this);
		m_tabHost.addTab(spec);
		spec = m_tabHost.newTabSpec(VIDEOCAMERA_TAB_TAG);
		spec.setIndicator(createTabView(this, VIDEOCAMERA_TAB_TAG));
		spec.setContent(this);
		m_tabHost.addTab(spec);
		spec = m_tabHost.newTabSpec(CONTENT_TAB_TAG);
		spec.setIndicator(createTabView(this, CONTENT_TAB_TAG));
		spec.setContent(this);
		m_tabHost.addTab(spec);
		spec = m_tabHost.newTabSpec(FEEDVIEW_TAB_TAG);
		spec.setIndicator(createTabView(this, FEEDVIEW_TAB_TAG));
		spec.setContent(this);
		m_tabHost.addTab(spec);
		spec = m_tabHost.newTabSpec(OPTIONS_TAB_TAG);
		spec.setIndicator(createTabView(this, OPTIONS_TAB_TAG));
		spec.setContent(this);
			
		m_tabHost.addTab(spec);
				
		m_tabHost.setBackgroundResource(android.R.color.darker_gray);
		// Feed is selected before the listener is attached, so neither this selection nor the
		// selections made while adding tabs reach onTabChanged.
		m_tabHost.setCurrentTabByTag(FEEDVIEW_TAB_TAG);					
		m_tabHost.setOnTabChangedListener(this);

	}

	/**
	 * Picks the layout and label view for one of the five tab tags. Any other text leaves tv null,
	 * and setText then throws NullPointerException.
	 */
	private View createTabView(final Context context, final String text) {
		View view = null;
		TextView tv = null;
		if (text.equals(PHOTOCAMERA_TAB_TAG)) {
			view = LayoutInflater.from(context).inflate(R.layout.tab_main_photo,
					null);
			tv = (TextView) view.findViewById(R.id.tab_main_photo_tv);
		} else if (text.equals(VIDEOCAMERA_TAB_TAG)) {
			view = LayoutInflater.from(context).inflate(R.layout.tab_main_video,
					null);
			tv = (TextView) view.findViewById(R.id.tab_main_video_tv);
		} else if (text.equals(CONTENT_TAB_TAG)) {
			view = LayoutInflater.from(context).inflate(R.layout.tab_main_content,
					null);
			tv = (TextView) view.findViewById(R.id.tab_main_content_tv);
		} else if (text.equals(FEEDVIEW_TAB_TAG)) {
			view = LayoutInflater.from(context).inflate(R.layout.tab_main_feed,
					null);
			tv = (TextView) view.findViewById(R.id.tab_main_feed_tv);
		} else if (text.equals(OPTIONS_TAB_TAG)) {
			view = LayoutInflater.from(context).inflate(R.layout.tab_main_options,
					null);
			tv = (TextView) view.findViewById(R.id.tab_main_options_tv);
		}
		tv.setText(text);
		return view;
	}


	/**
	 * Turns a content URI into a file path through the MediaStore DATA column of its first row.
	 * managedQuery and startManagingCursor tie the cursor to this activity's lifecycle.
	 */
	protected String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		startManagingCursor(cursor);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Restarts from StartActivity and finishes this instance.
	 */
	public void reloadApp() {
		Intent reloadIntent = new Intent(this, StartActivity.class);
		startActivity(reloadIntent);
		super.finish();
	}
	
	@Override
	public void onLowMemory(){
		Logger.log(this, "On low memory");
		super.onLowMemory();
	}

	/**
	 * Every tab gets a fresh empty view; the visible content comes from the fragments.
	 */
	@Override
	public View createTabContent(String tag) {
		View v = new View(this);
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
	
	/**
	 * Maps m_CurrentTab to its fragment and creates the fragment if it is missing. A Photo or
	 * Video value is first replaced by prevTab and written back, and any other tag gives null.
	 */
	private Fragment getCurrFrag(){
		if(m_CurrentTab.equals(VIDEOCAMERA_TAB_TAG) || m_CurrentTab.equals(PHOTOCAMERA_TAB_TAG) ) 
			m_CurrentTab = prevTab;
		Fragment frag = null;
		
		if (m_CurrentTab.equals(OPTIONS_TAB_TAG)){
			if (m_optionsFragment == null) m_optionsFragment = new OptionsFragment();
			frag = m_optionsFragment;
		}else{
		if (m_CurrentTab.equals(FEEDVIEW_TAB_TAG)){
			if (m_feedViewFragment == null) m_feedViewFragment = new FeedViewFragment();
			frag = m_feedViewFragment;
		} else
		 if (m_CurrentTab.equals(CONTENT_TAB_TAG)){
				if (m_contentFragment == null) m_contentFragment = new ShariumContentViewer();
				frag = m_contentFragment;	       
		  }
		}
		return frag;
	}

	/**
	 * Runs on the Timer's own thread, so it only posts a "feed" message and leaves the UI work to
	 * mHandler on the main thread.
	 */
	private class MyTimerTask extends TimerTask {
		public void run() {
			Message msg = new Message();
			msg.obj = "feed";
			mHandler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Created on the main thread, so it handles messages there. SHOW_RATING_DLG shows the rating dialog, and
	 * any other message must carry a non-null obj.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DataUploader.SHOW_RATING_DLG) {
				DialogFragment dlg = new SetRatingDialog();
			    dlg.show(ShariumMainActivity.this.getSupportFragmentManager(), "RAT_DLG");
			} else if (m_tabHost != null && msg.obj.equals("feed")) {
				m_tabHost.setCurrentTabByTag(FEEDVIEW_TAB_TAG);
				restoreFragment();
				
			}
		}
	};

	/**
	 * Back sends the whole task to the background instead of finishing, so this activity and its
	 * fragments stay alive; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (event != null && KeyEvent.class != null && keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			ret = true;
		} else ret = super.onKeyDown(keyCode, event);
		return ret;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Logs the name of the enclosing method, found through an anonymous class; the lifecycle
		// overrides below use the same pattern.
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

		// Called for its side effect: when storage is gone, checkStorage finishes the activity;
		// both branches are empty.
		if (checkStorage()) {
			
		} else {
			
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is written and the superclass is not called, so no view or fragment state goes
		// into outState; the tab comes back through the static m_CurrentTab.
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	@Override
	public CharSequence onCreateDescription() {
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());
		return super.onCreateDescription();
	}

	@Override
	public View onCreatePanelView(int featureId) {
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

		return super.onCreatePanelView(featureId);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

		// As in onResumeFragments, only the finish-on-missing-storage effect of the check matters.
		if (checkStorage()) {
			
		} else {
			
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Without the superclass call, saved view state is not restored here.
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	@Override
	public boolean onSearchRequested() {
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

		return super.onSearchRequested();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		super.onWindowAttributesChanged(params);
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Logger.log(this, "==MAIN ACT " + new Object(){}.getClass().getEnclosingMethod().getName());	
	}
	

	
	/**
	 * Shows the hint image as a popup scaled to the screen width with its aspect ratio kept: a
	 * 400x200 image on a 1080-pixel-wide screen gives k = 2.7 and a 1080x540 popup.
	 */
	public void showPhotoeditorHint(View anchorView){
		WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int scrW = metrics.widthPixels;
		ImageView hint = new ImageView(this);
		hint.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		hint.setBackgroundDrawable(getResources().getDrawable(R.drawable.hint));
		Bitmap sb = ((BitmapDrawable)hint.getBackground()).getBitmap();
		int w = sb.getWidth();
		int h = sb.getHeight();
		float k = scrW / (float)w;
		float hh = h * k;
		Bitmap b = Bitmap.createScaledBitmap(sb, scrW, (int)hh, false);
		w = b.getWidth();
		h = b.getHeight(); 
		
		Logger.log(this, String.valueOf(w) + " " + String.valueOf(h));
			PopupWindow popUp = new PopupWindow(this);
			popUp.setBackgroundDrawable(new BitmapDrawable());
			popUp.setOutsideTouchable(true);
			popUp.setTouchable(true);
			popUp.setTouchInterceptor(new 
					    WinPopupTouchListener( popUp ));
			popUp.setWidth(w);
			popUp.setHeight(h);
			popUp.setContentView(hint);
			// The x offset is a quarter of one tab's width: with a 1080-pixel tab bar and 5 tabs,
			// 1080 / 20 = 54. y is the tab bar height, so the popup sits just above the tabs,
			// counted from the bottom-left corner.
			int wtabs = m_tabHost.getTabWidget().getWidth() / (m_tabHost.getTabWidget().getTabCount() * 4);
			int htabs = m_tabHost.getTabWidget().getHeight();
			popUp.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.LEFT, wtabs, htabs);
			
			// Records in prefs that the hint has been shown.
			SharedPreferences sp = m_context.getSharedPreferences("pref", MODE_PRIVATE);
			sp.edit().putBoolean("photoed_hint", true).commit();
		
		
	}
	
	class WinPopupTouchListener implements View.OnTouchListener {
	    private PopupWindow m_wnd;
	    public WinPopupTouchListener( PopupWindow wnd ) {
	        m_wnd = wnd;
	    }
	    public boolean onTouch( final View view, 
	                            final MotionEvent event) {
	        // Any touch dismisses the popup, and the event is then passed to the touched view's
	        // own onTouchEvent.
	        m_wnd.dismiss();
	        return view.onTouchEvent( event );
	    }
	}
	
	private class PhotoeditorHint extends PopupWindow {
		
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		dialog.dismiss();
	    // User wants to rate the app now
	    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
	    Intent i = new Intent(Intent.ACTION_VIEW, uri);
		PackageManager pm = getPackageManager();		    		
		List<ResolveInfo> activities = pm.queryIntentActivities(i, 0);
		boolean isIntentSafe = activities.size() > 0;
		if(isIntentSafe) {
			ShariumMainActivity.this.startActivity(i);
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		
	}
	
	//=========================================================================
	//	GCM PART
	//=========================================================================
   	
    AsyncTask<Void, Void, Void> mRegisterTask;
    
	/**
	 * Runs only when online. It checks the configured server URL and sender id, verifies the
	 * device and manifest, registers the message receiver, then registers with GCM or with the app
	 * server as needed.
	 */
	private void gcm() {
		if(ShariumUtils.isOnline()) {
			checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
			checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
			
		    // Make sure the device has the proper dependencies.
		    GCMRegistrar.checkDevice(this); 
		    GCMRegistrar.checkManifest(this);
		    registerReceiver(mHandleMessageReceiver, new IntentFilter(
	                CommonUtilities.DISPLAY_MESSAGE_ACTION));
		    final String regId = GCMRegistrar.getRegistrationId(this);
		    Logger.log(this, regId);
		    if (regId.equals("")) {
		      // Automatically registers application on startup.
		      GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
		    } else {
		      // Device is already registered on GCM, check server.
		      if (GCMRegistrar.isRegisteredOnServer(this)) {
		        // Skips registration.
		        Logger.log(this, getString(R.string.already_registered));
		      } else {
		        // Try to register again, but not in the UI thread.
		        // It's also necessary to cancel the thread onDestroy(),
		        // hence the use of AsyncTask instead of a raw thread.
		        final Context activity = this;
		        mRegisterTask = new AsyncTask<Void, Void, Void>() {

			          @Override
			          protected Void doInBackground(Void... params) {
			            boolean registered =
			                ServerUtilities.register(activity, regId);
			            
			            // Registration with the app server failed,
			            // so unregister the device from GCM.
			            if (!registered) {
			              GCMRegistrar.unregister(activity);
			            }
			            return null;
			          }

			          @Override
			          protected void onPostExecute(Void result) {
			            // Cleared when done, so onDestroy has nothing left to cancel.
			            mRegisterTask = null;
			          }

			        };
		        mRegisterTask.execute(null, null, null);
		      }
		    }
		}
	}
	
	
}

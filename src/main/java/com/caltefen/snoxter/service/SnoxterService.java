/*
 * Runs as a bound Android service that owns one manager per content kind plus the upload queue,
 * and hands them out through LocalBinder. The tokens come from the "pref" shared preferences.
 * onCreate builds all managers when both "token" and "fbtoken" are stored; otherwise each binder
 * getter creates its manager on first use from the stored token. onUnbind closes the music
 * manager's socket, and onDestroy resets the music manager and saves the upload queue.
 */
package com.caltefen.snoxter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;

public class SnoxterService extends Service {

	private final String TAG = "SHARIUM SERVICE: ";
	
	String m_token;
	private String m_fbToken;
	private String m_fbExpires;
	/**
	 * Read-once flag: getRatingDlgFlag returns it and clears it, and both setRatingDlgFlag methods
	 * write it.
	 */
	private boolean m_showRatDialog = false;
	
	public void setRatingDlgFlag(boolean f) {
		m_showRatDialog = f;
		
	}
	
	public static final int REAUTH_ACTIVITY_CODE = 1240;
	public static String PERM_PUB_ACT_REC = "pub_act_rec";
	public static boolean pendingPublishReauthorization = false;
	
	
	
	FileUploadManagerDefault m_fileUploadMng;
	ImagesManagerDefault m_imagesMng;
	MusicManagerDefault m_musicMng;
	VideoManagerDefault m_videoMng;
	OtherDocsDefaultManager m_filesMng;
	DataUploader m_dataUploader;
	FeedManagerDefault m_feedMng;
	LocalBinder m_binder;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The binder is created before the storage check, so onBind has a binder to return even on
		// the stopSelf path.
		m_binder = new LocalBinder();
		
		// Without mounted external storage the service stops and creates neither managers nor
		// directories.
		if(ShariumUtils.externalStorageIsMounted() == false) {
			stopSelf();
		} else {
			// Both keys are required here; with only "token" stored, the managers are created
			// later by the binder getters.
			if(getSharedPreferences("pref", Context.MODE_PRIVATE).contains("token") &&
				getSharedPreferences("pref", Context.MODE_PRIVATE).contains("fbtoken")) {
				m_binder.setToken(getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null),
								getSharedPreferences("pref", Context.MODE_PRIVATE).getString("fbtoken", null));
				m_binder.initManagers();
			}
			
			// mkdirs also creates any missing parent directories.
			Storage.LISTS_PARENT_DIR.mkdirs();
			Storage.TMP_IMAGE_DIR.mkdirs();
			Storage.CAMERA_PHOTO_RESULT_PATH.mkdirs();
			Storage.CAMERA_VIDEO_RESULT_PATH.mkdirs();
			Storage.CONTENT_AVATARS.mkdirs();
			Storage.CONTENT_FULL.mkdirs();
			Storage.TEMP_DIR.mkdirs();
			Storage.OFFLINE_PATH.mkdirs();
			
			Logger.log(this, TAG, "onCreate");
			
			ContentManager.setColumns(this);

		}
		
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		// Logs the intent's data URI, or an empty string when the intent or its data is null.
		Logger.log(this, TAG, "onBind", 
					intent != null?(intent.getData() != null)?intent.getData().toString():"":"");
		
		
		return m_binder;
	}

	@Override
	public void onRebind(Intent intent) {		
		Logger.log(this, TAG, "onRebind");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.log(this, TAG, "onUnbind", 
				intent != null?(intent.getData() != null)?intent.getData().toString():"":"");
		
		// The null check covers the case where managers were never built, such as when no tokens
		// were stored.
		if (m_musicMng != null) m_musicMng.closeSocket();
		
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		Logger.log(this, TAG, "Service destroy");
		
		if (m_musicMng != null)	m_musicMng.resetAll();
		if (m_dataUploader != null) m_dataUploader.saveQueue();			
		
	}
		
	public class LocalBinder extends Binder {
		
		/**
		 * Only stores the tokens; initManagers must follow for the managers to be built with them.
		 */
		public void setToken(String token, String fbToken) {
			m_token = token;
			m_fbToken = fbToken;
		}
				
		/**
		 * Replaces every manager with a new instance, even existing ones, and a null m_token falls
		 * back to the stored one. DataUploader is initialised first, then given the managers, then
		 * fetched; getDataUploader keeps the same order.
		 */
		public void initManagers() {
			
			if(m_token == null)
			m_token = SnoxterService.this.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null);				
			
			m_imagesMng = new ImagesManagerDefault(SnoxterService.this, m_token);
			m_musicMng = new MusicManagerDefault(SnoxterService.this, m_token);
			m_videoMng = new VideoManagerDefault(SnoxterService.this, m_token);
			m_filesMng = new OtherDocsDefaultManager(SnoxterService.this, m_token);
			
			m_feedMng = new FeedManagerDefault(SnoxterService.this, m_token);
			m_fileUploadMng = new FileUploadManagerDefault(SnoxterService.this, m_token);
			
			DataUploader.initUploader(SnoxterService.this, m_token);
			DataUploader.setManagers(m_musicMng, m_videoMng, m_imagesMng, m_filesMng);
			m_dataUploader = DataUploader.getInstance();
		}
		
		/**
		 * Each getter builds its manager on first use from the stored "token" preference, not from
		 * m_token.
		 */
		public MusicManagerDefault getMusicManager() {
			if(m_musicMng == null) {
				m_musicMng = new MusicManagerDefault(SnoxterService.this, getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null));
			}
			return m_musicMng;						
		}
		
		public ImagesManagerDefault getImagesManager() {
			if(m_imagesMng == null) {
				m_imagesMng = new ImagesManagerDefault(SnoxterService.this, getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null));
			}
			return m_imagesMng;						
		}
		
		public VideoManagerDefault getVideoManager() {
			if(m_videoMng == null) {
				m_videoMng = new VideoManagerDefault(SnoxterService.this, getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null));
			}
			return m_videoMng;	
		}
		
		public OtherDocsDefaultManager getFilesManager() {
			if(m_filesMng == null) {
				m_filesMng = new OtherDocsDefaultManager(SnoxterService.this, getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null));
			}
			return m_filesMng;						
		}
		
		public FeedManagerDefault getFeedManager() {
			if(m_feedMng == null) {
				m_feedMng = new FeedManagerDefault(SnoxterService.this, getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null));
			}
			return m_feedMng;	
		}
		
		public FileUploadManagerDefault getFileUploadManager() {
			if(m_fileUploadMng == null) {
				m_fileUploadMng = new FileUploadManagerDefault(SnoxterService.this, getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null));
			}
			return m_fileUploadMng;	
		}
		
		/**
		 * Falls back to the stored value and caches it; the result is still null if nothing is
		 * stored.
		 */
		public String getFacebookToken() {
			if(m_fbToken == null) 
				m_fbToken = getSharedPreferences("pref", Context.MODE_PRIVATE).getString("fbtoken", null);
			return m_fbToken;
		}
		
		public String getShariumToken() {
			if(m_token == null)
				m_token = getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null);
			return m_token;
		}
		
		/**
		 * On first call it initialises DataUploader with the current token and the managers from
		 * the getters above, which creates any manager still missing.
		 */
		public DataUploader getDataUploader() {
			if(m_dataUploader == null) {							
				DataUploader.initUploader(SnoxterService.this, getShariumToken());
				DataUploader.setManagers(getMusicManager(), getVideoManager(), getImagesManager(), getFilesManager());
				m_dataUploader = DataUploader.getInstance();
			}
			return m_dataUploader;
		}
		
		/**
		 * Returns the flag and resets it, so only the first caller after it was set sees true.
		 */
		public boolean getRatingDlgFlag() {
			boolean flag = m_showRatDialog;
			m_showRatDialog = false;
			return flag;
		}
		
		public void setRatingDlgFlag(boolean f) {
			m_showRatDialog = f;
		}
		
	}

}

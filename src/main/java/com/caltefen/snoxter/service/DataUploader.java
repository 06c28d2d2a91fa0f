/*
 * Uploads local media files to a server as multipart HTTP POSTs through one shared instance, along
 * with an optional JSON sidecar for each file. putDatatoQueue builds the upload URL from the token
 * and options. When the device is online the item goes straight to the thread pool; when offline
 * it goes to an in-memory queue. A background thread drains that queue into the pool every 10
 * seconds while online, and failed tasks put their items back into that queue. saveQueue stops the
 * drain thread and writes the queue to a file, and the constructor reloads that file only if the
 * stored token matches; initUploader must set the context and token before getInstance is first
 * called.
 */
package com.caltefen.snoxter.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;

import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUploader {

	/**
	 * SharedPreferences file and key where saveQueue stores the token; the constructor compares
	 * the stored value with the current token.
	 */
	private static final String OPTIONS_TOKEN_KEY = "token";
	private static final String OPTIONS_NAME = "uploader";
	/**
	 * Socket read timeout of ten minutes (600000 ms), next to a connect timeout of three minutes;
	 * both the file upload and sendJson use them.
	 */
	private static final int OPERATION_TIMEOUT = 10 * 60 * 1000;
	private static final int CONNECTION_TIMEOUT = 3 * 60 * 1000;
	/**
	 * Items waiting for the network, plus items put back after a failure; it is an unbounded
	 * LinkedBlockingQueue, so put never blocks.
	 */
	BlockingQueue<FilesQueueItem> m_uloadingFilesQueue;
	
    /**
     * Message code sent to m_handler when an upload response carries the rating marker.
     */
    public static final int SHOW_RATING_DLG = 1111;

	/**
	 * Class representing single item in the queue
	 */
	private class FilesQueueItem{
		public File file;
		public String url;
		public DataType type;
		/**
		 * Failed file-upload attempts, starting at 0; an item is put back only while it stays
		 * below 5, so a file gets at most five tries.
		 */
		public int count;
	    public String hash;
	    /**
	     * When true, the task sends only the JSON sidecar named after hash and does not post the
	     * file again.
	     */
	    public boolean m_jsonRepeat;
		
		public FilesQueueItem(File file, String url, 
				DataType type, IContentManager sender, String hash, boolean jsonRepeate){
			this.file = file;
			this.url = url;
			this.type = type;
			this.hash = hash;
			this.m_jsonRepeat = jsonRepeate;
		}

		/**
		 * Parses one saveQueue line: for example "/a/b.jpg##URL##IMAGES##h1##false" splits into
		 * five parts and so has a hash, while a four-part line has none.
		 */
		public FilesQueueItem(String savedString){
			String[] buf = savedString.split("##");
			this.file = new File(buf[0]);
			this.url = buf[1];
			this.type = DataType.valueOf(buf[2]);
			// Every enum value falls through to default, so all types are parsed the same way.
			switch (type){
				case IMAGES:
				case VIDEO:
				default:
					// Saved as path##url##type[##hash]##jsonRepeat
					if(buf.length == 5)
						this.hash = buf[3];
				
			// The flag is always the last field, whether or not a hash was saved.
			m_jsonRepeat = Boolean.valueOf(buf[buf.length - 1]);
			}
		}

	}
	
	/* User data to upload */
	static String m_token;
	/**
	 * The token split on '.'; index 2 becomes the server host label, so the token needs at least
	 * three parts.
	 */
	String[] m_tokenParts;

	/* Static content managers */
	static IContentManager m_imageMng, m_videoMng, m_musicMng, m_filesMng;
	
	/* Uploading cycle consts */
	private final static int UPLOADING_CORE_POOL_SIZE = 5;
	/**
	 * The pool keeps five core threads. Further tasks wait in a 1000-slot queue, and extra threads
	 * are made only once that queue is full; each extra thread ends after 300 idle seconds.
	 */
	private final static int UPLOADING_QUEUE_SIZE = 1000;
	
	private final static int UPLOADING_KEEP_ALIVE_TIME = 300;
	
	
	/**
	 * Single instance, created lazily by getInstance.
	 */
	static DataUploader m_dataUploader;
	/**
	 * Set by initUploader. When no handler is set, it must be a SnoxterService, because the rating
	 * flag is set on it by a cast.
	 */
	static Context m_context;
	
	/* Requesting scheduler with thread pool */
	ThreadPoolExecutor m_uploadingPool;
	/**
	 * Pool work queue; the wake-lock release in UploadFileTask checks whether it is empty.
	 */
	private BlockingQueue<Runnable> m_workQueue;
	

	/**
	 * Optional receiver of SHOW_RATING_DLG.
	 */
	Handler m_handler;
	
	/**
	 * Shared wake-lock state, read and changed only under the DataUploader class lock.
	 */
	private static boolean isWakeLock = false;
	private static PowerManager.WakeLock wl;


	/**
	 * Moves queued items into the upload pool whenever the device is online.
	 */
	private class NetworkStatusChecker extends Thread{
		/* Checking time interval */
		private static final int CHEKING_TIME = 10000;
		
		/* Status var */
		private boolean isRunning = true;
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			while(isRunning){
				// The null check covers the moment in the constructor when this thread is already
				// started but the queue is not yet assigned.
				try {
					/* First checking */
					if (ShariumUtils.isOnline() && m_uloadingFilesQueue != null){
						
						/* Iterate all queue */
						while(!m_uloadingFilesQueue.isEmpty()){
							// Upload queued item
							m_uploadingPool.execute(new UploadFileTask(m_uloadingFilesQueue.take()));
						}//while
					}//if

					// Items that failed and were put back wait here, up to 10 seconds, before the
					// next try.
					sleep(CHEKING_TIME);
				} catch (InterruptedException e) {
					// An interrupt only cuts the sleep short; the loop ends only after cancel.
					e.printStackTrace();
				}
			}//while
		}//run
		
		/**
		 * The thread stops after its current sleep, so a join after this can wait up to 10
		 * seconds.
		 */
		public void cancel(){
			isRunning = false;
		}
	}//private class NetworkStatusChecker 

	private NetworkStatusChecker m_networkChecker = new NetworkStatusChecker();

	/**
	 * Uses double-checked locking; initUploader must already have set m_token and m_context,
	 * because the constructor uses both.
	 */
	public static DataUploader getInstance(){
		if(m_dataUploader == null){
			synchronized (DataUploader.class) {
				if(m_dataUploader == null){
					m_dataUploader = new DataUploader();
				}
			}
		}

		return m_dataUploader;
	}

	/**
	 * Hides the token value of an upload URL before logging it
	 */
	private static String maskToken(String url){
		// For example "...?share=true&token=abc&time=1" becomes "...?share=true&token=***&time=1";
		// the match stops at the next '&'.
		return url.replaceAll("token=[^&]*", "token=***");
	}

	/**
	 * The checker is stopped first so it cannot pull items out of the queue while the queue is
	 * written to the file.
	 */
	public void saveQueue(){
		if(!Storage.OFFLINE_PATH.exists())
			Storage.OFFLINE_PATH.mkdirs();
		BufferedWriter buf;

		// Cancel online checking thread
		m_networkChecker.cancel();

		// Waiting thread finish
		try {
			m_networkChecker.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		//token save
		SharedPreferences settings = m_context.getSharedPreferences(OPTIONS_NAME, 0);
		SharedPreferences.Editor settingsEdt = settings.edit();
		// The token is stored so the next constructor can tell whether the saved URLs belong to
		// the same account.
		settingsEdt.putString(OPTIONS_TOKEN_KEY, m_token);
		settingsEdt.commit();

		// Stop loading after current image done.
		m_uploadingPool.shutdown();

		try {
			// Writes one line per item, in the format the FilesQueueItem string constructor
			// parses.
			buf = new BufferedWriter(new FileWriter(Storage.OFFLINE_PATH_UPLOADER));
			FilesQueueItem item;
			while(!m_uloadingFilesQueue.isEmpty()){
				item = m_uloadingFilesQueue.take();
				StringBuilder resStr = new StringBuilder()
				.append(item.file.getAbsolutePath())
				.append("##")
				.append(item.url)
				.append("##")
				.append(item.type.toString());
				// The hash field is left out when null, which is why the parser tells the two
				// forms apart by part count.
				if(item.hash != null)
					resStr.append("##")
					.append(item.hash);
				resStr.append("##")
				.append(item.m_jsonRepeat);
				buf.write(resStr.toString());
				buf.newLine();
			}
			buf.flush();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lines are replayed in file order; an item goes to the pool when online, or back to the
	 * offline queue otherwise.
	 */
	public void loadQueue(){
		BufferedReader buf;
		if(Storage.OFFLINE_PATH_UPLOADER.exists()){
			String line;
			FilesQueueItem item;
			try {
				buf = new BufferedReader(new FileReader(Storage.OFFLINE_PATH_UPLOADER));
				while((line = buf.readLine()) != null){
					item = new FilesQueueItem(line);
					// A line whose file is gone is skipped, and later lines are still queued. A
					// JSON-only item keeps its placeholder file name and is queued.
					if(!item.file.exists() && !item.m_jsonRepeat)
						continue;
					if(ShariumUtils.isOnline()){
						m_uploadingPool.execute(new UploadFileTask(item));
					}else
						m_uloadingFilesQueue.put(item);
				}
				buf.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Constructor
	 */
	protected DataUploader(){
		/* Starting network checking cycle */
		m_networkChecker.start();

		/* Initialize queue */
		m_uloadingFilesQueue = new LinkedBlockingQueue<FilesQueueItem>();
		// Throws NullPointerException if initUploader was not called first.
		m_tokenParts = m_token.split("\\.");

		// The pool must exist before loadQueue runs, because loadQueue submits to it.
		m_workQueue = new ArrayBlockingQueue<Runnable>(UPLOADING_QUEUE_SIZE);
		m_uploadingPool = new ThreadPoolExecutor(UPLOADING_CORE_POOL_SIZE, Integer.MAX_VALUE,
				UPLOADING_KEEP_ALIVE_TIME, TimeUnit.SECONDS,
				m_workQueue);
		
		
		// An empty stored value never matches, so the first run starts with an empty queue.
		String oldToken = m_context.getSharedPreferences(OPTIONS_NAME, 0)
				.getString(OPTIONS_TOKEN_KEY, "");
		// The saved queue is reloaded only when it was saved under this same token, which its
		// upload URLs carry. Otherwise the instance starts with an empty queue.
		if(!oldToken.isEmpty() && oldToken.equals(m_token)){
			loadQueue();
		}else
			m_uloadingFilesQueue.clear();
	}
	
	/**
	 * Drops queued items and points new tasks at the server of the new token. The old pool's
	 * shutdown still lets its submitted tasks run.
	 */
	protected void clearTasks(String newToken){
		m_uloadingFilesQueue.clear();
		m_tokenParts = newToken.split("\\.");
		m_uploadingPool.shutdown();
		// The new pool is built on the same m_workQueue object, so the wake-lock check still reads
		// the queue in use.
		m_uploadingPool = new ThreadPoolExecutor(UPLOADING_CORE_POOL_SIZE, Integer.MAX_VALUE,
				UPLOADING_KEEP_ALIVE_TIME, TimeUnit.SECONDS,
				m_workQueue);
	}
	
	public static void setManagers(IContentManager musicMng, IContentManager videoMng, IContentManager imageMng, IContentManager filesMng){
		m_videoMng = videoMng;
		m_imageMng = imageMng;
		m_musicMng = musicMng;
		m_filesMng = filesMng;
	}

	/**
	 * When the token changes on an existing instance, its queue and pool are reset before the new
	 * token is stored.
	 */
	public static void initUploader(Context context, String token){
		m_context = context;
		if(m_dataUploader != null && !token.equals(m_token)){
			m_dataUploader.clearTasks(token);
		}
		DataUploader.m_token = token;
	}
	public void setMsgHandler(Handler h){
        m_handler = h;
	}

	/**
	 * Data types which can be uploaded
	 */
	public enum DataType { 
		MUSIC, 
				IMAGES, 
				VIDEO, 
				OTHER_FILES 
	};

	/**
	 * Maps each DataType to the value of the "type" URL parameter.
	 */
	private static String getDataType(DataType type){
		String res = "";
		switch (type) {
		case MUSIC:
			res =  "music";
			break;
		case IMAGES:
			res = "image";			
			break;
		case VIDEO:
			res = "video";
			break;
		case OTHER_FILES:
			res = "file";
			break;
		}
		return res;
	}

	/**
	 * SELECTED_FRIENDS is sent as the friend list itself; see buildURL.
	 */
	public enum SharingType{
		NONE,
		ALL_FRIENDS,
		SELECTED_FRIENDS,
		ALL_WORLD
	};

	/**
	 * SELECTED_FRIENDS has no case here and would give ""; buildURL handles it before calling.
	 */
	private static String getSharingType(SharingType sharing){
		String type = "";
		switch (sharing) {
		case NONE:
			type = "false";
			break;
		case ALL_FRIENDS:
			type = "true";
			break;
		case ALL_WORLD:
			type = "friendsplus";
			break;
		}
		return type;
	}

	/**
	 * Same as the File overload, after wrapping the path.
	 */
	public boolean putDatatoQueue(String dataFileName, 
			DataType type, 
			SharingType sharing, 
			String friendsList, 
			IContentManager sender, String folder, 
			String hash,
			Boolean fbShare){
		return putDatatoQueue(new File(dataFileName), type, sharing, friendsList, sender, folder, hash, fbShare);
	}
	/**
	 * Builds the upload URL with all options as URL-encoded query parameters.
	 */
	private StringBuilder buildURL(File data, 
			DataType type, 
			SharingType sharing, 
			String friendsList, String hash, String folder, Boolean fbShare){

		// With token "a.b.s1" the host label is "s1".
		StringBuilder urlProto = new StringBuilder("https://" + m_tokenParts[2] + ".snoxter.com/scripts/upload-m.cgi");
				
				List <NameValuePair> reqParams = new ArrayList<NameValuePair>();

				// A blank friend list is sent as share=false.
				if (sharing == SharingType.SELECTED_FRIENDS){
					if (friendsList.trim().isEmpty()){
						reqParams.add(new BasicNameValuePair("share", "false"));
					}
					else{
						reqParams.add(new BasicNameValuePair("share", friendsList));
					}
				}
				else{
				reqParams.add(new BasicNameValuePair("share", getSharingType(sharing)));
				}
				reqParams.add(new BasicNameValuePair("token", m_token));
				// The time is fixed when the item is queued, so a saved and reloaded URL keeps its
				// original time.
				reqParams.add(new BasicNameValuePair("time", Long.valueOf(System.currentTimeMillis()).toString()));
				reqParams.add(new BasicNameValuePair("orig", data.getAbsolutePath()));
				if(hash != null)
					reqParams.add(new BasicNameValuePair("hash", hash));
				reqParams.add(new BasicNameValuePair("type", getDataType(type)));
				// folder must not be null; an empty string leaves the parameter out.
				if(!folder.equals("")){
					reqParams.add(new BasicNameValuePair("folder", folder));
				}
				// Any non-null value, even FALSE, adds fb_share=2.
				if(fbShare != null){
				reqParams.add(new BasicNameValuePair("fb_share", "2"));
				}
				urlProto.append("?").append(URLEncodedUtils.format(reqParams, null));
				
				return urlProto;
	}
	/**
	 * Queue new content mng res file to processing
	 * @return false if the file is missing or could not be queued
	 */
	public boolean putDatatoQueue(File data, 
			DataType type, 
			SharingType sharing, 
			String friendsList, 
			IContentManager sender, String folder,String hash,Boolean fbShare){
		// Returns false for a missing file, or when queueing is interrupted or the pool rejects
		// the task, for example after shutdown.
		boolean res = true;
		
		/* If there are any wrong */
		if (!data.exists()){
			return false;
		}

		/* Create URL */
				
		StringBuilder urlProto = buildURL(data, type, sharing, friendsList, hash, folder, fbShare);
			Logger.log(this, "UPLOAD URL: ", maskToken(urlProto.toString()));
		
			try { 
				/* Add data to queue */
				FilesQueueItem item = new FilesQueueItem(
						data,
						urlProto.toString(), type, 
						sender, hash, false);
				
				Logger.log(this, data.getAbsolutePath(), maskToken(urlProto.toString()));

				// Online items skip the queue; offline items wait for NetworkStatusChecker.
				if(ShariumUtils.isOnline()){
					m_uploadingPool.execute(new UploadFileTask(item));
				}else{
					m_uloadingFilesQueue.put(item);
				}
			} catch (InterruptedException e) {
				Logger.log(this, "InterruptedException in DataUploader");
				res = false;
			}catch (RejectedExecutionException e) {
				Logger.log(this, "RejectedExecutionException in DataUploader");
				res = false;
			}
		
		return res;
	}
	
	/**
	 * Queues a resend of only the JSON sidecar for hash.
	 */
	public void putJsonToQueue(String hash){
		
		// The file and URL are placeholders that the JSON-only path never reads; IMAGES keeps the
		// saved line parseable by valueOf.
		FilesQueueItem item = new FilesQueueItem(new File("nullFile"), 
				"nullUrl", DataType.IMAGES, null, hash, true);
		if(ShariumUtils.isOnline()){
			m_uploadingPool.execute(new UploadFileTask(item));
		}else{
			try {
				m_uloadingFilesQueue.put(item);
			} catch (InterruptedException e) {
				Logger.log(this, "exception in putJsonToQueue");
			}
		}
		
		
	}
	
	/**
	 * Reads f, checks that it parses as a JSON object, and posts it to the digiproc script on the
	 * given server. Returns true only on status 200, after deleting f; any other status or
	 * exception gives false.
	 */
	public boolean sendJson(File f, String serverNum){
		String results="";
    	HttpClient client = new DefaultHttpClient();
    	// Set the timeout in milliseconds until a connection is established.
    	HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECTION_TIMEOUT);
    	// Set the default socket timeout (SO_TIMEOUT) 
    	// in milliseconds which is the timeout for waiting for data.
    	HttpConnectionParams.setSoTimeout(client.getParams(), OPERATION_TIMEOUT);
        try {
        	    BufferedReader reader = new BufferedReader(new FileReader (f));
        	    String         line = null;
        	    // Lines are joined without separators, which a JSON parser accepts.
        	    while ((line = reader.readLine()) != null) {
        	        results += line;
        	    }
        	    reader.close();
    	
		    // Invalid content throws JSONException and so returns false without posting.
		    JSONObject json = new JSONObject(results);
		    HttpPost post = new HttpPost("https://"+ serverNum +".snoxter.com/scripts/digiproc");
		    StringEntity se = new StringEntity(json.toString());
	        se.setContentType(new BasicHeader("UTF-8", "application/json"));
	        post.setEntity(se);
	        Logger.log(this, post.getRequestLine().getUri().toString());
	        HttpResponse response = client.execute(post);
	        if(response != null){
	            // The sidecar is deleted only after the server accepts it, so failed sends can be
	            // retried from the same file.
	            if(response.getStatusLine().getStatusCode() == 200){
	            	f.delete();
	            	Logger.log(this, "Status code: ok");
	            	return true;
	            }
	        }

        } catch (FileNotFoundException e) {
        	Logger.log(this, "FNF!!!");
			e.printStackTrace();
		} catch (IOException e) {
			Logger.log(this, "IO!!!");
			e.printStackTrace();
		} catch (JSONException e) {
			Logger.log(this, "JSON!!!");
			e.printStackTrace();
		}
        
		return false;
		
	}
	/**
	 * Uploading task
	 */
	private class UploadFileTask implements Runnable{

		private FilesQueueItem m_item;

		/**
		 * Holds one queue item; run chooses the JSON-only or full-upload path from its flag.
		 */
		public UploadFileTask(FilesQueueItem item){
			m_item = item;
		}

		@Override
		public void run() {
			// One static wake lock is shared by all tasks. It is acquired by the first task and
			// released by a task that finishes while no other work is waiting. The tasks run in
			// the pool at once, so its state is changed under the class lock only.
			synchronized (DataUploader.class) {
				// A released lock is set to null, so a new one is made on the next task.
				if(wl == null){
					PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
					wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "data_uploader_wake_lock");
				}
				if(!isWakeLock){
					wl.acquire();
					isWakeLock = true;
				}
			}
			try {
				Logger.log(this, "", "", "", "START TASK FOR ITEM " + m_item.hash);
				File tmpDir = Storage.TMP_IMAGE_DIR;
		    	if(!tmpDir.exists())
	                tmpDir.mkdirs();
		    	// The JSON sidecar for an item is named "<hash>.json" in the temp image dir; with
		    	// a null hash this is "null.json".
		    	File iJson = new File(tmpDir, m_item.hash + ".json");
		    	
				String servNum = m_tokenParts[2].trim();				
				
				// This path resends only the sidecar; failures go back to the queue without
				// raising count, so they are retried with no limit.
				if(m_item.m_jsonRepeat){

					if(!sendJson(iJson, servNum)){
						m_item.m_jsonRepeat = true;
						
						m_uloadingFilesQueue.put(m_item);
					}else
						Logger.log(this, "Send repeat json OK");
				}else{
				String edited = "";
				// With a hash and an existing sidecar, for example, the URL gets "&edited=1"; '&'
				// works because buildURL always adds a query string.
				if(m_item.hash != null)
					if(iJson.exists())
						edited = "&edited=1";
				HttpPost httppost = new HttpPost(m_item.url + edited);
				
				Logger.log(this, "UPLOAD ITEM URL: ", maskToken(m_item.url));
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, OPERATION_TIMEOUT);
				org.apache.http.client.HttpClient httpclient = new DefaultHttpClient(httpParameters);
				FileBody bin = new FileBody(m_item.file);
						
				Logger.log(this, "FILE SIZE: " + (m_item.file.length()/1024));

				// The file is sent as a single part named "myFile".
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.STRICT);
				reqEntity.addPart("myFile", bin);
				httppost.setEntity(reqEntity);
				HttpResponse response = null;

				response = httpclient.execute(httppost);

				
				if(response != null){
					// The body is read fully before the sidecar is sent, so the marker check below
					// sees the whole response.
					if(response.getStatusLine().getStatusCode() == 200){
				        BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				        StringBuffer sb = new StringBuffer("");
				        String line="";
				        while ((line = br.readLine()) != null) {
				                sb.append(line);
				        }
						
						//External JSON opening upload
				        if(m_item.hash != null){
							if(iJson.exists()){
								// After a successful file upload, a failed sidecar send flags the
								// item so that only the JSON is retried later.
								if(!sendJson(iJson, servNum)){
									m_item.m_jsonRepeat = true;
									m_uloadingFilesQueue.put(m_item);
								}else{
									Logger.log(this, "Send json OK");
									// Only originals inside the camera result dir are deleted, and
									// only after both the file and its JSON succeeded.
									if(m_item.file.getParent().equals(Storage.CAMERA_PHOTO_RESULT_PATH.getAbsolutePath()))
										m_item.file.delete();
								}
							}	        	
				        }
				        
				        Logger.log(this, "FULL_PATH_TO_ORIG: " + m_item.file.getAbsolutePath());
				        Logger.log(this, "\t\t   ISEXISTS: " + String.valueOf(m_item.file.exists()));
				        
				        Logger.log(this, "FULL_PATH_TO_JSON: " + iJson.getAbsolutePath());
				        Logger.log(this, "\t\t   ISEXISTS: " + String.valueOf(iJson.exists()));
				        
				        // A response containing "X1r" asks for the rating dialog.
				        if (sb.toString().contains("X1r")) {
				        	// The handler is preferred; without one, the flag is set on m_context,
				        	// which must then be a SnoxterService.
				        	if (m_handler != null) {
								m_handler.sendEmptyMessage(SHOW_RATING_DLG);
							}
							else {
								((SnoxterService)m_context).setRatingDlgFlag(true);
							}
				        }
				        
				        Logger.log(this, "UPLOAD OK: " + sb);
				        br.close();
						
					}else{
						// A non-200 reply counts as a failed try; the item is retried through the
						// offline queue until count reaches 5.
						m_item.count ++;
						if(m_item.count < 5){
							DataUploader.m_dataUploader.m_uloadingFilesQueue.add(m_item);
						}
						Logger.log(this, "UPLOAD NOT OK");
					}
				}
		        Logger.log(this, "END TASK FOR ITEM " + m_item.hash, "", "", "");
				}
			} catch (ClientProtocolException e) {
					e.printStackTrace();
				// Protocol, connect-timeout and IO failures count as tries the same way as a
				// non-200 reply.
				m_item.count ++;
				if(m_item.count < 5){
					DataUploader.m_dataUploader.m_uloadingFilesQueue.add(m_item);
				}
					Logger.log(this, "ClientProtEx: " + (e!= null ? e.getLocalizedMessage():""));
			} catch (ConnectTimeoutException e){
				m_item.count ++;
				if(m_item.count < 5){
					DataUploader.m_dataUploader.m_uloadingFilesQueue.add(m_item);
				}
				Logger.log(this, "ConnTimeoutEx: " + (e!= null ? e.getLocalizedMessage():""));
			}catch (IOException e) {
				m_item.count ++;
				if(m_item.count < 5){
					DataUploader.m_dataUploader.m_uloadingFilesQueue.add(m_item);
				}
		        Logger.log(this, "IOEx: " + (e!= null ? e.getLocalizedMessage():""));
				e.printStackTrace();
			} catch (InterruptedException e) {
				// An interrupt while re-queueing drops the item without a retry.
				e.printStackTrace();
			}
			
			synchronized (DataUploader.class) {
				// The lock is released only when no task is waiting in the pool; tasks still
				// running keep going without it.
				if(m_workQueue.isEmpty() && isWakeLock){
					wl.release();
					isWakeLock = false;
					wl = null;
				}
			}
		}
	}
}

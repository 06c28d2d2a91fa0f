/*
 * Downloads server content into local storage, ordered by priority on one shared executor. A token
 * passed to setToken supplies the session id, user id, directory and server used to build every
 * request URL, so it must be set before any enqueue method runs. Album requests queue a list task.
 * That task fetches a listing, writes the accepted lines to a list file, and queues per-item tasks
 * for thumbnails, larger previews, videos or other files. Queued tasks are ordered by their
 * compareTo and re-ranked by updateCachingPriorities, which matches suffix keys in their ids. A
 * registered listener hears the waiting-queue size after each add and each completion.
 */
package com.caltefen.snoxter.service.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.service.ContentManager;
import com.caltefen.snoxter.service.DataUploader;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ServerUtilities;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers itself as the executor's completion listener in the constructor, so every finished
 * task triggers onCompleted.
 */
public class CachingManager implements ICacheManager,
										PriorityExecutor.OnCompletedTaskListener
{
	public static boolean isCachingPriorityUpdate = false;
	private static final String TAG_ERROR_IN_CACHING_FILE = "Error in caching file...";
	private static final String VALUE_FOLDERS = "folders";
	private static final String EMPTY = "";
	private static final String SHARKEY_FRIENDS = "friends";
	/**
	 * String.split takes a regex, so the dot is escaped; an unescaped dot would match every
	 * character and split the token into nothing.
	 */
	private static final String TOKEN_SPLITTER = "\\.";
	protected static final String URL_ALBUM_LIST = ".cloudhost.example/scripts/mgfolders.cgi?";
	private static final String THUMBS = "/THUMBS/";
	/**
	 * Inserted between the hash and ".jpg" to address the larger preview: hash "ab" gives
	 * "ab.2.jpg" instead of "ab.jpg".
	 */
	private static final String NO_THUMB_AFFIX = ".2";
	private static final String JPG = ".jpg";
	private static final int DNLD_THRD_KEEP_ALIVE_TIME = 30;	
	/**
	 * Regex for the literal "|#|" field divider in server listing lines; list tasks accept only
	 * lines that split into at least 13 fields.
	 */
	private static final String PATTERN_DESCRIPTION_DIVIDER = "\\|\\#\\|";
	private static final String VIDEO = "video";
	private static final String IMAGE = "image";
	private static final String TYPE = "type";
	private static final String NEW_LINE = "\n";
	private static final String TAG_PROTOCOL_EXCEPTION_IN_CACHING_VIDEO = "ProtocolException in caching video: ";
	private static final String TAG_IO_EXCEPTION_IN_CACHING_VIDEO = "IOException in caching video: ";
	private static final String TAG_FILE_NOT_FOUND_EXCEPTION_IN_CACHING_VIDEO = "FileNotFoundException in caching video: ";
	private static final String TAG_MALFORMED_URL_EXCEPTION_IN_CACHING_VIDEO = "MalformedUrlException in caching video: ";
	private static final String M_PRIOR_BQ_SIZE = "m_priorBQ Size: ";
	private static final String WEB_VIDEO = "/WEB_VIDEO/";
	private static final String M4V_PHPSESSID = ".m4v?PHPSESSID=";
	private static final String MP3 = ".mp3";
	public static final String KEY_AVATAR = "_ftfullthumb";
	private static final String PREF_F = "_f";
	private static final String EMPTY_STRING = "";
	private static final String NOT_WORKING_CALLABLE = "NOT WORKING CALLABLE :(";
	private static final String FUTURES_SIZE = "Futures size: ";
	private static final String PREF_M4V = ".m4v";
	private static final String FROM = "From: ";
	private static final String PREF_HTTPS = "https://";
	private static final String PREF_HTTP = "http://";
	private static final String GET = "GET";
	private static final String R_INSTANCEOF_IMPORTANT = "r instanceof Important: ";
	private static final String TAG_EX = "Ex: ";
	private static final String HTTP = "http";
	private static final String HTTPS = "https://";
	private static final String TAG_IOEX = "IOEX";
	private static final String SLASH = "/";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_TYPE = "type";
	private static final String KEY_FILTER = "filter";
	protected static final String URL_MGINFO = ".cloudhost.example/scripts/mginfo.cgi?";
	private static final String THESHARIUM_COM_USERS = ".cloudhost.example/users/";
	/**
	 * Caps how many listing lines a list task looks at; the counter also advances on rejected
	 * lines, so only the first 300 lines read are ever considered.
	 */
	protected static final int MAX_LAST_ITEMS = 300;
	private static final String LISTNAME_SUFFIX = ".list";
	protected static final String URL_PREFX = "https://";
	public static final String KEY_MUSIC = "_music";
	public static final String KEY_VIDEO = "_video";
		
	/**
	 * Suffixes appended to task ids; updateCachingPriorities finds tasks of one kind by checking
	 * whether their id contains one of these keys.
	 */
	public static final String KEY_FEED_FRIEND_FULLTHUMB = "_fff";
	public static final String KEY_FEED_FRIEND_SMALLTHUMB = "_ffs";
	public static final String KEY_FEED_TREND_FULLTHUMB = "_ftf";
	public static final String KEY_FEED_TREND_SMALLTHUMB = "_fts";
	public static final String KEY_GALLERY_IMAGE_FULLTHUMB = "_gif";
	public static final String KEY_GALLERY_IMAGE_SMALLTHUMB= "_gis";
	public static final String KEY_GALLERY_VIDEO_FULLTHUMB = "_gvf";
	public static final String KEY_GALLERY_VIDEO_SMALLTHUMB = "_gvs";

    private static CachingManager instance;  
    /**
     * Package-private, so code outside this package obtains the manager only through getInstance.
     */
    CachingManager() 
    {
    	m_priorExecutor.setOnCompletedTaskListener(this);
    }
    /**
     * Creates the single instance lazily; the second null check inside the lock stops a thread
     * that waited on the lock from building a second instance.
     */
    public static CachingManager getInstance() 
    {
        if (instance == null)
        {
            synchronized(Logger.class)
            {
                if (instance == null)
                    instance = new CachingManager();
            }
        }
        return instance;
    }
    
    private Context m_context;
    private String m_server;
    private String m_uid;
    private String m_sessionId;
    private String m_token;
    private String m_DIR;
    private File m_resFile;
    private String m_url;
    private ContentManager m_contentManager;
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the manager, so the
     * first getInstance call must come from a thread that has one. The callback returns false,
     * leaving every message to the Handler's own handleMessage.
     */
    Handler m_listTaskCompleteHandler = new Handler(new Handler.Callback() 
                                            	    {
						    	                   @Override
						    	                   public boolean handleMessage(final Message msg) 
						    	                   {
						    	                	   return false;
						    	                   }
						                         });
    /**
     * Shared with the executor as its work queue; its size counts only tasks still waiting, not
     * ones already running.
     */
    private PriorityBlockingQueue<Runnable> m_priorBQ = new PriorityBlockingQueue<Runnable>();
    private PriorityExecutor m_priorExecutor = new PriorityExecutor(m_priorBQ);
    
	/**
	 * The id of the finished task is not used; the listener gets only the number of tasks still
	 * waiting.
	 */
	@Override
	public void onCompleted(String id) 
	{
		if(m_cachingListener != null)
			m_cachingListener.onTaskEnded(m_priorBQ.size());
	}
	
	public static interface CachingEnqueueListener
	{
		public void onTaskAdded(int q_size);
		public void onTaskEnded(int q_size);
	}
	
	private CachingEnqueueListener m_cachingListener;
	
	public void debug()
	{
		Iterator<Runnable> i = m_priorBQ.iterator();
		while(i.hasNext())
		{
			PriorityExecutor.ImportantFutureTask ift = (PriorityExecutor.ImportantFutureTask) i.next();
		}
	}
	
	public void setCachingListener(CachingEnqueueListener cachingEnqListener)
	{
		m_cachingListener = cachingEnqListener;
	}
	
	/**
	 * Counts queued tasks only; a task the executor has already taken is no longer included.
	 */
	public int getCachingQueueSize()
	{
		return m_priorBQ.size();
	}
	
	public void shutdownTasks()
	{
		m_priorExecutor.shutdownNow();
	}
	
	/**
	 * The token is split on dots. For "s1.u42.host" the session id becomes "s1", the user id
	 * "u42", the directory "42" (the user id minus its first character) and the server "host".
	 * Derived fields change only when the token has more than one part, and the server is read
	 * from the third part. A null token clears m_token but leaves the earlier derived values in
	 * place.
	 */
	public void setToken(String token)
	{
		m_token = token;
		if(token != null)
		{
			if(m_token.split(TOKEN_SPLITTER).length > 1)
			{
				m_DIR = m_token.split(TOKEN_SPLITTER)[1].substring(1);
				m_sessionId = m_token.split(TOKEN_SPLITTER)[0];
				m_uid = m_token.split(TOKEN_SPLITTER)[1];
				m_server = m_token.split(TOKEN_SPLITTER)[2];
			}
		}
	}
	
	public void setContentManager(ContentManager manager)
	{
		m_contentManager = manager;
	}
	
	public void setContext(Context context)
	{
		m_context = context;
	}
	
	public void addSimpleTaskToCachingQueue(PriorityCallable<?> simpleTask)
	{
		m_priorExecutor.submit(simpleTask);
		simpleTask.getHashAsId();	
		if(m_cachingListener != null)
			m_cachingListener.onTaskAdded(m_priorBQ.size());
	}
	
	/**
	 * The hash is derived from the URL. The GALLERY_ORIG task decides when it runs whether to save
	 * an image or raw media, based on the target file's path.
	 */
	public void addSimpleTaskToCachingQueue(String url, File f)
	{
		String hash = ShariumUtils.takeHash(url);
		PriorityCallable<String> task = new ContentCachingCallable(url, hash, f, CachingPriorityControl.CachingDataType.GALLERY_ORIG);
		m_priorExecutor.submit(task);
		if(m_cachingListener != null)
			m_cachingListener.onTaskAdded(m_priorBQ.size());
	}
	
	/**
	 * Only OTHER_FILES is handled here; any other type returns without queuing anything.
	 */
	public void addSimpleTaskToCachingQueue(String url, String hash, File f, DataUploader.DataType type)
	{
		if(type == DataUploader.DataType.OTHER_FILES)
		{
			PriorityCallable<String> task = new ContentCachingCallable(url, hash, f, CachingPriorityControl.CachingDataType.MISC);
			m_priorExecutor.submit(task);
			if(m_cachingListener != null)
				m_cachingListener.onTaskAdded(m_priorBQ.size());
		}
	}
	
	@Override
	public void addImagesAlbumContentsToCachingQueue(ContentManager.AlbumDescription album) 
	{
		// The query carries the token, the album's full name as filter and sel=yes. The host is
		// the third dot-separated part of the token, read directly from m_token. List tasks do not
		// notify the caching listener; only the per-item tasks they queue do.
		ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair(KEY_TOKEN, m_token));
		vars.add(new BasicNameValuePair(KEY_FILTER, album.fullName));
		vars.add(new BasicNameValuePair("sel", "yes"));
		String url = URL_PREFX + m_token.split(TOKEN_SPLITTER)[2] + URL_MGINFO + URLEncodedUtils.format(vars, null);
		// The ordering of list tasks comes from their getPriority, which reads the LIST priority
		// from CachingPriorityControl.
		ListCachingCallable task = new ListCachingCallable(album.hash, url, album.name, DataUploader.DataType.IMAGES);
		task.setPriority(10);
		m_priorExecutor.submit(task);
	}

	@Override
	public void addVideosAlbumContentsToCachingQueue(ContentManager.AlbumDescription album) 
	{
		ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair(KEY_TOKEN, m_token));
		// Same request as the image album, plus type=video so the server lists video items.
		vars.add(new BasicNameValuePair(KEY_TYPE, VIDEO));
		vars.add(new BasicNameValuePair(KEY_FILTER, album.fullName));
		vars.add(new BasicNameValuePair("sel", "yes"));
		String url = URL_PREFX + m_token.split(TOKEN_SPLITTER)[2] + URL_MGINFO + URLEncodedUtils.format(vars, null);
		m_priorExecutor.submit(new ListCachingCallable(album.hash, url, album.name, DataUploader.DataType.VIDEO));
	}

	@Override
	public void addMusicContentsToCachingQueue(String url) 
	{
		// The argument is a full URL. It goes into the hash parameter, and the MUSIC branch treats
		// it as the URL and derives the real hash from it.
		createAndAddTaskToQueue(url, null, DataUploader.DataType.MUSIC);
	}

	@Override
	public void addMiscContentsToCachingQueue(ContentManager.AlbumDescription album) 
	{
		ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair(KEY_TOKEN, m_token));
		vars.add(new BasicNameValuePair(KEY_TYPE, "misc"));
		vars.add(new BasicNameValuePair(KEY_FILTER, album.fullName));
		vars.add(new BasicNameValuePair("sel", "yes"));
		String url = URL_PREFX + m_token.split(TOKEN_SPLITTER)[2] + URL_MGINFO + URLEncodedUtils.format(vars, null);
		// Uses the five-argument constructor so the album's full name travels with the task.
		m_priorExecutor.submit(new ListCachingCallable(album.hash, url, album.name, album.fullName, DataUploader.DataType.OTHER_FILES ));	
	}
	
	/**
	 * Builds download URLs and target files for one listed item and queues a task for each target
	 * file that does not exist yet. It works through the manager's fields m_url, m_resFile and
	 * m_DIR, so setToken must already have filled m_DIR, m_server, m_uid and m_sessionId. Each
	 * leading-zero check removes one '0' from m_DIR, and the change persists for later calls: "05"
	 * becomes "5".
	 */
	private void createAndAddTaskToQueue(String hash, String fullName, DataUploader.DataType type)
	{
		switch(type)
		{
			case VIDEO:
				if(m_DIR.charAt(0) == '0')
    				m_DIR = m_DIR.substring(1, m_DIR.length());
    			// The thumbnail comes from the user's THUMBS folder as hash.jpg and is stored
    			// under the bare hash, with no extension, in CONTENT_THUMBS.
    			m_url = "https://" +m_server+THESHARIUM_COM_USERS+m_DIR+SLASH+m_uid+THUMBS+hash+JPG;
    			m_resFile = new File(Storage.CONTENT_THUMBS, hash);
    			if(!m_resFile.exists())
    			{
    				PriorityCallable<String> task = new ContentCachingCallable(m_url, hash+KEY_GALLERY_VIDEO_SMALLTHUMB, m_resFile, false,CachingPriorityControl.CachingDataType.VIDEO_GALLERY_THUMB);
    				m_priorExecutor.submit(task);
    				if(m_cachingListener != null)
    				    m_cachingListener.onTaskAdded(m_priorBQ.size());
    			}
    			// big image 
    			if(m_DIR.charAt(0) == '0')
    				m_DIR = m_DIR.substring(1, m_DIR.length());
    			m_url = "https://" +m_server+THESHARIUM_COM_USERS+m_DIR+SLASH+m_uid+THUMBS+hash+NO_THUMB_AFFIX + JPG;
				// The larger preview is stored as hash plus "_f" in CONTENT_FULL, so it never
				// collides with the small thumbnail file.
				m_resFile = new File(Storage.CONTENT_FULL, hash+PREF_F);
				if(!m_resFile.exists())
				{
    				PriorityCallable<String> task = new ContentCachingCallable(m_url,hash+KEY_GALLERY_IMAGE_FULLTHUMB, m_resFile, true, CachingPriorityControl.CachingDataType.VIDEO_GALLERY_THUMB_BIG);
    			    m_priorExecutor.submit(task);
    			    if(m_cachingListener != null)
    				    m_cachingListener.onTaskAdded(m_priorBQ.size());
				}
    				
    			// video caching 
                if(m_DIR.charAt(0) == '0')
                  m_DIR = m_DIR.substring(1, m_DIR.length());
                // The video request carries the session id as a PHPSESSID query parameter, and the
                // file is saved as hash.m4v in CONTENT_VIDEO.
                m_url = "https://" +
                m_server+
                THESHARIUM_COM_USERS +
                m_DIR+
                SLASH +
                m_uid +
                WEB_VIDEO+
                hash+M4V_PHPSESSID+m_sessionId;
				m_resFile = new File(Storage.CONTENT_VIDEO, hash+PREF_M4V);
				if(!m_resFile.exists())
				{
					PriorityCallable<String> task = new ContentCachingCallable(m_url,hash + KEY_VIDEO, m_resFile, CachingPriorityControl.CachingDataType.VIDEO);
					m_priorExecutor.submit(task);
					if(m_cachingListener != null)
					  m_cachingListener.onTaskAdded(m_priorBQ.size());
				}
				
				break;
			case IMAGES:
				if(m_DIR.charAt(0) == '0')
    				m_DIR = m_DIR.substring(1, m_DIR.length());
    			m_url = "https://" +m_server+THESHARIUM_COM_USERS+m_DIR+SLASH+m_uid+THUMBS+hash+JPG;
    			m_resFile = new File(Storage.CONTENT_THUMBS, hash);
    			if(!m_resFile.exists())
    			{
    				PriorityCallable<String> task = new ContentCachingCallable(m_url, hash+KEY_GALLERY_IMAGE_SMALLTHUMB, m_resFile, false, CachingPriorityControl.CachingDataType.IMAGE_GALLERY_THUMB);
    				m_priorExecutor.submit(task);
    				if(m_cachingListener != null)
    				    m_cachingListener.onTaskAdded(m_priorBQ.size());
    			}
    			// big image 
    			if(m_DIR.charAt(0) == '0')
    				m_DIR = m_DIR.substring(1, m_DIR.length());
    			m_url = "https://" +m_server+THESHARIUM_COM_USERS+m_DIR+SLASH+m_uid+THUMBS+hash+NO_THUMB_AFFIX + JPG;
				m_resFile = new File(Storage.CONTENT_FULL, hash+PREF_F);
				if(!m_resFile.exists())
				{
    				PriorityCallable<String> task = new ContentCachingCallable(m_url, hash+KEY_GALLERY_IMAGE_FULLTHUMB, m_resFile, true, CachingPriorityControl.CachingDataType.IMAGE_GALLERY_THUMB_BIG);
    			    m_priorExecutor.submit(task);
    			    if(m_cachingListener != null)
    				  m_cachingListener.onTaskAdded(m_priorBQ.size());
				}
				break;
			case MUSIC:
				// For music the hash argument is the full URL, so the cache file name is a hash
				// derived from that URL plus ".mp3".
				m_url = hash;
				Logger.log(this, m_url);
				String reallyHash = ShariumUtils.takeHash(m_url);
				m_resFile = new File(Storage.CONTENT_MUSIC, reallyHash + MP3);
				if(!m_resFile.exists())
				{
				    m_priorExecutor.submit(new ContentCachingCallable(m_url, reallyHash + KEY_MUSIC, m_resFile, CachingPriorityControl.CachingDataType.MUSIC));
				}
				if(m_cachingListener != null)
				    m_cachingListener.onTaskAdded(m_priorBQ.size());
				
				break;
			case OTHER_FILES:
				if(m_DIR.charAt(0) == '0')
    				m_DIR = m_DIR.substring(1, m_DIR.length());
				// The path is fullName under the user's folder. The local name is the part after
				// the first slash, so "docs/a.pdf" is saved as "a.pdf" in the public Downloads
				// folder; a fullName without a slash has no index 1.
				m_url = "https://" + m_server + THESHARIUM_COM_USERS + m_DIR + SLASH + m_uid + SLASH + fullName + "?PHPSESSID="+m_sessionId;
    			m_resFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fullName.split(SLASH)[1]);
    			if(!m_resFile.exists())
    			{
    				PriorityCallable<String> task = new ContentCachingCallable(m_url, hash + KEY_GALLERY_VIDEO_SMALLTHUMB, m_resFile, false, CachingPriorityControl.CachingDataType.MISC);
    				m_priorExecutor.submit(task);
    				if(m_cachingListener != null)
    				    m_cachingListener.onTaskAdded(m_priorBQ.size());
    			}
				break;
			default:break;
		}
	}
	
    /**
     * Fetches an album listing, keeps up to MAX_LAST_ITEMS well-formed lines in a list file, and
     * queues item downloads for each kept line through createAndAddTaskToQueue. Its m_url is its
     * own field, separate from the manager's m_url.
     */
    private class ListCachingCallable extends PriorityCallable<String>
    {
    	private String m_url;
    	private DataUploader.DataType m_dataType;
		private String m_albumName;
		private String m_id;
		private String m_albumFullname;

		public ListCachingCallable(String hash, String url, String album, DataUploader.DataType type) 
		{
			this(hash);
			m_url = url;
			m_dataType = type;
			m_albumName = album;
			m_id = hash;
		}
		
		public ListCachingCallable(String hash, String url, String album,String albumFullname, DataUploader.DataType type) 
		{
			this(hash);
			m_url = url;
			m_dataType = type;
			m_albumName = album;
			m_id = hash;
			m_albumFullname = albumFullname;
		}
		
		/**
		 * The hash goes to the PriorityCallable base as the task id; the other constructors chain
		 * through here before setting their fields.
		 */
		public ListCachingCallable(String hash)
		{
			super(hash);
		}

    	@Override
    	public String call() throws Exception 
    	{
    		String line;
    		BufferedReader br;
    		OutputStreamWriter osw = null;
			// mkdir creates only the last directory level, so the parent of CONTENT_THUMBS must
			// already exist.
			if(!Storage.CONTENT_THUMBS.exists())
				Storage.CONTENT_THUMBS.mkdir();
			switch(m_dataType)
			{
    			case IMAGES:
    				br = ServerUtilities.getResponseFromURL(m_url);
    				try
    				{
    					if(!Storage.LISTS_IMAGES_DIR.exists())
    						Storage.LISTS_IMAGES_DIR.mkdir();
    					// Writing to a ".part" file first keeps the previous list whole until the
    					// rename.
    					FileOutputStream fos = new FileOutputStream(new File(Storage.LISTS_IMAGES_DIR, m_albumName + LISTNAME_SUFFIX + ".part"));
						osw = new OutputStreamWriter(fos);
						int count = 0;
						while((line = br.readLine()) != null)
						{
							// count++ runs before the other checks, so a rejected line still uses
							// up one of the 300 slots. split drops trailing empty fields, so a
							// line whose last fields are empty can fall below 13. Only image lines
							// also need more than ten characters.
							if(count++ < MAX_LAST_ITEMS && line.split(PATTERN_DESCRIPTION_DIVIDER).length >= 13 && line.length() > 10)
							{
    							osw.append(line+NEW_LINE);
    							// Each accepted line is parsed into an ItemDescription, and only
    							// its hash is used to queue the thumbnail and preview downloads.
    							ContentManager.ItemDescription item = new ContentManager.ItemDescription(line);
        					    createAndAddTaskToQueue(item.hash, null, DataUploader.DataType.IMAGES);	
        					}
    					}
    					br.close();
    					osw.flush();
    					osw.close();
    					// the gallery reads the list meanwhile: it gets the whole new list at once
    					new File(Storage.LISTS_IMAGES_DIR, m_albumName + LISTNAME_SUFFIX + ".part").renameTo(new File(Storage.LISTS_IMAGES_DIR, m_albumName + LISTNAME_SUFFIX));
    				}
    				catch(IOException e)
    				{
    					// On a failure the rename is skipped, so the ".part" file stays behind and
    					// the earlier complete list is left unchanged.
    					Logger.log(this, e != null ? e.getMessage() : TAG_IOEX);
    					try 
    					{
    						osw.flush();
    						osw.close();
						} 
    					catch (IOException ee) 
				    	{
							ee.printStackTrace();
						}
    				}
    				break;
    			case VIDEO:
    				br = ServerUtilities.getResponseFromURL(m_url);
    				try
    				{
    					if(!Storage.LISTS_VIDEOS_DIR.exists())
    						Storage.LISTS_VIDEOS_DIR.mkdir();
    					FileOutputStream fos = new FileOutputStream(new File(Storage.LISTS_VIDEOS_DIR, m_albumName + LISTNAME_SUFFIX + ".part"));
						osw = new OutputStreamWriter(fos);
						int count = 0;
						while((line = br.readLine()) != null)
						{
							// Same filter as for images, without the minimum line length.
							if(count++ < MAX_LAST_ITEMS && line.split(PATTERN_DESCRIPTION_DIVIDER).length >= 13)
							{
    							osw.append(line+NEW_LINE);
    							ContentManager.ItemDescription item = new ContentManager.ItemDescription(line);
        					    createAndAddTaskToQueue(item.hash, null, DataUploader.DataType.VIDEO);	
        					}
    					}
    					br.close();
    					osw.flush();
    					osw.close();
    					// the gallery reads the list meanwhile: it gets the whole new list at once
    					new File(Storage.LISTS_VIDEOS_DIR, m_albumName + LISTNAME_SUFFIX + ".part").renameTo(new File(Storage.LISTS_VIDEOS_DIR, m_albumName + LISTNAME_SUFFIX));
    				}
    				catch(IOException e)
    				{
    					Logger.log(this, e != null ? e.getMessage() : TAG_IOEX);
    					try 
    					{
    						osw.flush();
    						osw.close();
						} 
    					catch (IOException ee) 
				    	{
							ee.printStackTrace();
						}
    				}
    				break;
    			case OTHER_FILES:
    				br = ServerUtilities.getResponseFromURL(m_url);
    				try
    				{
    					if(!Storage.LISTS_MISC_DIR.exists())
    						Storage.LISTS_MISC_DIR.mkdir();
    					// Misc lists are written straight to the final name with no ".part" step,
    					// so a reader can see a half-written list.
    					FileOutputStream fos = new FileOutputStream(new File(Storage.LISTS_MISC_DIR, m_albumName + LISTNAME_SUFFIX));
						osw = new OutputStreamWriter(fos);
						int count = 0;
						while((line = br.readLine()) != null)
						{
							if(count++ < MAX_LAST_ITEMS && line.split(PATTERN_DESCRIPTION_DIVIDER).length >= 13)
							{
    							osw.append(line+NEW_LINE);
    							ContentManager.ItemDescription item = new ContentManager.ItemDescription(line);
        					    // Misc items also pass their fullName, which builds both the
        					    // request path and the local file name.
        					    createAndAddTaskToQueue(item.hash, item.fullName, DataUploader.DataType.OTHER_FILES);	
        					}
    					}
    					br.close();
    					osw.flush();
    					osw.close();
    				}
    				catch(IOException e)
    				{
    					Logger.log(this, e != null ? e.getMessage() : TAG_IOEX);
    					try 
    					{
    						osw.flush();
    						osw.close();
						} 
    					catch (IOException ee) 
				    	{
							ee.printStackTrace();
						}
    				}
    				break;
    			default:break;
			}
			// Returns the album hash the task was created with.
			return m_id;
    	}

		/**
		 * Always reads the current LIST priority from CachingPriorityControl, so a value passed to
		 * setPriority has no effect on ordering.
		 */
		@Override
		public int getPriority() 
		{
			return CachingPriorityControl.getInstance().getPriority(CachingPriorityControl.CachingDataType.LIST);
		}
	
		@Override
		public void setPriority(int priority) 
		{
			m_priority = priority;
		}

		@Override
		public String getHashAsId() 
		{
			return m_id;
		}
		
	    @Override
    	public int compareTo(PriorityCallable<String> another) 
    	{
    		// Higher priority sorts first. With this at 5 and another at 3, diff is -2, so the
    		// result is -1 and this task is taken earlier.
    		int diff = another.getPriority() - this.getPriority();
    		return (diff == 0) ? 0 : (diff < 0) ? -1 : 1;
    	}
    }
    
    /**
     * Downloads one item into a file, choosing between saving a bitmap and streaming raw bytes by
     * its CachingDataType. m_bigSize stays null when the four-argument constructor is used. In the
     * shown code, every thumbnail type is built with the five-argument constructor, so the value
     * is set before saveBitmapFile unboxes it.
     */
    private class ContentCachingCallable extends PriorityCallable<String>
    {
    	private static final String TAGSAVING_VIDEO_MOVIE = "saving video movie... ";
		private static final String TAGSAVING_MUSIC = "saving music file... ";
		private String m_url;
    	private Boolean m_bigSize = null;
    	private File m_file;
		private CachingPriorityControl.CachingDataType m_dataType;
		
    	ContentCachingCallable(String url, String id, File file, CachingPriorityControl.CachingDataType dataType) {	
    		super(id); 
    		m_url  = url;
    		m_file = file;
    		m_dataType = dataType;
    	}
    	
    	ContentCachingCallable(String url, String id, File file, Boolean bigSize, CachingPriorityControl.CachingDataType dataType) 
    	{	
    		this(url, id, file, dataType);
    		m_bigSize = bigSize;
    	}
		
		@Override
		public int getPriority() 
		{
			// Zero means not set yet, so the priority for the data type is looked up once and then
			// cached; after setPriority(0) it is looked up again on the next call.
			if(m_priority == 0)
				m_priority = CachingPriorityControl.getInstance().getPriority(m_dataType);
			return m_priority;
		}

		@Override
		public String call() throws Exception 
		{
			switch(m_dataType)
			{
				// Avatars are always saved at full size, whatever the constructor received.
				case AVATAR:
					m_bigSize = true;
					saveBitmapFile(m_url, m_file, m_bigSize);
					break;
				case IMAGE_GALLERY_THUMB:
				case IMAGE_GALLERY_THUMB_BIG:
				case VIDEO_GALLERY_THUMB:
				case VIDEO_GALLERY_THUMB_BIG:		
						saveBitmapFile(m_url, m_file, m_bigSize);
					break;
				case VIDEO:
					Logger.log(this, TAGSAVING_VIDEO_MOVIE + m_url);
					// This is checked again at run time because another task may have written the
					// file since this one was queued.
					if(!m_file.exists())
						saveMedia(m_url, m_file);
					
					break;
				case MUSIC:
					Logger.log(this, TAGSAVING_MUSIC + m_url);
					if(!m_file.exists())
					    saveMedia(m_url, m_file);
					break;
				case MISC:
					Logger.log(this, "saving misc...  " + m_url);
					if(!m_file.exists())
						saveMedia(m_url, m_file);
					break;	
				case GALLERY_ORIG:
				{
					// A GALLERY_ORIG task does not know its kind when queued; the target path
					// decides. Images are saved as full-size JPEG, everything else as raw bytes.
					DataUploader.DataType type = ShariumUtils.getFileType(m_file.getAbsolutePath());
					if(type == DataUploader.DataType.IMAGES)
					{
						m_bigSize = true;
						saveBitmapFile(m_url, m_file, m_bigSize);
					}
					else
						saveMedia(m_url, m_file);
				}
				break;
				default:break;
			}
			// Returns the id kept by the PriorityCallable base, which includes the suffix key used
			// when queuing.
			return m_hash;
		}
		
    	@Override
    	public int compareTo(PriorityCallable<String> another) 
    	{
    		int diff = another.getPriority() - this.getPriority();
    		return (diff == 0) ? 0 : (diff < 0) ? -1 : 1;
    	}
    	
    	public String getHashAsId()
    	{
    		return m_hash;
    	}
    	
    	@Override
		public void setPriority(int priority) {
			m_priority  = priority;
			
		}
    }
    
    /**
     * Records the time between onPreExecute and onPostExecute on the UI thread while
     * doInBackground busy-waits, without sleeping, until the wrapped future reports done.
     */
    private class BenchTask extends AsyncTask<Void, Void, Void>
    {
		private long m_startTime;
		private long m_stopTime;
		private Future<?> m_task;
		private String m_id;
		
		public void startBench()
		{
			m_startTime = System.currentTimeMillis();
		}
		
		public void stopBench()
		{
			m_stopTime = System.currentTimeMillis();
		}
		
		BenchTask(Future<?> task, String id)
		{
			m_task = task;
			m_id = id;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			stopBench();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startBench();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			while(!m_task.isDone()){};
			return null;
		}
    }
    
    /**
     * Orders tasks by ascending priority, the reverse of the tasks' own compareTo.
     */
    private class CompareByPriority implements Comparator<PriorityExecutor.ImportantFutureTask>
	{
		@Override
		public int compare(PriorityExecutor.ImportantFutureTask task1, PriorityExecutor.ImportantFutureTask task2) 
		{
			return task1.getPriority() - task2.getPriority();
		}
	}
    
	protected ByteArrayOutputStream out;
	protected InputStream stream;
	protected HttpURLConnection conn;

	/**
	 * Skips the download when the file already exists. Big images are saved whole; otherwise a
	 * centred square of s_previewSize is saved. Both are written as JPEG at quality 70. If
	 * compress returns false, the placeholder from Storage.EMPTY_FILE is written to the same
	 * stream. URL and I/O errors are caught and nothing is reported.
	 */
	protected void saveBitmapFile(String url, File resultFile, boolean bigSize)
    {
    	try 
    	{
    		if(!resultFile.exists())
    		{
    			Bitmap b = null;
    			if(bigSize)
    				b = getBitmapFromUrl(new URL(url));
    			else
    				b = getColumnedBitmapFromUrl(new URL(url));
    	    	FileOutputStream fos1 = new FileOutputStream(resultFile);
    			if(!b.compress(Bitmap.CompressFormat.JPEG, 70, fos1))
    				BitmapFactory.decodeFile(Storage.EMPTY_FILE.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 70, fos1);
    			fos1.flush();
    			fos1.close();
    		}
    	}
    	catch (MalformedURLException e) 
		{
		}
		catch (IOException e) 
		{						
		}
    }
    
    /**
     * Streams the response body to the file in 64 KiB chunks, replacing any existing file. The
     * loop stops when read returns -1 at end of stream.
     */
    protected void saveMedia(String urlstr, File resultFile) 
    {
    	try 
    	{
    		URL u = new URL(urlstr);
    		Logger.log(this,u.getPath());
    		HttpURLConnection c = (HttpURLConnection) u.openConnection();
    		c.setRequestMethod(GET);
    		c.connect();

    		// Delete comes after connect, so an existing file is dropped only once the connection
    		// has opened.
    		if (resultFile.exists()) 
    			resultFile.delete();
    		
    		FileOutputStream f = new FileOutputStream(resultFile);

    		InputStream in = c.getInputStream();

    		byte[] buffer = new byte[64*1024];
    		int len1 = 0;
    		int size = 0;
    		while ((len1 = in.read(buffer)) > 0) 
    		{
    			size += len1;
    			f.write(buffer, 0, len1);
    		}
    		f.close();
    	} 
    	catch (MalformedURLException e) 
    	{
    		Logger.log(this, TAG_MALFORMED_URL_EXCEPTION_IN_CACHING_VIDEO + (e != null ? e.getMessage() : EMPTY));
    	} 
    	catch (ProtocolException e) 
    	{
    		Logger.log(this, TAG_PROTOCOL_EXCEPTION_IN_CACHING_VIDEO + (e != null ? e.getMessage() : EMPTY));
    		// The partial file is removed so that the exists checks in the callables do not later
    		// treat a broken download as cached. A malformed URL fails before the file is opened,
    		// so that branch has nothing to delete.
    		resultFile.delete();
    	} 
    	catch (FileNotFoundException e) 
    	{
    		Logger.log(this, TAG_FILE_NOT_FOUND_EXCEPTION_IN_CACHING_VIDEO +  (e != null ? e.getMessage() : EMPTY));
    		resultFile.delete();
    	} 
    	catch (IOException e) 
    	{
    		Logger.log(this, TAG_IO_EXCEPTION_IN_CACHING_VIDEO + (e != null ? e.getMessage() : EMPTY));
    		resultFile.delete();
    	}
   	 }
    
    // Re-queues every pending task: tasks whose id carries the matching key get priority 3, the rest 2.
    public void updateCachingPriorities(CachingPriorityControl.CachingDataType type)
    {
    	// Raises the type's priority in CachingPriorityControl, which affects priorities looked up
    	// from then on. Each branch below walks the waiting queue and re-ranks every task. The
    	// PriorityBlockingQueue iterator is weakly consistent, so removing and resubmitting during
    	// the walk does not throw.
    	CachingPriorityControl.upPriority(type);
    	isCachingPriorityUpdate = false;
    	switch(type)
    	{
	    	case TREND_FEED_THUMB:
				Iterator<Runnable> i = m_priorBQ.iterator();
				while(i.hasNext())
				{
					PriorityExecutor.ImportantFutureTask<String> ift = (PriorityExecutor.ImportantFutureTask<String>) i.next();
					if(ift != null)
				    {	
						if(ift.getHashAsId().contains(KEY_FEED_FRIEND_SMALLTHUMB))
					    {
							// The task is removed before its priority changes and then
							// resubmitted, because the heap orders elements only when they are
							// inserted. A task changed while still queued would keep its old
							// place.
							m_priorExecutor.remove(ift);
						    ift.setPriority(CachingPriorityControl.PRIOR_VISIBLE);
						    m_priorExecutor.submit(ift);
					    }
						else
						{
							m_priorExecutor.remove(ift);
							ift.setPriority(CachingPriorityControl.PRIOR_INVISIBLE);
							m_priorExecutor.submit(ift);
						}
					}	
				}
				break;
			case TREN_FEED_THUMB_BIG:
				i = m_priorBQ.iterator();
				while(i.hasNext())
				{
					PriorityExecutor.ImportantFutureTask<String> ift = (PriorityExecutor.ImportantFutureTask<String>) i.next();
					if(ift != null)
				    {	
						if(ift.getHashAsId().contains(KEY_FEED_TREND_FULLTHUMB))
					    {
							m_priorExecutor.remove(ift);
						    ift.setPriority(CachingPriorityControl.PRIOR_VISIBLE);
						    m_priorExecutor.submit(ift);
					    }
						else
						{
							m_priorExecutor.remove(ift);
							ift.setPriority(CachingPriorityControl.PRIOR_INVISIBLE);
							m_priorExecutor.submit(ift);
						}
					}	
				}
				break;
			case FRIEND_FEED_THUMB:
					i = m_priorBQ.iterator();
					while(i.hasNext())
					{
						PriorityExecutor.ImportantFutureTask<String> ift = (PriorityExecutor.ImportantFutureTask<String>) i.next();
						if(ift != null)
					    {	
							if(ift.getHashAsId().contains(KEY_FEED_FRIEND_SMALLTHUMB))
						    {
								m_priorExecutor.remove(ift);
							    ift.setPriority(CachingPriorityControl.PRIOR_VISIBLE);
							    m_priorExecutor.submit(ift);
						    }
							else
							{
								m_priorExecutor.remove(ift);
							    ift.setPriority(CachingPriorityControl.PRIOR_INVISIBLE);
							    m_priorExecutor.submit(ift);
							}
						}	
					}
					break;
			case FRIEND_FEED_THUMB_BIG:
					i = m_priorBQ.iterator();
					while(i.hasNext())
					{
						PriorityExecutor.ImportantFutureTask<String> ift = (PriorityExecutor.ImportantFutureTask<String>) i.next();
						if(ift != null)
					    {	
							if(ift.getHashAsId().contains(KEY_FEED_FRIEND_FULLTHUMB))
						    {
							    m_priorExecutor.remove(ift);
							    ift.setPriority(CachingPriorityControl.PRIOR_VISIBLE);
							    m_priorExecutor.submit(ift);
						    }
							else
							{
								m_priorExecutor.remove(ift);
								ift.setPriority(CachingPriorityControl.PRIOR_INVISIBLE);
								m_priorExecutor.submit(ift);
							}
						}	
					}
					break;
			case IMAGE_GALLERY_THUMB:
				i = m_priorBQ.iterator();
				while(i.hasNext())
				{
					PriorityExecutor.ImportantFutureTask<String> ift = (PriorityExecutor.ImportantFutureTask<String>) i.next();
					if(ift != null)
				    {	
						if(ift.getHashAsId().contains(KEY_GALLERY_IMAGE_SMALLTHUMB))
					    {
						    m_priorExecutor.remove(ift);
						    ift.setPriority(CachingPriorityControl.PRIOR_VISIBLE);
						    m_priorExecutor.submit(ift);
					    }
				    	else
				    	{
				    		m_priorExecutor.remove(ift);
							ift.setPriority(CachingPriorityControl.PRIOR_INVISIBLE);
							m_priorExecutor.submit(ift);
				    	}
					}	
				}
				break;
			case IMAGE_GALLERY_THUMB_BIG:
				i = m_priorBQ.iterator();
				while(i.hasNext())
				{
					PriorityExecutor.ImportantFutureTask<String> ift = (PriorityExecutor.ImportantFutureTask<String>) i.next();
					if(ift != null)
				    {	
						if(ift.getHashAsId().contains(KEY_GALLERY_VIDEO_FULLTHUMB))
					    {
						    m_priorExecutor.remove(ift);
						    ift.setPriority(CachingPriorityControl.PRIOR_VISIBLE);
						    m_priorExecutor.submit(ift);
					    }
						else 
						{
							m_priorExecutor.remove(ift);
							ift.setPriority(CachingPriorityControl.PRIOR_INVISIBLE);
							m_priorExecutor.submit(ift);
						}
					}	
				}
				break;
			case VIDEO_GALLERY_THUMB:
				i = m_priorBQ.iterator();
				while(i.hasNext())
				{
					PriorityExecutor.ImportantFutureTask<String> ift = (PriorityExecutor.ImportantFutureTask<String>) i.next();
					if(ift != null)
				    {	
						if(ift.getHashAsId().contains(KEY_GALLERY_VIDEO_SMALLTHUMB))
					    {
						    m_priorExecutor.remove(ift);
						    ift.setPriority(CachingPriorityControl.PRIOR_VISIBLE);
						    m_priorExecutor.submit(ift);
					    }
						else
						{
							m_priorExecutor.remove(ift);
							ift.setPriority(CachingPriorityControl.PRIOR_INVISIBLE);
							m_priorExecutor.submit(ift);
						}
					}	
				}
				break;
    		case VIDEO_GALLERY_THUMB_BIG:
    			i = m_priorBQ.iterator();
    			while(i.hasNext())
    			{
    				PriorityExecutor.ImportantFutureTask<String> ift = (PriorityExecutor.ImportantFutureTask<String>) i.next();
    				if(ift != null)
    			    {	
    					if(ift.getHashAsId().contains(KEY_GALLERY_VIDEO_FULLTHUMB))
    				    {
    					    m_priorExecutor.remove(ift);
    					    ift.setPriority(CachingPriorityControl.PRIOR_VISIBLE);
    					    m_priorExecutor.submit(ift);
    				    }
    					else
    					{
    					    m_priorExecutor.remove(ift);
    					    ift.setPriority(CachingPriorityControl.PRIOR_INVISIBLE);
    					    m_priorExecutor.submit(ift);
    					}
    				}	
    			}
    			break;
    		case VIDEO:
    			i = m_priorBQ.iterator();
    			while(i.hasNext())
    			{
    				PriorityExecutor.ImportantFutureTask<String> ift = (PriorityExecutor.ImportantFutureTask<String>) i.next();
    				if(ift != null)
    			    {	
    					if(ift.getHashAsId().contains(KEY_VIDEO))
    				    {
    						m_priorExecutor.remove(ift);
    						ift.setPriority(CachingPriorityControl.PRIOR_VISIBLE);
    						m_priorExecutor.submit(ift);
    				    }
    					else
    					{
    						m_priorExecutor.remove(ift);
    						ift.setPriority(CachingPriorityControl.PRIOR_INVISIBLE);
    						m_priorExecutor.submit(ift);
    					}
    				}	
    			}
    			break;
    		case MUSIC:
    			i = m_priorBQ.iterator();
    			while(i.hasNext())
    			{
    				PriorityExecutor.ImportantFutureTask<String> ift = (PriorityExecutor.ImportantFutureTask<String>) i.next();
    				if(ift != null)
    			    {	
    					if(ift.getHashAsId().contains(KEY_MUSIC))
    				    {
    						m_priorExecutor.remove(ift);
    						ift.setPriority(CachingPriorityControl.PRIOR_VISIBLE);
    						m_priorExecutor.submit(ift);
    				    }
    					else
    					{
    						m_priorExecutor.remove(ift);
    						ift.setPriority(CachingPriorityControl.PRIOR_INVISIBLE);
    						m_priorExecutor.submit(ift);
    					}
    				}	
    			}
    			break;
    		default:break;
		}
    	isCachingPriorityUpdate = false;
    }
    
    /**
     * Downloads and decodes an image at full size and returns a copy made with
     * Bitmap.createBitmap. On a malformed URL or an I/O error it returns the bitmap decoded from
     * Storage.EMPTY_FILE. Both streams are closed in finally whether decoding worked or not.
     */
    public Bitmap getBitmapFromUrl(URL aURL) 
    {
		InputStream is = null;
		BufferedInputStream bis = null;
		Bitmap bmp;
		URLConnection urlConn;
		

        try {
                urlConn = aURL.openConnection();
                urlConn.connect();
                is = urlConn.getInputStream();
                bis = new BufferedInputStream(is);
                bis.mark(64*1024);
                bmp = BitmapFactory.decodeStream(bis);
                bmp = Bitmap.createBitmap(bmp);
        } 
        catch (MalformedURLException e) 
        {
        	bmp = BitmapFactory.decodeFile(Storage.EMPTY_FILE.getAbsolutePath());
        }
        catch (IOException e) 
        {
        	bmp = BitmapFactory.decodeFile(Storage.EMPTY_FILE.getAbsolutePath());
        }
        finally 
        {
        	try 
        	{
        			if (is != null)
        				is.close();
        			if (bis != null)
        				bis.close();
            } 
        	catch (IOException e) 
        	{
                    Log.w("LOG", "Error closing stream.");
            }
        }
        return bmp;
    }
    
    /**
     * Returns a square bitmap with side ContentManager.s_previewSize, cut from the middle of the
     * downloaded image after scaling its shorter side to that size. On a URL or I/O error it falls
     * back to the bitmap decoded from Storage.EMPTY_FILE.
     */
    public Bitmap getColumnedBitmapFromUrl(URL aURL) 
    {
		InputStream is = null;
		BufferedInputStream bis = null;
		Bitmap newb;
		URLConnection urlConn;
		

        try {
                urlConn = aURL.openConnection();
                urlConn.connect();
                is = urlConn.getInputStream();
                bis = new BufferedInputStream(is);
                bis.mark(64*1024);
                Bitmap tb = BitmapFactory.decodeStream(bis);
                // r is width over height, so r at or below 1 means portrait or square and the
                // width is scaled to the preview size.
                float r = (float)tb.getWidth()/(float)tb.getHeight();
                Bitmap bmp;
                if (r <= 1)
                {
                	// With preview size 100 and a 200x400 image, r is 0.5. The image is scaled to
                	// 100x200 and the crop starts at y = (200-100)/2 = 50, keeping rows 50 to 149.
                	bmp = Bitmap.createScaledBitmap(tb, ContentManager.s_previewSize, (int)(ContentManager.s_previewSize/r), true);
                	newb = Bitmap.createBitmap(bmp, 0, (int)(ContentManager.s_previewSize/r - ContentManager.s_previewSize)/2, ContentManager.s_previewSize, ContentManager.s_previewSize);
                }
                else
                {
                	// With preview size 100 and a 400x200 image, r is 2. The image is scaled to
                	// 200x100 and the crop starts at x = 50, keeping the middle 100 columns.
                	bmp = Bitmap.createScaledBitmap(tb, (int)(ContentManager.s_previewSize*r), ContentManager.s_previewSize, true);
                	newb = Bitmap.createBitmap(bmp, (int)(ContentManager.s_previewSize*r - ContentManager.s_previewSize)/2, 0, ContentManager.s_previewSize, ContentManager.s_previewSize);
                }
        } 
        catch (MalformedURLException e) 
        {
        	newb = BitmapFactory.decodeFile(Storage.EMPTY_FILE.getAbsolutePath());
        }
        catch (IOException e) 
        {
        	newb = BitmapFactory.decodeFile(Storage.EMPTY_FILE.getAbsolutePath());
        }
        finally 
        {
        	try 
        	{
        			if (is != null)
        				is.close();
        			if (bis != null)
        				bis.close();
            } 
        	catch (IOException e) 
        	{
                    Log.w("LOG", "Error closing stream.");
            }
        }
        return newb;
    }
}

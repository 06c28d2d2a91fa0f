/*
 * Loads two feeds, friends and trending, from a web service as text lines, turns each line into a
 * FeedItem and keeps the items in two vectors that a list adapter and a grid adapter show.
 * Thumbnails for video and image items are fetched by PreviewLoader tasks on the CachingManager
 * queue, cropped to a square of ContentManager.s_previewSize, stored in Storage.FEED_THUMBS and
 * handed to their ImageView through m_handler, which runs on the thread that built this object.
 * List reloads are also posted to m_handler, so the vectors change only on that thread and the
 * matching adapter is told at once. Sharing an item and reporting viewed trending items are sent
 * as GET requests on threads of their own.
 */
package com.caltefen.snoxter.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.service.caching.CachingPriorityControl;
import com.caltefen.snoxter.service.caching.PriorityCallable;
import com.caltefen.snoxter.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Both feeds share the same handler, thumb folder and token; each public method takes a FeedType
 * to choose which vector and adapter it works on.
 */
public class FeedManagerDefault {

	/**
	 * Fallback line in the service's format, with fields 0 to 13 parted by "|#|". It stands in for
	 * a malformed line and for any item asked of an empty list.
	 */
	private final static String EMPTY_FEED_ITEM = "62046a4afa1436ce915dba7282803f72|#|594124219|#|Jane Sample Placeholder|#|3|#|1740231|#|Pictures/06-02-13_22:48:34_7.jpg|#|36505|#|1|#|100|#|Pictures/06-02-13_22:48:34_7.jpg|#||#|0|#|0|#|0|#|";
	
	/**
	 * Selects the friends or trending vector, adapter, request URL and thumb priority in every
	 * method that takes it.
	 */
	public static enum FeedType {
		TRENDING,
		FRIENDS
	}
	
	/**
	 * These values are compared with FeedItem.dataType, the number in field 3 of a feed line. They
	 * choose the icon or thumbnail, and decide which items the trending feed keeps.
	 */
	private final static int OTHER_FILES_TYPE = 0;
    private final static int MYSIC_TYPE = 1;
    private final static int VIDEO_TYPE = 2;
    private final static int IMAGE_TYPE = 3;
	
	/**
	 * One parsed feed line. All fields keep the raw text except dataType and objectSize, and
	 * fullString keeps the whole line.
	 */
	public class FeedItem {
		public String hash;
		public String userId;
		public String userName;
		public int dataType;
		public String fileName;
		public String cid;
		public String serverNum;
		public int objectSize;
		public String objectName;
		public String idFbPublic;
		public String likeCount;
		public String commentCount;
		public String isLiked;
		public String[] feedInfo;
		public String fullString;
		
		public FeedItem(String data){
			// The separator is a regex, so | and # are escaped. Trailing empty fields are dropped
			// by split, which can make a short line run into the catch below.
			feedInfo = data.split("\\|\\#\\|");
			try {
				hash = feedInfo[0];
				userId = feedInfo[1];
				userName = feedInfo[2];
				// A non-numeric field 3 or 8 throws NumberFormatException, which the catch below
				// does not handle, so it leaves the constructor.
				dataType = Integer.parseInt(feedInfo[3]);
				fileName = feedInfo[5];
				cid = feedInfo[6];
				serverNum = feedInfo[7];
				objectSize =  Integer.parseInt(feedInfo[8]);
				objectName = feedInfo[9];
				idFbPublic = feedInfo[10];
				likeCount = feedInfo[11];
				// Field 4 is never read. Field 13 holds the comment count and field 12 the liked
				// flag, so the order here differs from the field numbers.
				commentCount = feedInfo[13];
				isLiked = feedInfo[12];
				fullString = data;				
			}
			catch (IndexOutOfBoundsException e) {
				// too few fields: fall back to the placeholder item
				feedInfo = EMPTY_FEED_ITEM.split("\\|\\#\\|");
				// The placeholder has 14 fields, with numbers in fields 3 and 8, so this second
				// parse does not throw.
				hash = feedInfo[0];
				userId = feedInfo[1];
				userName = feedInfo[2];
				dataType = Integer.parseInt(feedInfo[3]);
				fileName = feedInfo[5];
				cid = feedInfo[6];
				serverNum = feedInfo[7];
				objectSize =  Integer.parseInt(feedInfo[8]);
				objectName = feedInfo[9];
				idFbPublic = feedInfo[10];
				likeCount = feedInfo[11];
				commentCount = feedInfo[13];
				isLiked = feedInfo[12];
				fullString = EMPTY_FEED_ITEM;	
			}
			
		}
	}
	
	/**
	 * The message code used by m_handler. Its obj is a Pair of the ImageView and the path of the
	 * thumb file to show in it.
	 */
	private final static int LOAD_PREVIEW_TO_VIEW = 1;
	
	/**
	 * These two vectors are read by the adapters and replaced only inside the Runnable that
	 * getFeedList posts. Their locks are taken by that Runnable and by sendTrendingItemInfo.
	 */
	private Vector<FeedItem> m_feedList;
	private FeedListAdapter m_adapter;
	private TrendingGridAdapter m_trendingAdapter;
	private Vector<FeedItem> m_trendingList;
	/**
	 * Set by setColumns to 3, 4 or 5. It is used only there to work out the preview size.
	 */
	private int m_itemsColumNumber;
	
	private boolean isListUpdating = false;
	
	/**
	 * Chooses between the 80 and 50 pixel icons, both in the handler and in the list adapter.
	 */
	boolean m_isResHigh = true;
	
	Context m_context;
	
	/**
	 * Both are in milliseconds: 180 s to connect and 300 s to wait for data. getFeedList and
	 * sendTrendingItemInfo use them, but SenderFeedToSharium does not.
	 */
	private final static int CONNECTION_TIMEOUT = 180 * 1000;
	private final static int OPERATION_TIMEOUT = 300 * 1000;
	
	java.lang.String m_token;
	
	
	/**
	 * Created with no Looper argument, so it is bound to the thread that builds the
	 * FeedManagerDefault. Image views are set and lists replaced on that thread, even when the
	 * work started on a loader or network thread.
	 */
	Handler m_handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case LOAD_PREVIEW_TO_VIEW:
									
				Pair<ImageView, String> params = (Pair<ImageView, String>) msg.obj;
				
				// Decoding is done here on the handler's thread, from the path the loader or
				// adapter sent.
				Bitmap bmp = BitmapFactory.decodeFile(params.second);
								
				if (bmp != null) {
					params.first.setImageBitmap(bmp);
				}
				else {
					// When no thumb file exists or it cannot be decoded, a generic file icon sized
					// by m_isResHigh is shown instead.
					if (m_isResHigh){
						Bitmap bm = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.file80);
						params.first.setImageBitmap(bm);
					}
					else {
						Bitmap bm = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.file50);
						params.first.setImageBitmap(bm);
					}
				} 			
				
				break;
			default:
				 break;
			}
		}
	};
	
	public Vector<FeedItem> getFeedList() {
		return m_feedList;
	}

	public void setFeedList(Vector<FeedItem> feedList) {
		m_feedList = feedList;
	}
	
	
	public Vector<FeedItem> getTrendingList() {
		return m_trendingList;
	}

	public void setTrendingList(Vector<FeedItem> trendingList) {
		m_trendingList = trendingList;
	}
	
	/**
	 * Resolves both paths to canonical form, so a name holding ".." or a separator that points
	 * outside the folder is refused. An IOException while resolving counts as outside.
	 */
	private static boolean isInThumbsFolder(File f) {
		try {
			// The trailing separator stops a sibling folder whose name starts with the same text
			// from passing the prefix test.
			String base = Storage.FEED_THUMBS.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Only stores the token and context and makes the two empty lists. No network work happens
	 * until getFeedList is called.
	 */
	public FeedManagerDefault(Context c, String token) {
		m_token = token;
		m_context = c; 
		m_feedList = new Vector<FeedManagerDefault.FeedItem>();
		m_trendingList = new Vector<FeedManagerDefault.FeedItem>();
	}
	
	/**
	 * Downloads an image and center-crops it to a square of ContentManager.s_previewSize pixels.
	 * It returns null after a bad URL or an I/O error.
	 */
	public static Bitmap getColumnedBitmapFromUrl(URL url) {
        Bitmap bitmap = null;        
        InputStream in = null;
        BufferedInputStream buf = null;
        try {
            URLConnection conn = url.openConnection();
            conn.connect();
            in = conn.getInputStream();
            buf = new BufferedInputStream(in);
            
                buf.mark(64 * 1024);
                Bitmap tb = BitmapFactory.decodeStream(buf);
                // r is width over height. It is 1.0 or less for a portrait or square image, which
                // is then scaled to full width, and above 1.0 for a landscape image, which is
                // scaled to full height.
                float r = tb.getWidth() / (float) tb.getHeight();
                Bitmap b = null;
                
                if (r <= 1.0F) {            
                	b = Bitmap.createScaledBitmap(tb, ContentManager.s_previewSize,(int) (ContentManager.s_previewSize / r), true);                
                	// The vertical offset centers the crop. With s_previewSize 100 and a 200x400
                	// image, r is 0.5, the scaled bitmap is 100x200 and the crop starts at y =
                	// (200 - 100) / 2 = 50.
                	bitmap = Bitmap.createBitmap(b, 0, (int) ((ContentManager.s_previewSize / r - ContentManager.s_previewSize)) / 2,
                                ContentManager.s_previewSize, ContentManager.s_previewSize);    
                }
                else {
                    b = Bitmap.createScaledBitmap(tb, (int) (ContentManager.s_previewSize * r) , ContentManager.s_previewSize,
                                true);                
                          
                    // The horizontal offset centers the crop. With size 100 and a 400x200 image, r
                    // is 2, the scaled bitmap is 200x100 and the crop starts at x = 50.
                    bitmap = Bitmap.createBitmap(b, (int) (ContentManager.s_previewSize * r - ContentManager.s_previewSize) / 2, 0,
                                ContentManager.s_previewSize, ContentManager.s_previewSize);
                }
                
            
           
        } catch (MalformedURLException badUrlEx) {
            Log.e("LOG", "Bad ad URL", badUrlEx);
        } catch (IOException ioEx) {
            Log.e("LOG", "Could not get remote ad image", ioEx);
        } finally {
            // closing streams
            try {
                if (in != null)
                    in.close();               
                if (buf != null)
                    buf.close();
            } catch (IOException ioEx) {
                Log.w("LOG", "Error closing stream.");
            }
        }
        return bitmap;
    }
	
	/**
	 * Picks the column count from the screen width in pixels. Under 480 gives 3 columns, 480 or
	 * more gives 4, and 720 or more gives 5 unless the density is XHIGH. The preview size is
	 * derived from that count.
	 */
	void setColumns() {
		WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(dm);
	    m_itemsColumNumber = 3;
        if (dm.widthPixels >= 480 ) {
                m_itemsColumNumber = 4;
        }  
        if (dm.widthPixels >= 720) {
        	if (dm.densityDpi != DisplayMetrics.DENSITY_XHIGH){
                m_itemsColumNumber = 5;
        	}
        }     
        // Each cell takes an equal share of the width less 8, then loses 10 more. At 720 px on an
        // XHIGH screen there are 4 columns, giving 712 / 4 - 10 = 168. At 480 px there are also 4,
        // giving 472 / 4 - 10 = 108.
        ContentManager.s_previewSize = (dm.widthPixels - 8) / m_itemsColumNumber - 10;
	}
	
	/**
	 * A queued task that ensures one thumb file exists in Storage.FEED_THUMBS and then asks
	 * m_handler to show it in the given ImageView. The file name is the inherited m_hash, which
	 * both adapters build as the item hash plus "_ffs" or "_fts".
	 */
	private class PreviewLoader extends PriorityCallable<String> {

		private ImageView m_imgView;
		private String m_url;
		private FeedType m_feedType;
		
		public PreviewLoader(ImageView iv, String url, String id, FeedType type){
			super(id);
			m_imgView = iv;
			m_url = url;
			m_feedType = type;
		}
		
		@Override
		public String call() {
			if (!Storage.FEED_THUMBS.exists()) {
				Storage.FEED_THUMBS.mkdir();
			}
			
			
			// The file is checked by isInThumbsFolder before any download, because the name comes
			// from feed data.
			File resultFile = new File(Storage.FEED_THUMBS, m_hash);
			if (!isInThumbsFolder(resultFile)) {
				Logger.log(this, "feed preview name outside thumbs folder");
				return m_hash;
			}
			try {
				if (resultFile.exists()) {
					BitmapFactory.decodeFile(resultFile.getPath());
				}
				else {				
					Bitmap b = FeedManagerDefault.getColumnedBitmapFromUrl(new URL(m_url));
					// Without a bitmap no file is written, so a later call loads it again. The file is
					// written under a name of this loader's own and then renamed, so that the adapters
					// never read it half written, also when two loaders of it run at once.
					if (b != null) {
						File part = File.createTempFile(m_hash, ".part", Storage.FEED_THUMBS);
						FileOutputStream fos = new FileOutputStream(part);
						if (!b.compress(Bitmap.CompressFormat.JPEG, 70, fos)) {
							BitmapFactory.decodeResource(m_context.getResources(), R.drawable.empty_grid_item);
						}
						fos.flush();
						fos.close();
						part.renameTo(resultFile);
					}
						
				}
			} catch (Exception e) {
				Logger.log(this, e != null ? e.getLocalizedMessage() : "error in fedd preview loader");
			} 
			
			// A message is sent even when no file was written. The handler then falls back to the
			// file icon.
			Message msg = m_handler.obtainMessage(LOAD_PREVIEW_TO_VIEW, new Pair<ImageView, String>(m_imgView, resultFile.getAbsolutePath()));
			m_handler.sendMessage(msg);
			
			return m_hash;
		}

		@Override
		public String getHashAsId() {
			
			return m_hash;
		}

		@Override
		public int compareTo(PriorityCallable<String> another) {
			// The difference is taken as other minus this, so the loader with the higher priority
			// compares as smaller. For example, this 5 and other 3 give -2, so this returns -1 and
			// comes first in ascending order.
			final int priority = another.getPriority() - this.getPriority();
			
			return priority == 0 ? 0 : (priority < 0 ? -1 : 1); 
		}

		@Override
		public int getPriority() {
			// The priority is looked up from CachingPriorityControl by feed type the first time it
			// is asked for. Because 0 means "not set", a priority of 0 given through setPriority
			// is replaced on the next call.
			if (m_priority == 0) {
				switch (m_feedType) {
				case FRIENDS:
					m_priority = CachingPriorityControl.getInstance().getPriority(CachingPriorityControl.CachingDataType.FRIEND_FEED_THUMB);
					break;
				case TRENDING:
					m_priority = CachingPriorityControl.getInstance().getPriority(CachingPriorityControl.CachingDataType.TREND_FEED_THUMB);
					break;
				}
			}
			
			return m_priority;
		}

		@Override
		public void setPriority(int priority) {
			m_priority = priority;
			
		}
		
	}
	
	/**
	 * Fetches one feed, blocking for up to the timeouts, and posts its items to m_handler to
	 * replace that feed's list. Network and I/O errors are only logged, and in that case the list
	 * keeps its old items.
	 */
	public void getFeedList(FeedType ft) {						
				
		String url;
		if (ft == FeedType.FRIENDS) {
			if (m_context.getSharedPreferences("pref", Context.MODE_PRIVATE).contains("fb_url")) {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("token", m_token));
				params.add(new BasicNameValuePair("callurl", m_context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("fb_url", "")));
				// When a stored fb_url exists, both the token and the callback URL are URL-encoded
				// as query parameters. An empty option value selects the friends feed.
				String r = URLEncodedUtils.format(params, null);
				
				url = "https://feed-service.example/getfeedm.php?" + r + "&option=";
			}
			else {
				// Without fb_url, the token is joined into the URL as it is, with no encoding.
				url = "https://feed-service.example/getfeedm.php?token=" + m_token + "&option=";
			}
		}
		else {
			// The trending feed differs from the friends feed only in the option value.
			url = "https://feed-service.example/getfeedm.php?token=" + m_token + "&option=trending";
		}
		// the query holds the token, so only the address is logged
		Logger.log(this, "FEED URL: " + url.substring(0, url.indexOf('?')));
		
		
		// The client lives only for this call, and its timeouts come from CONNECTION_TIMEOUT and
		// OPERATION_TIMEOUT.
		HttpParams myParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(myParams,
	            CONNECTION_TIMEOUT);
	    HttpConnectionParams.setSoTimeout(myParams, OPERATION_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(myParams);
		HttpGet req = new HttpGet(url);
		File resultFile = null;
		
		try {
		 	
			
			HttpResponse resGet = httpclient.execute(req);
			
            HttpEntity resEntityGet = resGet.getEntity();  
            if (resEntityGet != null) { 	
            	
            	BufferedReader in = new BufferedReader(new InputStreamReader(resGet.getEntity().getContent()));
            
            	// Each call writes its answer to a new file of its own and reads back that file,
            	// so that calls for the two feeds that run at once never read each other's answer.
            	resultFile = File.createTempFile("feedlist", null, m_context.getCacheDir());
            	
            	BufferedWriter buf = new BufferedWriter(new FileWriter(resultFile));
            	
            	String line;
            	while ((line = in.readLine()) != null) {
            		buf.write(line);
            		buf.newLine();
            	}
            	            	
            	buf.flush();
            	buf.close();
            	
            	BufferedReader in1 = new BufferedReader(new FileReader(resultFile));
            	// The items are read into a list of their own. The shown list takes them on the
            	// main thread, where the feed's list and grid read it, and its adapter is told at
            	// once, so a view never indexes past a list that this thread emptied meanwhile.
            	final Vector<FeedItem> items = new Vector<FeedItem>();
            	
            	if (ft == FeedType.FRIENDS) {
	            		while ((line = in1.readLine()) != null) {
	            			// Lines of 10 characters or fewer, such as blank lines, are skipped. A
	            			// longer line with too few fields becomes the placeholder item.
	            			if (line.length() > 10) {
	            				FeedItem item = new FeedItem(line);
	    	            		items.add(item);
	            			}
	            		}
            	}
            	else if (ft == FeedType.TRENDING){
	            		while ((line = in1.readLine()) != null) {
	            			if (line.length() > 10) {
	            				FeedItem item = new FeedItem(line);
	            				// The grid can only show thumbnails, so the trending feed keeps
	            				// only video and image items. Other types are dropped here.
	            				if (item.dataType == VIDEO_TYPE || item.dataType == IMAGE_TYPE)
	            					items.add(item);
	            			}
	            		}
            	}	 
            	
            	in1.close();
            	final FeedType type = ft;
            	// Posting runs the swap on the handler's thread. The local copy type is needed
            	// because the Runnable can only capture a final variable.
            	m_handler.post(new Runnable() {
            		@Override
            		public void run() {
            			Vector<FeedItem> list = type == FeedType.FRIENDS ? m_feedList : m_trendingList;
            			synchronized (list) {
            				list.clear();
            				list.addAll(items);
            			}
            			BaseAdapter adapter = type == FeedType.FRIENDS ? m_adapter : m_trendingAdapter;
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
            		}
            	});
            }  
            
            
		} catch (ClientProtocolException e) {
            Logger.log(this, "ClpE: " + (e != null ?
					e.getLocalizedMessage() : "EX"));
		} catch (IOException e) {
            Logger.log(this, "IOE: " + (e != null ? 
					e.getLocalizedMessage() : "EX"));
		} finally {
			// the cache folder keeps no answer, also after an error
			if (resultFile != null) {
				resultFile.delete();
			}
		}
	}
	
	public boolean updatingStatus() {
		return isListUpdating;
	}
	
	/**
	 * The friends adapter is kept across calls. A new trending adapter is made on every call, and
	 * the previous one is no longer notified by getFeedList.
	 */
	public ListAdapter getAdapter(FeedType ft) {
		FeedSoftRefrences.clear(); 
		if (ft == FeedType.FRIENDS) {
			if (m_adapter == null) {
				m_adapter = new FeedListAdapter();
			}	
			return m_adapter;
		}
		else {
			m_trendingAdapter = new TrendingGridAdapter();
			return m_trendingAdapter;
		}
		
	}
	
	/**
	 * Once an adapter is nulled, loads of that feed still replace the list but tell no adapter.
	 */
	public void destroyAdaper(FeedType ft) {
		FeedSoftRefrences.clear();
		if (ft == FeedType.FRIENDS) {
			m_adapter = null;
		}
		else {
			m_trendingAdapter = null;
		}
	}
	
	public int getItemsCount(FeedType ft) {
		if (ft == FeedType.FRIENDS) {
			return m_feedList.size();
		}
		else {
			return m_trendingList.size();
		}
	}
	
	/**
	 * An empty list yields a fresh placeholder whatever num is. Otherwise num must be in range, or
	 * Vector.get throws ArrayIndexOutOfBoundsException.
	 */
	public FeedItem getFeedItem(int num, FeedType ft) {
		if (ft == FeedType.FRIENDS) {
			if (m_feedList.size() == 0){
				return new FeedItem(EMPTY_FEED_ITEM);
			}
			return m_feedList.get(num);
		}
		else {
			if (m_trendingList.size() == 0) {
				return new FeedItem(EMPTY_FEED_ITEM);
			}
			return m_trendingList.get(num);
		}
		
	}
	
	/**
	 * The item is taken on the calling thread, so num must be in range for the current list. The
	 * request itself runs on a new thread.
	 */
	public void addToMySharium(String path, int sharingMode, String friensLst, int num, FeedType type, String playlist) {
		FeedItem item;
		if (type == FeedType.FRIENDS) {
			item = m_feedList.get(num);
		}
		else {
			item = m_trendingList.get(num);
		}
		Thread thread = new Thread(new SenderFeedToSharium(item, path,sharingMode,friensLst, num, playlist));
		thread.start();
	}
	
	/**
	 * Builds one row per friends item, showing name, file name and an icon or thumbnail chosen by
	 * dataType.
	 */
	private class FeedListAdapter extends BaseAdapter {
		
		LayoutInflater inflater = (LayoutInflater) m_context.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		public FeedListAdapter() {
			// The preview size is shared and static. It is computed only when no earlier code has
			// set it, before any thumbnail is cropped.
			if (ContentManager.s_previewSize == 0) {
				setColumns();
			}
		}
		
		@Override
		public int getCount() {

			return m_feedList.size();
		}

		@Override
		public Object getItem(int position) {

			return m_feedList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			
			View v = convertView;
			
			FeedItem item = m_feedList.get(position);
			
			// A recycled row is reused only when its loader tag matches this item's hash.
			// Otherwise a fresh row is inflated, so a thumb load still aimed at the old row's
			// ImageView cannot land on another item.
			if (v == null) {
				v = inflater.inflate(R.layout.feed_item, null);
				
				v.setTag(R.id.loader, item.hash);
			}
			else if (!v.getTag(R.id.loader).equals(item.hash)) {
						    			
			 
			    v = inflater.inflate(R.layout.feed_item, null);
			    
			    v.setTag(R.id.loader, item.hash);
			}		
			
			
			ImageView preview = (ImageView) v.findViewById(R.id.feed_preview);
			TextView personName = (TextView) v.findViewById(R.id.person_name);
			TextView fileName = (TextView) v.findViewById(R.id.file_name);
			personName.setText(item.userName);
			fileName.setText(item.fileName);
			
			// Types 0 and 1 get a fixed icon at once. Types 2 and 3 get a thumbnail, and any other
			// number leaves the image as the inflated row has it.
			if (item.dataType == OTHER_FILES_TYPE) {
				if (m_isResHigh) {
					preview.setImageResource(R.drawable.file80);
				}
				else {
					preview.setImageResource(R.drawable.file50);
				}
			}
			else if (item.dataType == MYSIC_TYPE) {
				if (m_isResHigh) {
					preview.setImageResource(R.drawable.music80);
				}
				else {
					preview.setImageResource(R.drawable.music50);
				}
			}
			else if (item.dataType == VIDEO_TYPE) {
				java.lang.String u = VideoManagerDefault.getThumbUrl(item.serverNum, item.cid, item.hash, true);
				
				// The "_ffs" suffix keeps friends thumbs apart from the trending "_fts" thumbs of
				// the same item hash. An existing file is still decoded through the handler, never
				// inside getView.
				File resultFile = new File(Storage.FEED_THUMBS, item.hash + "_ffs");
				if (isInThumbsFolder(resultFile) && resultFile.exists()) {
					Message msg = m_handler.obtainMessage(LOAD_PREVIEW_TO_VIEW, new Pair<ImageView, String>(preview, resultFile.getAbsolutePath()));
					m_handler.sendMessage(msg);
				}
				else {
					// The loader is given the FRIENDS type, so its queue priority is the
					// friend-thumb priority.
					CachingManager.getInstance().addSimpleTaskToCachingQueue(new PreviewLoader(preview, u, item.hash + "_ffs", FeedType.FRIENDS));
				}
				
				
			}
			else if (item.dataType == IMAGE_TYPE) {				
				java.lang.String u = ImagesManagerDefault.getImageUrl(item.serverNum, item.cid, item.hash, false);
				
				File resultFile = new File(Storage.FEED_THUMBS, item.hash + "_ffs");
				if (isInThumbsFolder(resultFile) && resultFile.exists()) {
					Message msg = m_handler.obtainMessage(LOAD_PREVIEW_TO_VIEW, new Pair<ImageView, String>(preview, resultFile.getAbsolutePath()));
					m_handler.sendMessage(msg);
				}
				else {
					CachingManager.getInstance().addSimpleTaskToCachingQueue(new PreviewLoader(preview, u, item.hash + "_ffs", FeedType.FRIENDS));
				}
			}
			return v;
		}

	}

	/**
	 * Sends one share request for a feed item, holding the values given at creation. Errors are
	 * only printed.
	 */
	private class SenderFeedToSharium implements Runnable {
		
		private FeedItem m_item;
		private String m_path;
		private int m_sharingMode;
		private String m_friendsLst;
		private String m_playlist;
		
		public SenderFeedToSharium(FeedItem item, String path, int sharingMode, String friendsLst, int num, String playlist) {
			m_item = item;
			m_path = path;
			m_sharingMode = sharingMode;
			m_friendsLst = friendsLst;
			m_playlist = playlist;
			
		}
		
		@Override
		public void run() {
			try {
				
				ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();
				vars.add(new BasicNameValuePair("token", m_token));
				vars.add(new BasicNameValuePair("uid", m_item.cid));
				vars.add(new BasicNameValuePair("hash", m_item.hash));
				vars.add(new BasicNameValuePair("folder", m_path));
				
				// The sharing mode maps to the share value as follows: 2 sends the given friends
				// list, 0 sends "-", 3 sends "friendsplus", and any other value sends "friends".
				if (m_sharingMode == 2) {
					vars.add(new BasicNameValuePair("share", m_friendsLst));
				}
				else {
					if (m_sharingMode == 0) {
						vars.add(new BasicNameValuePair("share", "-"));
					}
					else if (m_sharingMode == 3) {
						vars.add(new BasicNameValuePair("share", "friendsplus"));
					}
					else {
						vars.add(new BasicNameValuePair("share", "friends"));
					}
				}
				// A playlist is sent only for music items, and a null playlist becomes an empty
				// value. Other types always send an empty play value.
				java.lang.String pConf = (m_item.dataType == MYSIC_TYPE ?  (m_playlist != null ? m_playlist : "") : "");
				vars.add(new BasicNameValuePair("play", pConf));
				
				String params = URLEncodedUtils.format(vars, null);
				
				String addFeedItemUrl = "https://feed-service.example/atoms-m.php?" + params;
				
				// the query holds the token, so only the address is logged
				Logger.log(this, "adding url", addFeedItemUrl.substring(0, addFeedItemUrl.indexOf('?')));
				HttpClient client = new DefaultHttpClient();
		    	HttpGet get = new HttpGet(addFeedItemUrl);
		    	// The response is not read, so the result of the share is not checked here.
		    	client.execute(get);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	
	/**
	 * Builds square grid cells for trending items, each sized to ContentManager.s_previewSize and
	 * holding only a thumbnail.
	 */
	private class TrendingGridAdapter extends BaseAdapter {

		LayoutInflater inflater = (LayoutInflater) m_context.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		public TrendingGridAdapter() {
			if (ContentManager.s_previewSize == 0) {
				setColumns();
			}
		}
		
		@Override
		public int getCount() {
			return m_trendingList.size();
		}

		@Override
		public Object getItem(int position) {
			return m_trendingList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final FeedItem item = m_trendingList.get(position);
			
			View v = convertView;
			ImageView img;
			
			String u = null;
			// The trending list keeps only video and image items, so one of these two branches
			// sets u for any item that getFeedList loaded.
			if (item.dataType == VIDEO_TYPE) {
				u = VideoManagerDefault.getThumbUrl(item.serverNum, item.cid, item.hash, true);
			}
			else if (item.dataType == IMAGE_TYPE){
				u = ImagesManagerDefault.getImageUrl(item.serverNum, item.cid, item.hash, false);
			}
			
			if (v == null) {
				v = inflater.inflate(R.layout.grid_item, parent, false);
				img = (ImageView) v.findViewById(R.id.grid_item_iv);
				img.setLayoutParams(new AbsListView.LayoutParams(ContentManager.s_previewSize, ContentManager.s_previewSize));
				
				v.setTag(img);
				v.setTag(R.id.loader, u);
			}
			else {
				// A recycled cell is reused only when it was built for the same thumb URL. The
				// ImageView is then read back from the view's plain tag.
				if (v.getTag(R.id.loader).equals(u)) {
					img = (ImageView) v.getTag();
				}
				else {
					v = inflater.inflate(R.layout.grid_item, parent, false);
					img = (ImageView) v.findViewById(R.id.grid_item_iv);
					img.setLayoutParams(new AbsListView.LayoutParams(ContentManager.s_previewSize, ContentManager.s_previewSize));
					
					v.setTag(img);
					v.setTag(R.id.loader, u);
				}
			}
			
			// An existing "_fts" file is shown straight away in getView, by asking
			// FeedSoftRefrences for it. A missing file is queued for download at trending
			// priority.
			File resultFile = new File(Storage.FEED_THUMBS, item.hash + "_fts");
			if (isInThumbsFolder(resultFile) && resultFile.exists()) {
				
				Bitmap bmp = FeedSoftRefrences.get(item.hash + "_fts");
				img.setImageBitmap(bmp);
			}
			else {
				CachingManager.getInstance().addSimpleTaskToCachingQueue(new PreviewLoader(img, u, item.hash + "_fts", FeedType.TRENDING));
			}
			
			// Records the highest position shown so far, which sendTrendingItemInfo reports as the
			// last viewed item.
			if (m_lastTrandingItem < position) {
				m_lastTrandingItem = position;
			}
			
			return v;
		}
		
	}

	public void setScreenResolution(boolean isHires) {
		m_isResHigh = isHires;
	}
	
	public static void clearBitmapCache() {
		FeedSoftRefrences.clear();
	}
	
	/**
	 * Written by the grid's getView on the UI side and read by sendTrendingItemInfo. It starts at
	 * 0 and only grows.
	 */
	int m_lastTrandingItem = 0;
	
	public void sendTrendingItemInfo(final int viewed) {
		// The items are taken here, at call time, under the list's lock, so a reload before the
		// worker thread runs cannot move them. A viewed index out of range is left out.
		final FeedItem item, itemToShow;
		synchronized (m_trendingList) {
			item = m_lastTrandingItem < m_trendingList.size() ? m_trendingList.get(m_lastTrandingItem) : null;
			itemToShow = viewed >= 0 && viewed < m_trendingList.size() ? m_trendingList.get(viewed) : null;
		}
		if (item != null) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpParams myParams = new BasicHttpParams();
				        HttpConnectionParams.setConnectionTimeout(myParams,
				                CONNECTION_TIMEOUT);
				        HttpConnectionParams.setSoTimeout(myParams, OPERATION_TIMEOUT);
						HttpClient hc = new DefaultHttpClient(myParams);
						
						// Items are identified as cid and hash joined by a dot. The token is added
						// as it is, and viewed is added only when an in-range index was given.
						String url = "https://feed-service.example/trackfeedm.php?token=" + m_token + 
								"&lastviewed=" + item.cid + "." + item.hash;
						
						if (itemToShow != null) {
							url += "&viewed=" + itemToShow.cid + "." + itemToShow.hash;
						}
						
				    	HttpGet get = new HttpGet(url);
				    		
				    	hc.execute(get);
						
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			});
			thread.start();
		}
	}
}

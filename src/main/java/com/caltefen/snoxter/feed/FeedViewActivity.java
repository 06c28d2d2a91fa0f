/*
 * Shows one feed, trending or friends, as a full-screen pager of shared items, with the sharer's
 * avatar, name, file name, a rating fragment and, for trending, an ad. The activity binds to
 * SnoxterService in onStart and unbinds in onStop. Only after onServiceConnected has set the
 * tokens, m_feedMng and the layout do pageChanged and the adapter work, since both read items from
 * m_feedMng. Pages show a locally cached image or queue a PreviewLoader on CachingManager, which
 * downloads, scales and saves the image, then posts to a Handler that sets it on the page's view.
 * A result from the add screen that comes before the connection waits in m_pendingAdd.
 */
package com.caltefen.snoxter.feed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.snoxter.LockableViewPager;
import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.TouchImageView;
import com.caltefen.snoxter.facebook.FacebookRatingFragment;
import com.caltefen.snoxter.facebook.FacebookWorker;
import com.caltefen.snoxter.facebook.FacebookWorker2;
import com.caltefen.snoxter.facebook.IFacebookWorker2;
import com.caltefen.snoxter.service.ContentManager;
import com.caltefen.snoxter.service.FeedManagerDefault;
import com.caltefen.snoxter.service.FeedManagerDefault.FeedItem;
import com.caltefen.snoxter.service.FeedManagerDefault.FeedType;
import com.caltefen.snoxter.service.ImagesManagerDefault;
import com.caltefen.snoxter.service.SnoxterService;
import com.caltefen.snoxter.service.VideoManagerDefault;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.service.caching.CachingPriorityControl;
import com.caltefen.snoxter.service.caching.PriorityCallable;
import com.caltefen.snoxter.utils.Logger;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Registers itself as the service connection and as the tap listener of every page's
 * TouchImageView.
 */
public class FeedViewActivity extends FragmentActivity implements ServiceConnection, TouchImageView.DoubleClickInterface {

	// Server Request IDs
	private final int REQUEST_GET_ADDING_PARAMS = 1;
	private static final int LOAD_AVATAR_TO_VIEW = 2;
	/**
	 * The only message code the adapter's handler acts on; PreviewLoader posts it after saving an
	 * image.
	 */
	private static final int LOAD_IVIEW_TO_VIEW = 1;
	// Types of contents
	public static final int OTHER_FILES_TYPE = 0;
	/**
	 * Compared with FeedItem.dataType to choose a page's placeholder or download, and to set the
	 * "playlist" extra for the add screen.
	 */
	public static final int MYSIC_TYPE = 1; // MUSIC_TYPE
	public static final int VIDEO_TYPE = 2;
	public static final int IMAGE_TYPE = 3;

	/**
	 * Copied from the service binder on each connection and passed to FeedAddingActivity and
	 * FacebookWorker2.
	 */
	public String m_token;
	private String m_fbToken;

	/**
	 * Lets the inner adapter register the activity as each page's DoubleClickInterface.
	 */
	private FeedViewActivity m_this;
	private boolean m_isCtrlsShown = false;
	/**
	 * Index of the shown item in the current feed; -1 if the launching intent has no "feedidx".
	 * pageChanged updates it, and the add and avatar buttons read it.
	 */
	public int m_currentFeed = 0;
	private int m_itemsColumNumber;
	private static final String CTRLS_FRAGMENT_TAG = "FeedCtrls";

	/**
	 * Kept so pageChanged can cancel an avatar download that is still running when the page
	 * changes.
	 */
	private DownloadAvatarTask m_avatarTask;
	private FeedType m_feedType;

	/**
	 * Makes binding happen once, whether from onStart or onActivityResult, and makes onStop unbind
	 * only when bound.
	 */
	private boolean m_isBound;
	private SnoxterService.LocalBinder m_sharBinder;
	private FeedManagerDefault m_feedMng;
	/** An adding result that came before the service connection. */
	private Intent m_pendingAdd;
	private IFacebookWorker2 m_fbWorker;
	/**
	 * Null until the first onServiceConnected, so it also tells whether the content view has
	 * already been set.
	 */
	private FacebookRatingFragment m_fbRatingFrg;
	private RelativeLayout m_headRl;
	private RelativeLayout m_addBtn;

	/**
	 * Screen size read once in onCreate; the handler compares decoded bitmaps against it.
	 */
	private int screenview_width = 0;
	private int screenview_height = 0;

	private AdView adView;
	/**
	 * Created lazily by getAdapter and dropped in onDestroy.
	 */
	private FeedPageAdapter adapter;

	private static final int CORE_POOL_SIZE = 5; // initial pool size
	private static final int QUEUE_SIZE = 10;
	private static final long DNLD_THRD_KEEP_ALIVE_TIME = 10L;

	/**
	 * Fetches a user's square profile picture over HTTP, crops it to the placeholder's size, saves
	 * it as a JPEG in the avatar folder and shows it, leaving the placeholder if anything fails.
	 */
	private class DownloadAvatarTask extends AsyncTask<String, Void, Bitmap> {

		private String m_UID;
		private ImageView m_avatar;
		private int avatar_width;
		private int avatar_height;
		private File m_resultFile;

		/**
		 * Runs on the caller's thread: decodes the placeholder once to learn the target size and
		 * shows it at once, so the view never keeps a stale avatar while the download runs.
		 */
		public DownloadAvatarTask(ImageView img, File resultFile) {
			m_avatar = img;
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.feed_ava);
			avatar_width = b.getWidth();
			avatar_height = b.getHeight();
			m_avatar.setImageBitmap(b);
			m_resultFile = resultFile;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The only parameter expected is the user id, which becomes part of the picture URL.
			m_UID = params[0];
			Bitmap bmp = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet("https://graph.facebook.com/" + m_UID + "/picture?type=square");
				HttpResponse response = client.execute(get);
				HttpEntity resEntityGet = response.getEntity();

				if (resEntityGet != null) {

					// A task cancelled by a page change stops here before spending time decoding.
					if (isCancelled()) {
						return null;
					}
					Bitmap tmp = BitmapFactory.decodeStream(resEntityGet.getContent());

					if (tmp != null) {
						// extractThumbnail scales and center-crops the picture to exactly the
						// placeholder's width and height.
						bmp = ThumbnailUtils.extractThumbnail(tmp, avatar_width, avatar_height);
						if (bmp == null) {
							return null;
						}
						// The saved file lets pageChanged show this avatar later without a
						// download; if compressing fails, the empty grid image is shown instead.
						if (!bmp.compress(Bitmap.CompressFormat.JPEG, 70, new FileOutputStream(m_resultFile))) {
							bmp = BitmapFactory.decodeResource(getResources(), R.drawable.empty_grid_item);
						}
					}
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Null after a network error or an undecodable response, so onPostExecute keeps the
			// placeholder.
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap pic) {
			// The cancel check stops a superseded task from overwriting the avatar of the page now
			// shown.
			if (pic != null && !isCancelled()) {
				m_avatar.setImageBitmap(pic);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("FeedViewAct:onCreate");
		// Full screen and no title are requested here, before onServiceConnected calls
		// setContentView, as window features must be.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Saved instance for this activity
		if (savedInstanceState != null) {
			// A restored activity keeps the saved page index in preference to the launching
			// intent's.
			m_currentFeed = savedInstanceState.getInt("current_feed");
		} else {
			m_currentFeed = getIntent().getIntExtra("feedidx", -1);
		}
		// The feed type chosen here is passed to every feed manager call, so the same index means
		// different items in the two feeds.
		if (getIntent().getBooleanExtra("isTrending", false)) {
			m_feedType = FeedManagerDefault.FeedType.TRENDING;
		} else {
			m_feedType = FeedManagerDefault.FeedType.FRIENDS;
		}

		m_this = this;

		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		screenview_height = display.getHeight(); // deprecated
		screenview_width = display.getWidth(); // deprecated
		// The preview size is static and shared, so it is computed only while it is still zero.
		if (ContentManager.s_previewSize == 0) {
			setColumns();
		}
		EasyTracker.getInstance().setContext(this);

	}

	@Override
	public void onStart() {
		Logger.log("FeedViewAct:onStart");
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// Binding in onStart and unbinding in onStop means onServiceConnected can run again after
		// each restart and must tolerate an existing layout.
		if (!m_isBound) {
			Intent serviceIntent = new Intent(this, SnoxterService.class);
			bindService(serviceIntent, this, BIND_AUTO_CREATE);
			m_isBound = true;
		}

	}

	@Override
	public void onStop() {
		Logger.log("FeedViewAct:onStop");
		if (m_isBound) {
			unbindService(this);
			m_isBound = false;
		}
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	/**
	 * Downloads and decodes an image, then scales it down so that neither side exceeds maxsize. IO
	 * failures are logged and the method returns null, since decoding was not reached.
	 */
	public Bitmap getBitmapFromUrl(URL url) {
		Bitmap bmap = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		try {
			URLConnection conn = url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);
			bis.mark(65536);

			bmap = BitmapFactory.decodeStream(bis);

			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int height = display.getHeight(); // deprecated
			int width = display.getWidth(); // deprecated
			// maxsize is twice the larger screen side, capped at 1200. Example: a 480x800 screen
			// gives 1600, capped to 1200; a 2400x1800 image gets factor max(2, 1.5) = 2 and
			// becomes 1200x900.
			int maxsize = Math.max(width, height) * 2;
			if (maxsize > 1200) {
				maxsize = 1200;
			}

			// Determine how much to scale down the image
			float scaleFactor = Math.max((float) bmap.getWidth() / maxsize, (float) bmap.getHeight() / maxsize);
			// A factor below 1 would enlarge the image, so smaller images keep their size.
			if (scaleFactor < 1) {
				scaleFactor = 1;
			}
			// Decode the image file into a Bitmap sized to fill the view
			bmap = Bitmap.createScaledBitmap(bmap, (int) (bmap.getWidth() / scaleFactor), (int) (bmap.getHeight() / scaleFactor), false);
		} catch (MalformedURLException e) {
			Log.e("LOG", "Bad ad URL", e);
		} catch (IOException e) {
			Log.e("LOG", "Could not get remote ad image", e);
		} finally {
			// Both streams are closed in finally, whether decoding succeeded or failed.
			try {
				if (is != null) {
					is.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				Log.w("LOG", "Error closing stream.");
			}
		}

		return bmap;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.log("FeedViewAct:onServCon");

		// The cast works only because the service returns its LocalBinder to a client in the same
		// process.
		m_sharBinder = (SnoxterService.LocalBinder) service;
		m_token = m_sharBinder.getShariumToken();
		m_fbToken = m_sharBinder.getFacebookToken();
		m_feedMng = m_sharBinder.getFeedManager();

		// Setting the layout only on the first connection keeps a reconnect after onStart from
		// re-inflating the views and the rating fragment.
		if (m_fbRatingFrg == null) {
			setContentView(R.layout.feed_fullscreen_view);
		}

		m_headRl = (RelativeLayout) findViewById(R.id.head_feed_flscr);
		m_addBtn = (RelativeLayout) findViewById(R.id.addFeedItemBtn);
		m_addBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_feedMng != null) {
					// The add screen gets the current item's file, its type and a feed code, 120
					// for friends and 121 for trending; onActivityResult maps 120 back to FRIENDS
					// and anything else to TRENDING.
					FeedItem item = m_feedMng.getFeedItem(m_currentFeed, m_feedType);
					Intent params = new Intent(FeedViewActivity.this, FeedAddingActivity.class);
					params.putExtra("token", m_token);
					params.putExtra("filename", item.fileName);
					params.putExtra("fbtoken", m_fbToken);
					params.putExtra("playlist", item.dataType == MYSIC_TYPE);
					params.putExtra("type", item.dataType);
					if (m_feedType == FeedManagerDefault.FeedType.FRIENDS) {
						params.putExtra("feed_type", 120);
					} else if (m_feedType == FeedManagerDefault.FeedType.TRENDING) {
						params.putExtra("feed_type", 121);
					}
					startActivityForResult(params, REQUEST_GET_ADDING_PARAMS);
				}
			}
		});

		// A new worker is made on every connection, with the freshly read token.
		m_fbWorker = new FacebookWorker2(this, m_token);

		m_fbRatingFrg = (FacebookRatingFragment) getSupportFragmentManager().findFragmentById(R.id.facebookStatusFragment);
		m_fbRatingFrg.setFbWorker(m_fbWorker);

		// pageChanged reads m_feedMng, m_fbWorker and m_fbRatingFrg, so it must come after all
		// three are set.
		pageChanged(m_currentFeed);
		// Replays an add result that arrived before the connection; clearing it keeps a later
		// reconnect from adding twice.
		if (m_pendingAdd != null) {
			onActivityResult(REQUEST_GET_ADDING_PARAMS, RESULT_OK, m_pendingAdd);
			m_pendingAdd = null;
		}

		ImageView avatar = (ImageView) findViewById(R.id.sharedUserAvater);
		avatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String uid = m_feedMng.getFeedItem(m_currentFeed, m_feedType).userId;
				Intent i = null;
				try {
					// getPackageInfo throws when the package is not installed, and the catch then
					// opens the profile on the web instead.
					getPackageManager().getPackageInfo("com.facebook.katana", 0);
					i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + uid));
				} catch (Exception e) {
					i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + uid));
				}
				startActivity(i);
			}
		});
		adView = (AdView) findViewById(R.id.adView);
		// Only the trending feed loads an ad; otherwise the ad view is hidden and the rating
		// fragment's container is pinned to the bottom.
		if (m_feedType == FeedType.TRENDING) {
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		} else {
			adView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			findViewById(R.id.facebook_fragment_fl).setLayoutParams(lp);
		}

	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed only in the trending case, the only one where an ad was loaded.
		if (m_feedType == FeedType.TRENDING) {
			if (adView != null) {
				adView.destroy();
			}
		}
		adapter = null;
		// Empties the static map of full-size feed bitmaps that the pages read.
		clearBitmapCache();
		super.onDestroy();

	}

	public FeedType getFeedType() {
		return m_feedType;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// m_feedMng is kept, so the add button and pages can still use it after a disconnect.
		m_sharBinder = null;

	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		// Only the page index is stored; onCreate reads it back under the same key.
		savedState.putInt("current_feed", m_currentFeed);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the "pref" preferences hold an "fb_url" entry, this screen closes as soon as it
		// resumes.
		SharedPreferences sp = getSharedPreferences("pref", 0);
		if (sp.contains("fb_url")) {
			finish();
		}
		if (ContentManager.s_previewSize == 0) {
			setColumns();
		}

	}

	private void setColumns() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		// Columns by screen width: under 480 px gives 3, 480 to 719 gives 4, and 720 or more gives
		// 5, unless density is 320 dpi, which keeps 4.
		m_itemsColumNumber = 3;
		if (metrics.widthPixels >= 480) {
			m_itemsColumNumber = 4;
		}
		if (metrics.widthPixels >= 720) {
			if (metrics.densityDpi != 320) {
				m_itemsColumNumber = 5;
			}
		}
		// Example: a 720 px screen at 240 dpi gives 5 columns and (720 - 8) / 5 - 10 = 132; at 320
		// dpi it gives 4 columns and 168.
		ContentManager.s_previewSize = (metrics.widthPixels - 8) / m_itemsColumNumber - 10;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent params) {
		switch (requestCode) {
			case REQUEST_GET_ADDING_PARAMS:
				// Any result other than RESULT_CANCELED is treated as a confirmed add.
				if (resultCode != RESULT_CANCELED) {
					int feedType = params.getIntExtra("feed_type", 0);
					String path = params.getStringExtra("foldername");
					int sharingMode = params.getIntExtra("mode", -1);
					String friends = params.getStringExtra("friends");
					String playlist = params.getStringExtra("playlist");
					// Three cases: the manager is already known; the binder exists, so the manager
					// is fetched from it; or there is no connection yet, so the add is kept for
					// onServiceConnected.
					if (m_feedMng == null) {
						if (m_sharBinder == null) {
							if (!m_isBound) {
								Intent serviceIntent = new Intent(this, SnoxterService.class);
								bindService(serviceIntent, this, BIND_AUTO_CREATE);
								m_isBound = true;
							}
							// A recreated activity gets the result before its service connection:
							// onServiceConnected makes the add.
							m_pendingAdd = params;
							break;
						} else {
							m_feedMng = m_sharBinder.getFeedManager();
						}

					}

					// The add is attached to the item at the current index in the feed that was
					// chosen by the returned feed code.
					m_feedMng.addToMySharium(path, sharingMode, friends, m_currentFeed, feedType == 120 ? FeedManagerDefault.FeedType.FRIENDS : FeedManagerDefault.FeedType.TRENDING, playlist);
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, params);
		}

	}

	@Override
	public void singleClick() {
		// The rating fragment's visibility acts as the toggle state, so the header, rating bar and
		// trending ad are shown or hidden together.
		boolean isVisible = m_fbRatingFrg.isVisible();
		m_headRl.setVisibility(isVisible ? View.GONE : View.VISIBLE);
		m_fbRatingFrg.getView().setVisibility(isVisible ? View.GONE : View.VISIBLE);
		if (m_feedType == FeedManagerDefault.FeedType.TRENDING) {
			adView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void doubleClick() {

	}

	/**
	 * Needs m_feedMng, which is null before the first service connection.
	 */
	public FeedItem getCurrentFeedItem(int pos) {
		return m_feedMng.getFeedItem(pos, m_feedType);
	}

	/**
	 * Returns the same adapter until onDestroy clears it.
	 */
	public FeedPageAdapter getAdapter() {
		if (adapter == null) {
			adapter = new FeedPageAdapter();
		}
		return adapter;
	}

	/**
	 * Builds one page per item of the current feed; getCount asks the feed manager each time, so
	 * the count follows changes to the feed.
	 */
	public class FeedPageAdapter extends PagerAdapter {

		private Bitmap b;
		private LayoutInflater m_inflater;
		FeedItem m_item;
		private LockableViewPager m_pager;

		public FeedPageAdapter() {
			super();
			m_inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return m_feedMng.getItemsCount(m_feedType);
		}

		public void setPager(LockableViewPager pager) {
			m_pager = pager;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own root view, as returned by instantiateItem.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// m_item is overwritten for every page built, so the loader queued below takes its own
			// copies of the URL, file and hash.
			m_item = m_feedMng.getFeedItem(position, m_feedType);
			// Inflated without a parent; container.addView attaches it below.
			View pagerView = m_inflater.inflate(R.layout.feed_img_view, null);

			TouchImageView imgView = (TouchImageView) pagerView.findViewById(R.id.feedFullImg);
			imgView.setMaxZoom(4f);
			imgView.setPager(m_pager);
			imgView.setInterface(m_this);
			ProgressBar pb = (ProgressBar) pagerView.findViewById(R.id.fullscreen_video_progress_feed);
			if (!Storage.FEED_FULL.exists()) {
				Storage.FEED_FULL.mkdir();
			}
			// The full image of an item is stored under its hash plus "_f" in the FEED_FULL
			// folder.
			File resultFile = new File(Storage.FEED_FULL, m_item.hash + "_f");
			// When the file exists, the bitmap is taken from the in-memory FullFeedSoftRefrences
			// by hash, not decoded from the file here.
			if (resultFile.exists()) {
				pb.setVisibility(View.GONE);
				Bitmap bitmap = FullFeedSoftRefrences.get(m_item.hash);
				imgView.setImageBitmap(bitmap);
			} else {
				Bitmap resBitmap;
				// Documents and music have no preview, so they get a fixed icon and no progress
				// bar.
				if (m_item.dataType == OTHER_FILES_TYPE) {
					pb.setVisibility(View.GONE);
					resBitmap = BitmapFactory.decodeResource(FeedViewActivity.this.getResources(), R.drawable.ic_tab_doc);
					imgView.setImageBitmap(resBitmap);
				} else if (m_item.dataType == MYSIC_TYPE) {
					pb.setVisibility(View.GONE);
					resBitmap = BitmapFactory.decodeResource(FeedViewActivity.this.getResources(), R.drawable.ic_tab_music);
					imgView.setImageBitmap(resBitmap);
				} else if (m_item.dataType == VIDEO_TYPE) {
					String u = VideoManagerDefault.getThumbUrl(m_item.serverNum, m_item.cid, m_item.hash, false);
					if (resultFile.exists()) {
						imgView.setImageBitmap(FullFeedSoftRefrences.get(m_item.hash));
					} else {
						// The task id is the hash plus "_ftf" for trending or "_fff" for friends;
						// PreviewLoader cuts it at the first underscore to get the cache key.
						CachingManager.getInstance()
							.addSimpleTaskToCachingQueue(
								new PreviewLoader(imgView, u, resultFile, m_item.hash + (getFeedType() == FeedType.TRENDING ? "_ftf" : "_fff")));
					}
				} else if (m_item.dataType == IMAGE_TYPE) {
					String u = ImagesManagerDefault.getImageUrl(m_item.serverNum, m_item.cid, m_item.hash, true);
					Logger.log(this, "FULLTREND: " + u);
					if (resultFile.exists()) {
						imgView.setImageBitmap(FullFeedSoftRefrences.get(m_item.hash));
					} else {
						CachingManager.getInstance()
							.addSimpleTaskToCachingQueue(
								new PreviewLoader(imgView, u, resultFile, m_item.hash + (getFeedType() == FeedType.TRENDING ? "_ftf" : "_fff")));
					}
				}
			}
			container.addView(pagerView);
			return pagerView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View v = (View) object;
			TouchImageView imgView = (TouchImageView) v.findViewById(R.id.feedFullImg);
			// Dropping the drawing cache and the bitmap when a page leaves the pager keeps bitmaps
			// from being held by off-screen views.
			imgView.destroyDrawingCache();
			imgView.setImageBitmap(null);
			container.removeView(v);

		}

		// *************************************************************************//
		/**
		 * Handler to call on the UI thread.
		 */
		private Handler m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bitmap b;
				switch (msg.what) {
					case LOAD_IVIEW_TO_VIEW:
						// msg.obj holds the item hash paired with the target view and the saved
						// file's path, as PreviewLoader builds it.
						Pair<String, Pair<TouchImageView, String>> mainPair = (Pair<String, Pair<TouchImageView, String>>) msg.obj;
						String hash = mainPair.first;
						Pair<TouchImageView, String> p = mainPair.second;
						// The bitmap comes from FullFeedSoftRefrences under the hash; if none is
						// there, the empty grid image is used.
						b = FullFeedSoftRefrences.get(hash);
						if (b == null) {
							b = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.empty_grid_item);
						}
						// A null path shows the feed tab image instead of any bitmap.
						if (p.second == null) {
							p.first.setImageResource(R.drawable.feed_tab);
						} else {
							if (b.getWidth() > screenview_width || b.getHeight() > screenview_height) {
								p.first.setImageBitmap(b);
							} else {
								p.first.setImageBitmap(b);
							}
						}
						break;

					default:
						break;
				}
			}
		};

		/**
		 * Caching-queue task that fetches one item's full image, saves it to the page's cache file
		 * and asks the handler to show it.
		 */
		private class PreviewLoader extends PriorityCallable<String> {
			private static final String TASK_TAG = "PrevieLoader";
			private final int BUFFER_SIZE = 1024;

			private TouchImageView m_imgView;
			private String m_url;
			private File m_resultFile;
			private String m_hashPart;

			public PreviewLoader(TouchImageView iv, String url, File resultFile, String hash_as_id) {
				super(hash_as_id);
				m_imgView = iv;
				m_url = url;
				m_resultFile = resultFile;
				// Keeps the part before the first underscore: "abc_ftf" gives "abc", the key the
				// handler looks up.
				m_hashPart = hash_as_id.split("\\_")[0];
			}

			@Override
			public String call() {

				Bitmap b = null;
				try {
					// Download and downscale go through the activity's getBitmapFromUrl; the JPEG
					// written at quality 70 lets later pages load from the file.
					b = getBitmapFromUrl(new URL(m_url));
					FileOutputStream fos = new FileOutputStream(m_resultFile);
					// When compressing fails, the empty grid image stands in.
					if (!b.compress(Bitmap.CompressFormat.JPEG, 70, fos)) {
						b = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.empty_grid_item);
						fos.flush();
						fos.close();
					}
				} catch (Exception e) {
				}
				// Any exception above is swallowed; if no bitmap was obtained, no message is sent
				// and the page keeps its progress view.
				if (b != null) {
					Pair<TouchImageView, String> pair = new Pair<TouchImageView, String>(m_imgView, m_resultFile.getAbsolutePath());
					Pair<String, Pair<TouchImageView, String>> mainPair = new Pair<String, Pair<TouchImageView, String>>(m_hashPart, pair);

					// The image view is touched only from the
					// handler, never from this loader.
					Message msg = m_handler.obtainMessage(LOAD_IVIEW_TO_VIEW, mainPair);
					m_handler.sendMessage(msg);
				}
				return m_hash;

			}

			@Override
			public int getPriority() {
				// Zero means not yet computed; the priority is fetched once per task for the large
				// trending or friends feed preview.
				if (m_priority == 0) {
					m_priority = CachingPriorityControl.getInstance().getPriority(
						getFeedType() == FeedType.TRENDING ? CachingPriorityControl.CachingDataType.TREN_FEED_THUMB_BIG : CachingPriorityControl.CachingDataType.FRIEND_FEED_THUMB_BIG);
				}
				return m_priority;
			}

			@Override
			public String getHashAsId() {
				return m_hash;
			}

			@Override
			public int compareTo(PriorityCallable<String> another) {
				// Higher priority sorts first: if this task has 8 and the other has 5, diff is -3
				// and the result is -1.
				int diff = another.getPriority() - getPriority();
				return diff == 0 ? 0 : (diff < 0 ? -1 : 1);
			}

			@Override
			public void setPriority(int priority) {
				this.m_priority = priority;
			}
		}
	}

	// *************************************************************************//

	public void pageChanged(int position) {
		// Updates the header for the item at position: current index, avatar, user name, file name
		// and the rating fragment's target.
		if (!Storage.FACEBOOK_USER_AVATAR_PATH.exists()) {
			Storage.FACEBOOK_USER_AVATAR_PATH.mkdirs();
		}
		m_currentFeed = position;
		FeedItem item = m_feedMng.getFeedItem(position, m_feedType);

		// Set avatar to it's holder
		ImageView avatar = (ImageView) findViewById(R.id.sharedUserAvater);

		// Download icon
		if (m_avatarTask != null) {
			// Only one avatar download runs at a time; the previous page's task is cancelled.
			m_avatarTask.cancel(true);
		}

		File resultFile = new File(Storage.FACEBOOK_USER_AVATAR_PATH, item.userId);
		// A missing or undecodable cached avatar triggers a fresh download into the same file.
		Bitmap b = BitmapFactory.decodeFile(resultFile.getPath());
		if (!resultFile.exists() || b == null) {

			// Download that users' avatar
			m_avatarTask = new DownloadAvatarTask(avatar, resultFile);
			m_avatarTask.execute(item.userId);

		} else {
			avatar.setImageBitmap(b);
		}

		TextView userName = (TextView) findViewById(R.id.feed_full_scr_user);
		userName.setText(m_feedMng.getFeedItem(position, m_feedType).userName);

		TextView fileName = (TextView) findViewById(R.id.feed_full_scr_file);
		FeedItem feedItem = m_feedMng.getFeedItem(position, m_feedType);
		String fn = feedItem.fileName;
		if (fn != null) {
			// Shows only the last path segment: "a/b/c.jpg" gives "c.jpg", and a name with no
			// slash is shown whole.
			fileName.setText(fn.substring(fn.lastIndexOf("/") + 1));
		}

		// The worker gets the item's cid, and the rating fragment stops its running work before it
		// is pointed at the new item.
		m_fbWorker.setUID(item.cid);
		m_fbRatingFrg.interruptAsync();
		m_fbRatingFrg.setFBItemID(feedItem.idFbPublic, feedItem.hash, FacebookWorker.FacebookType.FB_FEED);
	}

	/**
	 * Clears the static full-image map shared by all pages; onDestroy calls it.
	 */
	public void clearBitmapCache() {
		FullFeedSoftRefrences.clear();
	}
}

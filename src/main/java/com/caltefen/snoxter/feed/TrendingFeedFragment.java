/*
 * Shows the trending feed as a pull-to-refresh grid that is filled from the feed manager of a
 * bound SnoxterService. The fragment binds in onStart and unbinds in onStop, and the feed manager
 * only becomes available once the connection callback runs. That callback loads or reuses the
 * trending list and sets it as the grid's adapter. Two seconds later it posts to a handler that
 * sizes the grid's columns from the screen metrics. Pull-to-refresh and UpdateActualListView both
 * reload the list on a worker thread and then install a fresh adapter on the UI thread.
 */
package com.caltefen.snoxter.feed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.service.ContentManager;
import com.caltefen.snoxter.service.FeedManagerDefault;
import com.caltefen.snoxter.service.SnoxterService;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.service.caching.CachingPriorityControl;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.Timer;
import java.util.TimerTask;

public class TrendingFeedFragment extends Fragment
{
	/**
	 * The GridView inside m_feedLst, where the adapters and listeners are attached.
	 */
	protected GridView actualListView;
	/**
	 * Stays null until the service connects, so onPause and onStop check it before use.
	 */
	private FeedManagerDefault m_feedMng = null;
	private Context m_context;
	private Handler m_handler;
	private PullToRefreshGridView m_feedLst;
	private SnoxterService.LocalBinder m_sharBinder;
	/**
	 * Keeps bindService and unbindService paired across repeated onStart and onStop calls.
	 */
	private boolean m_isBound;
	protected ProgressBar pb;

	/**
	 * The hint is shown on every resume until this key exists in the "pref" preferences.
	 */
	public static final String HINT_KEY = "photoed_hint";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = getActivity();

		Logger.log(this, "===========ON CREATE TRENDING");
		Logger.log(this, "TRENDING IS IN LAYOUT: " + isInLayout());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Logger.log(this, "===========ON CREATE VIEW TRENDING");

		View v = inflater.inflate(R.layout.feed_trending_list, container, false);

		m_feedLst = (PullToRefreshGridView) v.findViewById(R.id.feedTrendingGallery);
		m_feedLst.setShowIndicator(false);
		// Installs the spinner as the grid's empty view, so it shows until an adapter with items
		// is set.
		this.setProgressBar();

		m_feedLst.setOnRefreshListener(new OnFeedRefreshListener());

		actualListView = m_feedLst.getRefreshableView();
		actualListView.setCacheColorHint(0);
		// Starts from the current shared preview size; setMetricsConstant later recomputes it from
		// the display.
		actualListView.setColumnWidth(ContentManager.s_previewSize);
		actualListView.setOnItemClickListener(new ActualListItemOnClickListener());
		actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});


		/**
		 * Register handler for handling cross thread communication
		 * UpdateTask sends messages to this handler, which starts UpdateActualListView
		 */
		m_handler = new Handler() {
			public void handleMessage(Message msg) {
				// Reacts only to messages whose obj is this string, and skips the reload once the
				// fragment is detached.
				if (msg.obj.equals("update_trend_feed_msg") && !isDetached()){
					UpdateActualListView uav = new UpdateActualListView(actualListView);
					uav.execute();
				}
			}
		};
		return v;
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

		Logger.log(this, "===========ON ATTACH TRENDING");
	}

	@Override
	public void onPause(){
		if (m_feedMng != null) {
			m_feedMng.sendTrendingItemInfo(-1);
		}
		Logger.log(this, "===========ON PAUSE TRENDING");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Tells the caching manager to prioritise trending thumbnails while this fragment is in
		// the foreground.
		CachingManager.getInstance().updateCachingPriorities(CachingPriorityControl.CachingDataType.TREND_FEED_THUMB);
		Logger.log(this, "===========ON RESUME TRENDING");

		if (! m_context.getSharedPreferences("pref", Context.MODE_PRIVATE).contains(HINT_KEY) ) {
			// Posting queues the hint on the UI message queue, so it runs after the resume
			// completes and rechecks that the activity and grid still exist.
			m_feedLst.post(new Runnable() {
				@Override
				public void run() {
					if ((getActivity() != null) && ((ShariumMainActivity) getActivity() != null) && (actualListView != null)) {
						((ShariumMainActivity) getActivity()).showPhotoeditorHint(actualListView);
					}
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!m_isBound) {
			Intent intent = new Intent(getActivity(), SnoxterService.class);
			// Binds through the Application context, so the binding does not belong to the
			// activity instance.
			getActivity().getApplication().bindService(intent, serv, Context.BIND_AUTO_CREATE);
			m_isBound = true;
		}
	}

	@Override
	public void onStop() {
		if (m_isBound) {
			getActivity().getApplication().unbindService(serv);
			m_isBound = false;
		}
		Logger.log(this, "===========ON STOP TRENDING");
		System.gc();

		// Detaches the adapter from the grid before the manager destroys it, then drops the cached
		// bitmaps.
		if(m_feedMng != null)
		{
			m_feedLst.destroyDrawingCache();
			actualListView.setAdapter(null);
			m_feedMng.destroyAdaper(FeedManagerDefault.FeedType.TRENDING);

			FeedManagerDefault.clearBitmapCache();
			System.gc();
		}
		super.onStop();
	}

	ServiceConnection serv = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.log(this, "serv binded trends");
			m_sharBinder = (SnoxterService.LocalBinder) service;
			// Both tokens come from the "pref" preferences and are null when they were never
			// stored.
			m_sharBinder.setToken(m_context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null),
					m_context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("fbtoken", null));
			m_feedMng = m_sharBinder.getFeedManager();

	        MyTimerTask myTask = new MyTimerTask();
	        Timer myTimer = new Timer();
	        // MyTimerTask runs on the Timer thread after 2000 ms and only sends a message, so
	        // setMetricsConstant runs on mHandler's thread.
	        myTimer.schedule(myTask, 2000);


			// When online, an already loaded trending list is shown at once; otherwise
			// UpdateActualListView fetches it first.
			if (ShariumUtils.isOnline()) {
				if(m_feedMng.getTrendingList() != null && !m_feedMng.getTrendingList().isEmpty()){
				    actualListView.setAdapter(m_feedMng.getAdapter(FeedManagerDefault.FeedType.TRENDING));
				}else{
					UpdateActualListView uav = new UpdateActualListView(actualListView);
					uav.execute();
				}
			}else {
				// When offline, this text replaces the spinner as the empty view.
				TextView tv2 = new TextView(m_context);         //checking for network state
				tv2.setGravity(Gravity.CENTER);
				tv2.setText("No internet connection");
				m_feedLst.setEmptyView(tv2);
			}

		}

		class MyTimerTask extends TimerTask {

			  public void run() {

				  	 Message msg = new Message();
	         	     msg.what = messageWhat;
	         	     mHandler.sendMessage(msg);

			  }
			}

		   	  // The what value set in MyTimerTask. It must stay a constant to serve as
		   	  // a case label.
		   	  final int messageWhat = 34;
		      Handler mHandler = new Handler() {
		     	 @Override
		         public void handleMessage(Message msg) {
		              switch (msg.what) {
		                   case messageWhat:
		                      // The fragment may have lost its activity during the two-second
		                      // delay.
		                      if(getActivity() != null){
		                    	  setMetricsConstant();
		                      }
		              }
		          }
		      };

		  private int m_itemsColumNumber;

		// Chooses 3, 4 or 5 columns from the pixel width and density, then derives the preview
		// size. At 720 px and 240 dpi there are 5 columns and the size is (720-8)/5-10 = 132. At
		// 720 px and 320 dpi there are 4 columns and the size is 712/4-10 = 168. At 320 px there
		// are 3 columns and the size is 312/3-10 = 94.
		private void setMetricsConstant() {

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Only a density of exactly 120 dpi passes false to the feed manager.
			if (metrics.densityDpi == 120) {
				m_feedMng.setScreenResolution(false);
			} else {
				m_feedMng.setScreenResolution(true);
			}
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Refills the same metrics object from the WindowManager's default display before the
			// width is read.
			display.getMetrics(metrics);
			m_itemsColumNumber = 3;
			if (metrics.widthPixels >= 480) {
				m_itemsColumNumber = 4;
			}
			if(metrics.widthPixels >= 720){
				if(metrics.densityDpi != 320){
					m_itemsColumNumber = 5;
				}
			}
			// Integer division, so the result is truncated; the new value also becomes the shared
			// ContentManager.s_previewSize.
			ContentManager.s_previewSize = ((metrics.widthPixels - 8) / m_itemsColumNumber) - 10;
			actualListView.setColumnWidth(ContentManager.s_previewSize);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the binder is cleared, and m_feedMng keeps its last reference.
			m_sharBinder = null;
		}
	};

	private class ActualListItemOnClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked position both goes to the feed manager and selects the item whose userId
			// is passed to FeedViewActivity.
			m_feedMng.sendTrendingItemInfo(position);
			Intent params = new Intent(getActivity(), FeedViewActivity.class);
			params.putExtra("isTrending", true);
			params.putExtra("feedidx", position);
			params.putExtra("fbUID", m_feedMng.getFeedItem(position, FeedManagerDefault.FeedType.TRENDING).userId);
			startActivity(params);
		}
	}

	private class OnFeedRefreshListener implements PullToRefreshBase.OnRefreshListener<GridView> {
		@Override
		public void onRefresh(PullToRefreshBase<GridView> refreshView) {
			// Unlike UpdateActualListView, this keeps the current adapter on screen while loading,
			// then ends the pull animation in onPostExecute.
			AsyncTask<Void, Void, Void> uav = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					Logger.log(this, "START UPDATE TRENDS FEED");
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Void... v) {

					m_feedMng.sendTrendingItemInfo(-1);
					m_feedMng.getFeedList(FeedManagerDefault.FeedType.TRENDING);

					return null;
				}

				@Override
				protected void onPostExecute(Void v) {
					actualListView.setAdapter(m_feedMng.getAdapter(FeedManagerDefault.FeedType.TRENDING));
					m_feedLst.onRefreshComplete();
					super.onPostExecute(v);
				}
			};

			uav.execute(new Void[]{null});
		}

	}

	/**
	 * Async task for loading trending feed thumbnails on a worker thread.
	 */
	private class UpdateActualListView extends AsyncTask<Void, Void, Void> {
		private GridView m_actualListView;

		UpdateActualListView(GridView actualListView) {
			m_actualListView = actualListView;
		}

		@Override
		protected void onPreExecute() {
			Logger.log(this, "START UPDATE TRENDS FEED");
			// A new spinner is created and the adapter is cleared so the empty view, and with it
			// the spinner, becomes visible during the load.
			setProgressBar();
			m_actualListView.setAdapter(null);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... v) {
			m_feedMng.sendTrendingItemInfo(-1);
			// Blocking fetch of the trending list, kept off the UI thread by doInBackground.
			m_feedMng.getFeedList(FeedManagerDefault.FeedType.TRENDING);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Hides the spinner most recently stored in pb, which setProgressBar in onPreExecute
			// replaced.
			pb.setVisibility(View.GONE);
			m_actualListView.setAdapter(m_feedMng.getAdapter(FeedManagerDefault.FeedType.TRENDING));
			super.onPostExecute(v);
		}
	}

	/**
	 * Runs on a Timer thread, so it hands the reload to m_handler rather than touching views
	 * itself.
	 */
	private class UpdateTask extends TimerTask {
		public void run() {
			if(!isDetached()){
			  Logger.log(this, "START UPDATE TRENDS FEED");
			  Message msg = new Message();
		      msg.obj = "update_trend_feed_msg";
		      m_handler.sendMessage(msg);
			}
		}
	}

	/**
	 * A new ProgressBar is stored in pb on every call. It is placed in a centred, padded
	 * RelativeLayout only when an activity is attached, because getResources needs one.
	 */
	private void setProgressBar() {
		pb = new ProgressBar(m_context);
		if (getActivity() != null) {
			Drawable d = getResources().getDrawable(R.drawable.spinner);
			pb.setIndeterminateDrawable(d);
			pb.setIndeterminate(true);
			pb.setProgressDrawable(d);
			RelativeLayout rl = new RelativeLayout(m_context);
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			rl.setGravity(Gravity.CENTER);
			rl.setPadding(100, 100, 100, 100);
			rl.setLayoutParams(rp);
			rl.addView(pb);
			pb.bringToFront();
			m_feedLst.setEmptyView(rl);
		}
	}

}

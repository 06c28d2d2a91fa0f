/*
 * Shows the friends feed in a pull-to-refresh list whose data and adapter come from a feed manager
 * held by SnoxterService. onStart binds to the service; once it connects, the fragment takes the
 * feed manager from the binder, sets the thumbnail size from screen density and, when online, sets
 * the friends adapter and may start a background reload. A pull gesture, a message to m_handler or
 * the service connection each start a reload on a background task, and the adapter is set or
 * notified on the UI thread afterwards. m_feedMng stays null until the service connects, so every
 * reload path relies on the connection having happened first; onStop unbinds.
 */
package com.caltefen.snoxter.feed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.service.FeedManagerDefault;
import com.caltefen.snoxter.service.FeedManagerDefault.FeedType;
import com.caltefen.snoxter.service.SnoxterService;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.service.caching.CachingPriorityControl;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.TimerTask;

public class FriendsFeedFragment extends Fragment implements UpdateFeedListener {
	/**
	 * Taken from getActivity in onCreate; used to build views and to open the "pref" shared
	 * preferences.
	 */
	private Context m_context;

	/**
	 * Assigned only in onServiceConnected and read by the refresh listener and by both update
	 * tasks.
	 */
	private FeedManagerDefault m_feedMng;
	/**
	 * Pairs bindService in onStart with unbindService in onStop, so each start/stop cycle binds at
	 * most once.
	 */
	private boolean m_isBound;
	private SnoxterService.LocalBinder m_sharBinder;

	private PullToRefreshListView m_feedLst;

	/**
	 * Created in onCreateView on the UI thread, so a message posted from another thread starts the
	 * reload task on the UI thread.
	 */
	private Handler m_handler;
	private static FriendsFeedFragment instance;

	private UpdateActualListView m_updater;

	protected ProgressBar pb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.m_context = getActivity();
		Logger.log(this, new String[] { "============ON CREATE FRINEDSFD" });
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.log(this, new String[] { "============ON CREATEVIEW FRIENDS" });
		View fragmentView = inflater.inflate(R.layout.feed_friends_list,
				container, false);
		m_feedLst = (PullToRefreshListView)fragmentView.findViewById(R.id.feedsList);
		
		// The spinner this sets as the empty view is replaced by the text view a few lines below,
		// so an empty list shows the text until a reload shows the spinner again.
		setProgressBar();
		TextView	tv=new TextView(m_context);
		  tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
		  tv.setText("No records\nFilesShared by your Facebook friends will be shown here");
		  m_feedLst.setEmptyView(tv); 
		m_feedLst.setShowIndicator(false);
		m_feedLst
				.setOnRefreshListener(new FriendsFeedFragment.FeedListRefreshListener());
		// The inner ListView, not the pull-to-refresh wrapper, receives the listeners and later
		// the adapter.
		actualListView = m_feedLst.getRefreshableView();
		actualListView.setCacheColorHint(0);
		actualListView.setOnItemClickListener(new ActualListOnItemClickListener());
		actualListView
				.setOnScrollListener(new ActualListOnScrollListener());
		 m_handler = new Handler() {
	            public void handleMessage(Message msg) {
	            	// Reloads only while the fragment is attached; any message whose obj is not
	            	// this string is ignored.
	            	if (msg.obj.equals("update_friends_feed_msg") && (!isDetached())) {
	            		m_updater = new UpdateActualListView(actualListView);
	            		m_updater.execute();
	            	}
	            }
		 };
		return fragmentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!m_isBound) {
			// Binding goes through the Application context, so onStop must unbind through the same
			// context.
			getActivity().getApplication().bindService(
					new Intent(getActivity(), SnoxterService.class), serv,
					Context.BIND_AUTO_CREATE);
			m_isBound = true;
		}
		Logger.log(this, new String[] { "============ON STARRT FRIENDS" });
	}
	
	protected ListView actualListView;

    @Override
	public void setTimer() {
    	
	}
	

	
	/**
	 * Receives the binder once the service is up and, if the activity is still present, configures
	 * the feed manager and fills the list.
	 */
	ServiceConnection serv = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_sharBinder = null;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.log(this, new String[] { "serv binded friends" });
			m_sharBinder = (SnoxterService.LocalBinder) service;

			m_feedMng = m_sharBinder.getFeedManager();
			boolean isBigFeedThumb=false;
	        DisplayMetrics metrics = new DisplayMetrics();
	        if(getActivity() != null && m_feedMng!=null){
	            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	            // True for every density except low; for example a DENSITY_HIGH screen gives true
	            // and a DENSITY_LOW screen gives false.
	            isBigFeedThumb=metrics.densityDpi!=DisplayMetrics.DENSITY_LOW;
	            m_feedMng.setScreenResolution(isBigFeedThumb);
	        } 
			if (ShariumUtils.isOnline() && m_feedMng != null) {
				SharedPreferences sharPref= m_context.getSharedPreferences("pref", Context.MODE_PRIVATE);
				// A stored "fb_url" forces a reload that later opens the first item; without it, a
				// reload runs only when the feed list is empty. In both cases the adapter is set
				// right away, so any items already held appear at once.
				if(sharPref.contains("fb_url")){	
				Logger.log(this, new String[] { "FRNDS FBUPDATE" });
					new UpdateActualListView(actualListView).execute();
				}else if (m_feedMng.getFeedList().isEmpty() ) {

					Logger.log(this, new String[] { "FRNDS ISEMPTY" });
					m_updater = new UpdateActualListView(actualListView);
					m_updater.execute();
	
				}
				ListAdapter adap = m_feedMng.getAdapter(FeedType.FRIENDS);
				actualListView.setAdapter(adap);
			} else {
				// Offline, no adapter is set and the empty view tells the user there is no
				// connection.
				TextView	tv2=new TextView(m_context);
				tv2.setGravity(Gravity.CENTER);
				tv2.setText("No internet connection");
				m_feedLst.setEmptyView(tv2);
	
			}
		}
	};
	
	/**
	 * Wraps the spinner in a centred, padded layout used as the list's empty view. The spinner is
	 * created even when the fragment has no activity, so pb is never null for onPostExecute, but
	 * it is only shown when getResources can be reached.
	 */
	private void setProgressBar(){
		pb=new ProgressBar(m_context);
		if(getActivity() != null){
			Drawable d=getResources().getDrawable(R.drawable.spinner);
		pb.setIndeterminateDrawable(d);
		pb.setIndeterminate(true);
		pb.setProgressDrawable(d);
		RelativeLayout rl=new RelativeLayout(m_context);
		rl.setGravity(Gravity.CENTER);
		rl.setPadding(100, 100, 100, 100);
		rl.setLayoutParams(new
				 RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				 ViewGroup.LayoutParams.FILL_PARENT)); rl.addView(pb);
		pb.bringToFront();		
			m_feedLst.setEmptyView(rl);
		}
		
		
	}


	/**
	 * Reloads on a pull and notifies the existing adapter instead of replacing it, so the scroll
	 * position is kept.
	 */
	private final class FeedListRefreshListener implements
			PullToRefreshBase.OnRefreshListener<ListView> {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			AsyncTask<Void, Void, Void> updFeedList = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// The returned list is not used; the adapter is expected to see the new data
					// once notifyDataSetChanged runs.
					m_feedMng.getFeedList(FeedType.FRIENDS);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Requires the friends adapter to be a BaseAdapter; otherwise the cast throws.
					BaseAdapter adapt = (BaseAdapter) m_feedMng
							.getAdapter(FeedType.FRIENDS);
					adapt.notifyDataSetChanged();
					// Hides the pull-to-refresh header after the list has been notified.
					m_feedLst.onRefreshComplete();
				}

			};
			updFeedList.execute((Void) null);

		}
	}

	@Override
	public void onPause() {
		Logger.log(this, new String[] { "============ON PAUSE FRIENDS" });
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the fragment resumes, caching priority moves to friend feed thumbnails.
		CachingManager.getInstance().updateCachingPriorities(
				CachingPriorityControl.CachingDataType.FRIEND_FEED_THUMB);
		Logger.log(this, new String[] { "============ON RESUME FRIENDS" });
	}

	@Override
	public void onStop() {
		// Unbinding leaves m_feedMng set, so a task already running keeps using the manager it
		// had.
		if (m_isBound) {
			getActivity().getApplication().unbindService(serv);
			m_isBound = false;
		}
		Logger.log(this, new String[] { "============ON STOP FRIENDS" });
		super.onStop();
	}
	@Override
	public void onDestroyView() {
		Logger.log(this, new String[] { "============ON DESTROY FRIENDS" });
		super.onDestroyView();
	}
	private final class ActualListOnScrollListener implements
			AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

	private final class ActualListOnItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent feedDetailsIntent = new Intent(getActivity(), FeedViewActivity.class);
			feedDetailsIntent.putExtra("isTrending", false);

			// the pull-to-refresh header occupies the first list position
			feedDetailsIntent.putExtra("feedidx", position - 1);
			startActivity(feedDetailsIntent);
		}
	}

	/**
	 * Full reload: shows the spinner, fetches the friends feed off the UI thread, then sets a
	 * fresh adapter and handles a pending "fb_url" request.
	 */
	private class UpdateActualListView extends AsyncTask<Void, Void, Void> {

		private ListView m_actualListView;

		UpdateActualListView(ListView actualListView) {
			Logger.log(this, new String[] { "UPDATE FR FEED" });
			m_actualListView = actualListView;
		}

		@Override
		protected void onPreExecute() {
			Logger.log(this, new String[] { "START UPDATE FRIENDS FEED" });
			// Runs on the UI thread before doInBackground, so the spinner is visible while the
			// fetch runs.
			setProgressBar();
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			m_feedMng.sendTrendingItemInfo(-1);
			m_feedMng.getFeedList(FeedType.FRIENDS);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Hides the spinner created by the most recent setProgressBar call.
			pb.setVisibility(View.GONE);
			m_actualListView
					.setAdapter(m_feedMng.getAdapter(FeedType.FRIENDS));
			SharedPreferences sharPref= m_context.getSharedPreferences("pref", Context.MODE_PRIVATE);
			// Index 0 is passed as is, without the header offset used on clicks. The key is
			// removed afterwards so the item opens only once; a fragment that has left its
			// activity meanwhile keeps it for the next refresh.
			if(sharPref.contains("fb_url") && getActivity() != null){	
				Intent feedDetailsIntent = new Intent(getActivity(), FeedViewActivity.class);
				feedDetailsIntent.putExtra("isTrending", false);
				feedDetailsIntent.putExtra("feedidx", 0);
				startActivity(feedDetailsIntent);
			
			SharedPreferences.Editor e= sharPref.edit();
			e.remove("fb_url");
			e.commit();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Posts the update message through m_handler, so the reload starts on the UI thread rather
	 * than on the timer thread; onCreateView must have run first so that m_handler exists.
	 */
	private class UpdateTask extends TimerTask {
		@Override
		public void run() {
			Logger.log(this, new String[] { "START TIMER FOR UPDATE FRIENDS FEED" });
			Message msg = new Message();
            msg.obj = "update_friends_feed_msg";
            m_handler.sendMessage(msg);
		}
	}
}

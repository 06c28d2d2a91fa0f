/*
 * Shows feed items full screen in a swipeable pager that uses the adapter owned by the parent
 * FeedViewActivity. The selected index is kept in step in three places: this fragment, the
 * activity's m_currentFeed and the saved-instance bundle. A play button appears only for items
 * that are neither images nor other files, and a click starts the sound or video player with a URL
 * built from the item and the activity token.
 */
package com.caltefen.snoxter.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.caltefen.snoxter.LockableViewPager;
import com.caltefen.snoxter.R;
import com.caltefen.snoxter.SoundListeningActivity;
import com.caltefen.snoxter.content.gallery.VideoViewer;
import com.caltefen.snoxter.service.FeedManagerDefault;
import com.caltefen.snoxter.service.VideoManagerDefault;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.service.caching.CachingPriorityControl;
import com.caltefen.snoxter.utils.Logger;

public class FeedFullScrFragment extends Fragment {
	private static final String FEED_FULLSCREEN_CURRENT_FEED = "current_feed";
	LockableViewPager m_fullImgPager;
	FeedViewActivity m_act;
	int m_currentFeed;
	private ImageButton m_playBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_act = (FeedViewActivity)getActivity();
		// The saved index wins when present, otherwise the activity's current index is used, so a
		// recreated fragment reopens on the same page.
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey(FEED_FULLSCREEN_CURRENT_FEED)){
				m_currentFeed = savedInstanceState.getInt(FEED_FULLSCREEN_CURRENT_FEED);
			}
			else{
				m_currentFeed = m_act.m_currentFeed;
			}
		}
		else{
			
			m_currentFeed = m_act.m_currentFeed;
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Raises caching priority for large thumbnails of whichever feed type the activity shows.
		if(m_act.getFeedType() == FeedManagerDefault.FeedType.TRENDING){
			CachingManager.getInstance().updateCachingPriorities(
					CachingPriorityControl.CachingDataType.TREN_FEED_THUMB_BIG);
		}
		else{
			CachingManager.getInstance().updateCachingPriorities(
					CachingPriorityControl.CachingDataType.FRIEND_FEED_THUMB_BIG);
		}
	}
	
	@Override 
	public void onDestroyView(){
		
		// The adapter belongs to the activity and outlives this view, so it is detached from the
		// pager before the pager reference is dropped.
		m_fullImgPager.removeAllViews();
		m_fullImgPager.setAdapter(null);
		m_fullImgPager = null;
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_fullscreen_view_pager, container, false);
		m_fullImgPager = (LockableViewPager)view.findViewById(R.id.feed_fullscreen_pager);
		m_playBtn = (ImageButton)view.findViewById(R.id.fullscreenfeed_play_video_button);
		// The shared adapter is told about this pager before it is attached.
		m_act.getAdapter().setPager(m_fullImgPager);
		m_fullImgPager.setAdapter(m_act.getAdapter());
		
		if(savedInstanceState != null){
			// Bundle.getInt returns 0 when the key is absent.
			m_fullImgPager.setCurrentItem(savedInstanceState.getInt(FEED_FULLSCREEN_CURRENT_FEED));
		}
		else{
			m_fullImgPager.setCurrentItem(m_currentFeed);
		}
		// The listener is registered after setCurrentItem, so it covers only later swipes; the
		// initial button state is set separately below.
		m_fullImgPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				m_act.pageChanged(position);
				m_act.m_currentFeed = position;
				m_currentFeed = position;
				Logger.log(this,new String[]{""+m_act.getCurrentFeedItem(position).dataType});
				if(m_act.getCurrentFeedItem(position).dataType != FeedViewActivity.OTHER_FILES_TYPE 
							&& m_act.getCurrentFeedItem(position).dataType!= FeedViewActivity.IMAGE_TYPE){
					m_playBtn.setVisibility(View.VISIBLE);
				} else {
					m_playBtn.setVisibility(View.INVISIBLE);
				}
			}
			
		});
		// Sets the play button for the page shown first, because onPageSelected has not run for
		// it.
		if(m_act.getCurrentFeedItem(m_act.m_currentFeed).dataType != FeedViewActivity.OTHER_FILES_TYPE 
				&& m_act.getCurrentFeedItem(m_act.m_currentFeed).dataType!= FeedViewActivity.IMAGE_TYPE){
			m_playBtn.setVisibility(View.VISIBLE);
		} else {
			m_playBtn.setVisibility(View.INVISIBLE);
		}
		m_playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i;
				Logger.log(this,new String[]{"FEED IS CLICKED!"});
				String u = VideoManagerDefault.getVideoUrl(
						m_act.getCurrentFeedItem(m_currentFeed).serverNum,
						m_act.getCurrentFeedItem(m_currentFeed).cid,
						m_act.getCurrentFeedItem(m_currentFeed).hash,
						m_act.m_token);
				// Music items open SoundListeningActivity, and every other playable type opens
				// VideoViewer, marked as a feed video.
				if (m_act.getCurrentFeedItem(m_currentFeed).dataType == FeedViewActivity.MYSIC_TYPE) {
					i = new Intent(m_act, SoundListeningActivity.class);
				} else {
					i = new Intent(m_act, VideoViewer.class);
					i.putExtra("feedVideo", true);
				}
				i.putExtra("path", 
						u);
				
				// Passes only the name after the last slash, for example "a/b/clip.mp4" gives
				// "clip.mp4"; a name with no slash gives lastIndexOf -1, so substring(0) keeps the
				// whole name.
				i.putExtra("m_name", 
						m_act.getCurrentFeedItem(m_currentFeed).fileName.substring(
						 m_act.getCurrentFeedItem(m_currentFeed).fileName.lastIndexOf("/")+1));
				startActivity(i);
			}
		});
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		savedState.putInt(FEED_FULLSCREEN_CURRENT_FEED, m_currentFeed);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}

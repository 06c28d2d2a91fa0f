/*
 * Runs the feed screen as a TabHost with a trending tab and a friends tab, whose indicators are
 * inflated layouts and whose tab content is only an empty placeholder. The real feed is a child
 * fragment placed in R.id.feedcontent through fragment transactions. The selected tab is stored in
 * the "pref" shared preferences under "tab", and the presence of an "fb_url" preference forces the
 * friends tab when the view is built. onCreateView and onStart both add the starting fragment, and
 * isCreated decides which of them does it: it is set at the end of onCreateView and cleared in
 * onStop and onDestroyView. onTabChanged swaps fragments when the user changes tab, and onStop
 * removes the feed fragments and this fragment.
 */
package com.caltefen.snoxter.feed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.utils.Logger;

public class FeedViewFragment extends Fragment implements TabHost.OnTabChangeListener, TabHost.TabContentFactory{
	private Context m_context;
	private TabHost m_tabHost;
	/**
	 * After a tab change, only the fragment for the selected tab is kept here and the other
	 * reference is set to null.
	 */
	private Fragment m_frndFeed;
	private Fragment m_trndFeed;
	private String m_currTab;
	private boolean isStoped;
	private boolean isCreated;
	private static final String PREF = "pref";
	private static final String TAB = "tab";
	private static final String FRIENDS_TAB_TAG = "friendsFeed";
	private static final String TRENDING_TAB_TAG = "trendingFeed";
	private static final String FB_URL = "fb_url";
	
	private static final String ON_START_FEEDVIEW = "=====ON START FEEDVIEW";
	private static final String ON_CREATE_VIEW_FRIENDS_IN_FEED = "ON CREATE VIEW: FRIENDS IN FEED";
	private static final String ON_CREATE_VIEW_TRENDS_IN_FEED = "ON CREATE VIEW: TRENDS IN FEED";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.log(this,new String[]{"=====ON CREATE VIEW FEEDVIEW"});
		m_context = getActivity();
		View v = inflater.inflate(R.layout.feed_layout, container, false);
		m_tabHost = (TabHost) v.findViewById(R.id.feedTabhost);
		m_tabHost.setup();
		// Trending is added first, so it becomes tab index 0 and the current tab before the
		// listener exists.
		TabHost.TabSpec trendFeedTab = m_tabHost.newTabSpec(TRENDING_TAB_TAG);
		trendFeedTab.setIndicator(createTabView(m_context, TRENDING_TAB_TAG))
				.setContent(this);
		m_tabHost.addTab(trendFeedTab);

		TabHost.TabSpec frndFeedTab = m_tabHost.newTabSpec(FRIENDS_TAB_TAG);
		frndFeedTab.setIndicator(createTabView(m_context, FRIENDS_TAB_TAG))
				.setContent(this);
		m_tabHost.addTab(frndFeedTab);

		// From here on, setCurrentTabByTag calls that switch to a different tab run onTabChanged,
		// which replaces the fragment added below with a new instance.
		m_tabHost.setOnTabChangedListener(this);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// A stored tab selects the starting fragment; without one, trending is used and nothing is
		// written yet.
		if (m_context.getSharedPreferences(PREF, 0).contains(TAB)) {
			m_currTab = getActivity().getSharedPreferences(PREF, 0)
					.getString(TAB, TRENDING_TAB_TAG);
				if (m_currTab.equals(TRENDING_TAB_TAG)) {
					if (m_trndFeed == null) {
						m_trndFeed = Fragment.instantiate(m_context,TrendingFeedFragment.class.getName());
					}
					ft.add(R.id.feedcontent, m_trndFeed);
					ft.addToBackStack(null);
					ft.commit();

				} else {
					if (m_frndFeed == null) {
						m_frndFeed = Fragment.instantiate(m_context,FriendsFeedFragment.class.getName());
					}
					ft.add(R.id.feedcontent, m_frndFeed);
					ft.addToBackStack(null);
					ft.commit();
				}
		} else {
			m_currTab = TRENDING_TAB_TAG;
			if (m_trndFeed == null) {
				m_trndFeed = Fragment.instantiate(m_context,TrendingFeedFragment.class.getName());
			}
			ft.add(R.id.feedcontent, m_trndFeed);
			ft.addToBackStack(null);
			ft.commit();
		
		}
		// When "fb_url" is stored, the friends tab is selected whatever tab was saved; from
		// trending this triggers onTabChanged, which also saves "friendsFeed" as the tab.
		if (m_context.getSharedPreferences(PREF, 0).contains(FB_URL)) {
			Logger.log(this,
					new String[] { "=====" + ON_CREATE_VIEW_FRIENDS_IN_FEED,
							m_context.getSharedPreferences(PREF, 0).getString(
									FB_URL, "no url") });
			m_tabHost.setCurrentTabByTag(FRIENDS_TAB_TAG);
			m_currTab = FRIENDS_TAB_TAG;
		} else {
			Logger.log(this, new String[] { "=====" + ON_CREATE_VIEW_TRENDS_IN_FEED });
			if(m_context.getSharedPreferences(PREF, 0).contains(TAB)) {
			 m_currTab = getActivity().getSharedPreferences(PREF, 0)
					.getString(TAB, TRENDING_TAB_TAG);
			} else {
				m_currTab = TRENDING_TAB_TAG;
			}
			m_tabHost.setCurrentTabByTag(m_currTab);
		}
		// Tells onStart that the starting fragment was already added for this view.
		isCreated = true;
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.log(this, new String[] { ON_START_FEEDVIEW });
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// This runs only when onStart follows an onStop or onDestroyView without a new
		// onCreateView in between, and it repeats the same choice of starting tab.
		if (!isCreated) {
			if (m_context.getSharedPreferences(PREF, 0).contains(FB_URL)) {
				Logger.log(this, new String[] { ON_CREATE_VIEW_FRIENDS_IN_FEED });
				m_tabHost.setCurrentTabByTag(FRIENDS_TAB_TAG);
				if (m_frndFeed == null) {
					m_frndFeed = Fragment.instantiate(m_context, FriendsFeedFragment.class.getName());
				}
				ft.add(R.id.feedcontent, m_frndFeed);
				ft.addToBackStack(null);
				ft.commit();
			} else {
				Logger.log(this, new String[] { ON_CREATE_VIEW_TRENDS_IN_FEED });
				if(m_context.getSharedPreferences(PREF, 0).contains(TAB)) {
					 m_currTab = getActivity().getSharedPreferences(PREF, 0)
							.getString(TAB, TRENDING_TAB_TAG);
					} else {
						m_currTab = TRENDING_TAB_TAG;
					}
					m_tabHost.setCurrentTabByTag(m_currTab);
					if (m_currTab.equals(FRIENDS_TAB_TAG)) {
						if (m_frndFeed == null) {
							m_frndFeed = Fragment.instantiate(m_context, FriendsFeedFragment.class.getName());
						}
						ft.add(R.id.feedcontent, m_frndFeed);
						ft.addToBackStack(null);
						ft.commit();
					} else {
						if (m_trndFeed == null) {
							m_trndFeed = Fragment.instantiate(m_context, TrendingFeedFragment.class.getName());
						}
						ft.add(R.id.feedcontent, m_trndFeed);
						ft.addToBackStack(null);
						ft.commit();
					}
			}
		}
		Logger.log(this, new String[] {"=====ON TAB CHANGED 1" });
	}
	@Override
	public void onResume(){
		super.onResume();
		Logger.log(this,new String[]{"=====ON RESUME FEEDVIEW"});
	}
	@Override
	public void onStop(){
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Removes the feed fragments and this fragment in one transaction.
		if(m_trndFeed != null) ft.remove(m_trndFeed);
		if(m_frndFeed != null) ft.remove(m_frndFeed);
		ft.remove(this);
		ft.addToBackStack(null);
		// commitAllowingStateLoss is used because onStop can run after the state has been saved,
		// when a plain commit would throw.
		ft.commitAllowingStateLoss();
		isStoped = true;
		isCreated = false;
		Logger.log(this,new String[]{"=====ON STOP FEEDVIEW"});
		super.onStop();
	}
	@Override
	public void onDestroyView(){
		Logger.log(this,new String[]{"=====ON DESTROY FEEDVIEW"});
		isCreated = false;
		super.onDestroyView();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	@Override
	public void onTabChanged(String tabId) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Logger.log(this,new String[]{"=====ON TAB CHANGED"+ tabId});
		if(tabId.equals(FRIENDS_TAB_TAG)) {
			m_frndFeed = Fragment.instantiate(m_context, FriendsFeedFragment.class.getName());
			ft.replace(R.id.feedcontent, m_frndFeed);
			ft.addToBackStack(null);
			ft.commit();
			m_trndFeed = null;
			m_currTab = FRIENDS_TAB_TAG;
		} else if (tabId.equals(TRENDING_TAB_TAG)) {
			m_trndFeed = Fragment.instantiate(m_context, TrendingFeedFragment.class.getName());
			ft.replace(R.id.feedcontent, m_trndFeed);
			ft.addToBackStack(null);
			ft.commit();
			m_frndFeed = null;
			m_currTab = TRENDING_TAB_TAG;
		}
		// SharedPreferences commit writes the preference synchronously, so the next onCreateView
		// or onStart reads the new tab.
		m_context.getSharedPreferences(PREF, 0).edit().putString(TAB, m_currTab).commit();
	}
	
	/**
	 * Returns null for any tag other than the two known ones.
	 */
	private View createTabView(Context context, String tag) {
		View v = null;
		if (tag.equals(FRIENDS_TAB_TAG)) {
			v = LayoutInflater.from(context).inflate(R.layout.tab_feed_friends,
					null);

		} else if (tag.equals(TRENDING_TAB_TAG)) {
			v = LayoutInflater.from(context).inflate(
					R.layout.tab_feed_trending, null);
		}
		return v;
	}
	@Override
	public View createTabContent(String tabId) {
		// The TabHost only needs some view for each tab, because the feed itself is shown in
		// R.id.feedcontent, so a zero-size placeholder is returned.
		View v = new View(m_context);
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
	
}

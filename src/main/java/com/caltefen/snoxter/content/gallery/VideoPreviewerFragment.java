/*
 * Fragment whose entire view is a LockableViewPager, filled by the host FullscreenGallery's
 * adapter and opened at the index passed in the arguments. onAttach requires the host to implement
 * OnPageSelectedListener. Each page change is forwarded to the host through that listener. The
 * host must therefore be a FullscreenGallery that also implements the listener, and the arguments
 * must hold "frag_prev_idx" and "frag_prev_album".
 */
package com.caltefen.snoxter.content.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.snoxter.LockableViewPager;

public class VideoPreviewerFragment extends Fragment {
	
	public LockableViewPager m_imagePager;
	private int m_startIdx;
	private FullscreenGallery m_parentAct;
	private Context m_context;
	private String m_currAlbum;
	
	public interface OnPageSelectedListener {
		public void onPageSelected(int idx);
	}
	
	private OnPageSelectedListener m_pageSelectedListener;
	
	boolean isFirstLaunch = true;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_parentAct = (FullscreenGallery)getActivity();
		m_context = getActivity();
		m_imagePager = new LockableViewPager(m_context);
		
		// getArguments must not be null here; a missing "frag_prev_idx" reads as 0, the first
		// page.
		m_startIdx = this.getArguments().getInt("frag_prev_idx");
		m_currAlbum = this.getArguments().getString("frag_prev_album");
		// The adapter belongs to the host activity, so the pager shows the same items the activity
		// manages.
		FullscreenGallery.TouchableFullscreenPagerAdapter adapter = m_parentAct.getAdapter(m_context);
		m_imagePager.setAdapter(adapter);
		// The start page is set before the change listener is attached, so this initial
		// positioning is not reported as a selection.
		m_imagePager.setCurrentItem(m_startIdx);
		m_imagePager.setLayoutParams(params);
		m_imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// m_pageSelectedListener was assigned in onAttach, which runs before onCreateView,
				// so it is set by the time pages change.
				m_pageSelectedListener.onPageSelected(position);
				isFirstLaunch = false;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
			
		return m_imagePager;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails fast at attach time, and the rethrown message names the host
			// activity.
			m_pageSelectedListener = (OnPageSelectedListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnPageSelectedListener");
	    }
	}
	
	@Override
	public void onDestroyView() {
		// Detaching the activity-owned adapter before the view is destroyed keeps the dead pager
		// from staying registered with it.
		m_imagePager.setAdapter(null);
		super.onDestroyView();
	}

}

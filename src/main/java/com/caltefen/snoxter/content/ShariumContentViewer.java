/*
 * Shows a five-tab bar and swaps the content fragment for the selected tab into
 * R.id.shariumcontent. Tab bodies are empty placeholder views; the real content is a fragment
 * built per switch, a new instance for each tab except music, which reuses
 * ShariumPlayer.getInstance(). The static m_CurrentTab carries the selected tag across instances
 * of this fragment, and onTabChanged uses it to skip reselection of the tab already shown. onStop
 * saves the tag and removes the child fragments and this one, and onDetach drops their references.
 */
package com.caltefen.snoxter.content;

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
import com.caltefen.snoxter.content.fileman.FileUploadChooser;
import com.caltefen.snoxter.content.gallery.ImageGallery;
import com.caltefen.snoxter.content.gallery.VideoGallery;
import com.caltefen.snoxter.content.misc.OtherDocs;
import com.caltefen.snoxter.content.music.ShariumPlayer;
import com.caltefen.snoxter.utils.Logger;

public class ShariumContentViewer extends Fragment
	implements TabHost.OnTabChangeListener,TabHost.TabContentFactory {
	
	private TabHost m_tabHost;
	private Context m_context;
	private View m_mainFragmentView;
	private Fragment m_Music;
	private Fragment m_Images;
	private Fragment m_Video;
	private Fragment m_Others;
	private Fragment m_filemanFragment;
	/**
	 * Static, so the selection outlives this fragment and is restored when a new one is created;
	 * null falls back to the Images tab.
	 */
	public static String m_CurrentTab;
	public static final String IMAGES_TAB_TAG = "Images";
	private static final String MUSIC_TAB_TAG = "Music";
	private static final String VIDEO_TAB_TAG = "Video";
	private static final String OTHER_DOC_TAB_TAG = "Other";
	private static final String FILEUPLOADER_TAB_TAG = "FileMan";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.log(this, "=====ON CREATE VIEW CONTENT");
		if(m_CurrentTab == null)
			m_CurrentTab = IMAGES_TAB_TAG;
		
		m_context = this.getActivity();
		
		m_mainFragmentView = inflater.inflate(R.layout.sharium_fragment, container, false);
		initTabs();
		FragmentManager fragmentManager = this.getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.shariumcontent,getCurrFrag());
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
		// m_CurrentTab already equals this tag, so the change listener skips it and no second
		// replace is committed.
		m_tabHost.setCurrentTabByTag(m_CurrentTab);
		// Reads back the tag the tab host actually selected, so the stored value matches the
		// visible tab.
		m_CurrentTab = m_tabHost.getCurrentTabTag();
		return m_mainFragmentView;
	}	
	
	public void setImageGalleryTab(){
		m_tabHost.setCurrentTabByTag(IMAGES_TAB_TAG);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.log(this, "=====ON RESUME CONTENT");
		if(m_CurrentTab == null)
			m_CurrentTab = IMAGES_TAB_TAG;
		FragmentManager fragmentManager = this.getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// onResume runs after onCreateView, so each showing commits a replacement again with a
		// newly built fragment.
		ft.replace(R.id.shariumcontent,getCurrFrag());
		ft.addToBackStack(null);
		ft.commit();
		m_tabHost.setCurrentTabByTag(m_CurrentTab);
	}
	
	@Override
	public void onStop() {
		Logger.log(this, "======ON STOP CONTENT");
		// The activity intent gets the stored tag under "currTab" before it is refreshed from the
		// tab host.
		this.getActivity().getIntent().putExtra("currTab", m_CurrentTab);
		m_CurrentTab = m_tabHost.getCurrentTabTag();
		FragmentManager fragmentManager = this.getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Only fragments that are still added are removed; each one is null until its tab has been
		// shown.
		if(m_Music != null && m_Music.isAdded())
			ft.remove(m_Music);
		if(m_Images!=null && m_Images.isAdded())
			ft.remove(m_Images);
		if(m_Video!=null && m_Video.isAdded())
			ft.remove(m_Video);
		if(m_Others!=null && m_Others.isAdded())
			ft.remove(m_Others);
		if(m_filemanFragment!=null && m_filemanFragment.isAdded())
			ft.remove(m_filemanFragment);
		ft.remove(this);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
		super.onStop();
	}
	
	@Override
	public void onDetach() {
		// Clears all five references so detached fragments are not kept by this object.
		m_Music=m_Images=m_Video=m_Others=m_filemanFragment = null;
		super.onDetach();
	}

	@Override
	public View createTabContent(String tag) {
		// The zero-size view only satisfies TabHost; the visible content lives in the
		// shariumcontent container.
		View v = new View(this.getActivity());
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}

	@Override
	public void onTabChanged(String tabId) {
		// The guard stops a repeat selection of the current tab from replacing its fragment again.
		if(!tabId.equals(m_CurrentTab)){
			Logger.log(this, "======ON TAB CH CONTENT");
			FragmentManager fragmentManager = this.getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.shariumcontent,getFragByID(tabId));
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
			m_CurrentTab=tabId;
		}
	}

	/**
	 * Maps m_CurrentTab to a fragment the same way getFragByID maps a tag, and records it in the
	 * matching field for onStop. An unknown tag returns null.
	 */
	private Fragment getCurrFrag(){
		Fragment currF = null;
		 if(m_CurrentTab.equals(IMAGES_TAB_TAG)){
			 m_Images = Fragment.instantiate(m_context, ImageGallery.class.getName());
			 currF = m_Images;
		} else if(m_CurrentTab.equals(MUSIC_TAB_TAG)){
			 m_Music = ShariumPlayer.getInstance();
			 currF = m_Music;
		 } else if(m_CurrentTab.equals(VIDEO_TAB_TAG)) {
			 m_Video = Fragment.instantiate(m_context, VideoGallery.class.getName());
			 currF = m_Video;
		 } else if(m_CurrentTab.equals(OTHER_DOC_TAB_TAG)) {
			 m_Others = Fragment.instantiate(m_context, OtherDocs.class.getName());
			 currF = m_Others;
		 } else if(m_CurrentTab.equals(FILEUPLOADER_TAB_TAG)) {
			 m_filemanFragment = Fragment.instantiate(m_context, FileUploadChooser.class.getName());
			 currF = m_filemanFragment;
		 }
		 return currF;
	}
	
	private Fragment getFragByID(String tag){
		Fragment currF = null;
		if(tag.equals(IMAGES_TAB_TAG)){
			m_Images = Fragment.instantiate(m_context, ImageGallery.class.getName());
			currF = m_Images;
		} else if(tag.equals(MUSIC_TAB_TAG)){
			m_Music = ShariumPlayer.getInstance();
			currF = m_Music;
		} else if(tag.equals(VIDEO_TAB_TAG)) {
			m_Video = Fragment.instantiate(m_context, VideoGallery.class.getName());
			currF = m_Video;
		} else if(tag.equals(OTHER_DOC_TAB_TAG)) {
			m_Others = Fragment.instantiate(m_context, OtherDocs.class.getName());
			currF = m_Others;
		} else if(tag.equals(FILEUPLOADER_TAB_TAG)) {
			m_filemanFragment = Fragment.instantiate(m_context, FileUploadChooser.class.getName());
			currF = m_filemanFragment;
		}
		return currF;
	}
	
    /**
     * Needs m_mainFragmentView and m_context set first. setup() must run before addTab on a
     * TabHost found by id, and the listener is attached last so adding tabs does not reach
     * onTabChanged.
     */
    protected void initTabs(){
		m_tabHost = (TabHost)m_mainFragmentView.findViewById(R.id.ContentTabhost);
		m_tabHost.setup();
	
		TabHost.TabSpec spec1=m_tabHost.newTabSpec(IMAGES_TAB_TAG);
		spec1.setIndicator(createTabView(m_context,IMAGES_TAB_TAG)).setContent(this);
		m_tabHost.addTab(spec1);
		
		TabHost.TabSpec spec2=m_tabHost.newTabSpec(MUSIC_TAB_TAG);
		spec2.setIndicator(createTabView(m_context,MUSIC_TAB_TAG)).setContent(this);
		m_tabHost.addTab(spec2);
		
		TabHost.TabSpec spec3=m_tabHost.newTabSpec(VIDEO_TAB_TAG);
		spec3.setIndicator(createTabView(m_context,VIDEO_TAB_TAG)).setContent(this);
		m_tabHost.addTab(spec3);
		
		TabHost.TabSpec spec4=m_tabHost.newTabSpec(OTHER_DOC_TAB_TAG);
		spec4.setIndicator(createTabView(m_context,OTHER_DOC_TAB_TAG)).setContent(this);
		m_tabHost.addTab(spec4);
		
		TabHost.TabSpec spec5=m_tabHost.newTabSpec(FILEUPLOADER_TAB_TAG);
		spec5.setIndicator(createTabView(m_context,FILEUPLOADER_TAB_TAG)).setContent(this);
		m_tabHost.addTab(spec5);
		m_tabHost.setOnTabChangedListener(this);
    }

    /**
     * Each tag gets its own indicator layout; an unknown tag returns null.
     */
    private View createTabView(Context context,String tabType) {
    	View view = null;
    	if(tabType.equals(IMAGES_TAB_TAG))
    		view = LayoutInflater.from(context).inflate(R.layout.tab_content_image, null);
    	else if(tabType.equals(MUSIC_TAB_TAG)){
    		view = LayoutInflater.from(context).inflate(R.layout.tab_content_music, null);
		} else if(tabType.equals(VIDEO_TAB_TAG)){
			view = LayoutInflater.from(context).inflate(R.layout.tab_content_video, null);
		} else if(tabType.equals(OTHER_DOC_TAB_TAG)){
			view = LayoutInflater.from(context).inflate(R.layout.tab_content_misc, null);
		} else if(tabType.equals(FILEUPLOADER_TAB_TAG)){
			view = LayoutInflater.from(context).inflate(R.layout.tab_content_upload, null);
		}
        return view;
    }

	
}

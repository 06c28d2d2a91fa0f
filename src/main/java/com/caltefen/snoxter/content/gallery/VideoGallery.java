/*
 * Video gallery fragment that picks its album the same way as the picture gallery: "Latest"
 * online, or the first ".list" file name from the video lists directory offline. A tap opens
 * FullscreenGallery with the video's URL, album and index. The other lifecycle overrides only call
 * through to the superclass.
 */
package com.caltefen.snoxter.content.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.content.BaseFragment;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.io.File;

public class VideoGallery extends BaseFragment{
	  
	private static final String VIDEO_PATH_PARAM = "path";
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Logger.log(this, "===============on create video gallery");
	    m_context = getActivity();
	    m_currentManager = "Videos: ";
	    // if in online mode get "latest" folder, if is offline - get the last added album
	    if (ShariumUtils.isOnline()){
	    	m_currentAlbum = "Latest";
	    } else {
	    	File listsDir = Storage.LISTS_VIDEOS_DIR;
	    	File [] listsFiles = listsDir.listFiles();
	    	// With no list files the inherited m_currentAlbum is left unchanged.
	    	if (listsFiles == null || listsFiles.length == 0) {
	    		return;
	    	}
	    	File latestList = listsFiles[0];
	    	m_currentAlbum = latestList.getName().replace(".list", "").trim();
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		//start video player activity and send path of video
	    Intent videoParams = new Intent(getActivity(), FullscreenGallery.class);
	    	// The URL is looked up by position in the current album's list, so pos must lie within
	    	// that list or get throws IndexOutOfBoundsException.
	    	videoParams.putExtra(VIDEO_PATH_PARAM, m_contentManager.getItemURLsByAlbum(m_currentAlbum, true).get(pos));
	      	videoParams.putExtra("cntype", "video");
	    	videoParams.putExtra("album", m_currentAlbum);
	    	videoParams.putExtra("idx", pos);
	    ShariumMainActivity.instance.startActivityForResult(videoParams, SHOW_FULLMODE_VID);
	}
	
	/**
	 * Request code distinct from the image gallery's 111, so the result handler can tell which
	 * viewer returned.
	 */
	public final static int SHOW_FULLMODE_VID = 2311;
}

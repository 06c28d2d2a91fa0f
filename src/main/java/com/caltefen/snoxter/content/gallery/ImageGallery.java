/*
 * Picture gallery fragment that chooses which album to show and opens the fullscreen viewer for a
 * tapped item. When online the album is "Latest"; offline it is the name of the first file in the
 * image lists directory, without ".list". On resume it raises the caching priority of image
 * gallery thumbnails. The album, manager label and context live in fields inherited from
 * BaseFragment.
 */
package com.caltefen.snoxter.content.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.content.BaseFragment;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.service.caching.CachingPriorityControl;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.io.File;

public class ImageGallery extends BaseFragment{

		  
		private int m_pos = 0;
		/**
		 * Request code that lets the main activity's result handling tell a returning image viewer
		 * apart from the video one (2311).
		 */
		public final static int SHOW_FULLMODE_IMG = 111;
		
		@Override
	    public void onCreate(final Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        Logger.log(this, "===============on create image gallery");
	        m_context = getActivity();
	        m_currentManager = "Pictures: ";
	        if (ShariumUtils.isOnline()){
	        	m_currentAlbum = "Latest";
	        } else {
	        	File listsDir = Storage.LISTS_IMAGES_DIR;
	        	File [] allListsFiles = listsDir.listFiles();
	        	// listFiles gives null when the directory is missing or unreadable; in that case,
	        	// or when it is empty, m_currentAlbum keeps its inherited value.
	        	if (allListsFiles == null || allListsFiles.length == 0) {
	        		return;
	        	}
	        	File latestList = allListsFiles[0];
	        	// A list file named "Summer.list" yields album "Summer".
	        	m_currentAlbum = latestList.getName().replace(".list", "").trim();
	        }

	    }
	    
		@Override
	    public void onResume() {
	        super.onResume();
	        //start caching of snap thumbnails
			CachingManager.getInstance().updateCachingPriorities(CachingPriorityControl.CachingDataType.IMAGE_GALLERY_THUMB);
	    }
	    	  
	    @Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
	        Logger.log(this, "===============on attach image gallery");
	    }
	    
	    @Override
	    public void onStop() {
	        super.onStop();
	    }
	        
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            m_pos = position;
            Intent params = new Intent(getActivity(), FullscreenGallery.class);
            params.putExtra("cntype", "image");
            params.putExtra("idx", position);
            params.putExtra("album", m_currentAlbum);
            // Started from the main activity instance rather than this fragment, so the result is
            // delivered to that activity's onActivityResult with SHOW_FULLMODE_IMG.
            ShariumMainActivity.instance.startActivityForResult(params, SHOW_FULLMODE_IMG);
		}

}

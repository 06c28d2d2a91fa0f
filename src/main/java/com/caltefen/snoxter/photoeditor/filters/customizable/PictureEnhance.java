/*
 * Abstract base for adjustable filters that keeps the repaint callback subclasses call after a
 * setting changes.
 */
package com.caltefen.snoxter.photoeditor.filters.customizable;

import android.content.Context;
import android.view.View;

import com.caltefen.snoxter.photoeditor.filters.IGLPictureFilter;
import com.caltefen.snoxter.photoeditor.filters.SimplePictureFilter;
import com.caltefen.snoxter.photoeditor.renderer.IPictureUpdater;

public abstract class PictureEnhance extends SimplePictureFilter implements IGLPictureFilter, IPictureEnhance {
	/**
	 * Null until setUpdeter; the collection sets it right after constructing each filter.
	 */
	protected IPictureUpdater m_updater = null;
	
	protected View m_toolbar = null;
	
	public PictureEnhance(Context context) { 	
		super(context);
	} 
	
	public void setUpdeter(IPictureUpdater updater){
		m_updater = updater;
	}
}

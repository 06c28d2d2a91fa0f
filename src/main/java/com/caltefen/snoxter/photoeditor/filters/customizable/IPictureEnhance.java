/*
 * Extends a picture filter with a setter for a repaint callback and a view holding its adjustment
 * controls.
 */
package com.caltefen.snoxter.photoeditor.filters.customizable;

import android.view.View;

import com.caltefen.snoxter.photoeditor.filters.IPicturesFilter;
import com.caltefen.snoxter.photoeditor.renderer.IPictureUpdater;

public interface IPictureEnhance extends IPicturesFilter{
	public void setUpdeter(IPictureUpdater updater);
	
	public View getToolbar();
}

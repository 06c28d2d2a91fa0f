/*
 * The picture view forwards each of its touch events to the enhance being tried through this, with
 * offsetY set to 0.
 */
package com.caltefen.snoxter.photoeditor.filters.touchmanaged;

import android.view.MotionEvent;

import com.caltefen.snoxter.photoeditor.filters.customizable.IPictureEnhance;

/**
 * An enhance set by touches on the picture; offsetY is the picture view's offset on screen.
 */
public interface ITouchManagedEnhance extends IPictureEnhance {
	public void setMouseParams(MotionEvent event, int offsetY);
}

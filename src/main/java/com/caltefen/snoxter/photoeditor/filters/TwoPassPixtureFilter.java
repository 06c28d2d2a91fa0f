/*
 * Supplies default answers for two-pass filters: tool ID 0, no button image, no rendering to
 * texture, never selected, and an initialize that does nothing.
 */
package com.caltefen.snoxter.photoeditor.filters;

import android.graphics.drawable.Drawable;

public abstract class TwoPassPixtureFilter implements IGLTwoPassPictureFilter, IPicturesFilter {

	@Override
	public int getToolID() {
		return 0;
	}

	@Override
	public void initialize() {
	}

	@Override
	public Drawable getButtonImage() {
		return null;
	}

	@Override
	public boolean isRenderingToTexRequred() {
		return false;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

}

/*
 * MainToolbarFragment calls showGallery and hideGallery around its view's lifetime; processImage
 * returns nothing and hands the bitmap to the listener instead.
 */
package com.caltefen.snoxter.photoeditor;

import android.graphics.Bitmap;

/**
 * The preset looks: the strip of their thumbnails, a thumbnail built for one rule (a JSON array of
 * steps, "[]" for the picture as it is) and a rule applied to the picture.
 */
public interface IImageProcessor {

	public interface OnFinishBuildingImageListener {
		/** Called on the UI thread */
		public void onFinishBuilding(Bitmap resImg);
	}

	public void showGallery();

	public void hideGallery();

	public void processImage(String rule, OnFinishBuildingImageListener listener);

	public void applyRule(String rule);
}

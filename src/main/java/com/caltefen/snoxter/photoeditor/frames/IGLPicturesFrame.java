/*
 * Rendering view of a frame: its picture, its mask and whether it scales.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.graphics.Bitmap;

public interface IGLPicturesFrame {
	public Bitmap getMask();

	public Bitmap getBitmap();
	public boolean isScalable();
}

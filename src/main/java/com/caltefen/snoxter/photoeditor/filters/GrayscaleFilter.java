/*
 * Passes VividFilter a name, tool ID, button drawable and a 4x4 matrix of three identical
 * luminance rows; the weights sum to 1.0, so white stays white.
 */
package com.caltefen.snoxter.photoeditor.filters;

import android.content.Context;

import com.caltefen.snoxter.R;

/**
 * Gray: each channel becomes the luminance (the weights HueSaturationEnhance uses).
 */
public class GrayscaleFilter extends VividFilter {

	public GrayscaleFilter(Context context) {
		super(context, "grayscale", 10001, R.drawable.photoeditor_grayscale_filter_btn, new float[] {
				0.2125f, 0.7154f, 0.0721f, 0f,
				0.2125f, 0.7154f, 0.0721f, 0f,
				0.2125f, 0.7154f, 0.0721f, 0f,
				0f, 0f, 0f, 1f });
	}
}

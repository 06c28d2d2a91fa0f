/*
 * Passes VividFilter a matrix whose red row carries the largest weights and blue the smallest,
 * tinting the gray toward brown.
 */
package com.caltefen.snoxter.photoeditor.filters;

import android.content.Context;

import com.caltefen.snoxter.R;

/**
 * Sepia tone: a brown-tinted gray.
 */
public class SepiaFilter extends VividFilter {

	public SepiaFilter(Context context) {
		super(context, "sepia", 10002, R.drawable.photoeditor_sepia_filter_btn, new float[] {
				0.393f, 0.769f, 0.189f, 0f,
				0.349f, 0.686f, 0.168f, 0f,
				0.272f, 0.534f, 0.131f, 0f,
				0f, 0f, 0f, 1f });
	}
}

/*
 * Only the colour matrix passed to VividFilter sets this filter apart; its blue row has the
 * largest sum, 1.451.
 */
package com.caltefen.snoxter.photoeditor.filters;

import android.content.Context;

import com.caltefen.snoxter.R;

/**
 * Instant-photo colours: brighter, blue raised most.
 */
public class PolaroidFilter extends VividFilter {

	public PolaroidFilter(Context context) {
		super(context, "polaroid", 10003, R.drawable.photoeditor_polaroid_filter_btn, new float[] {
				1.438f, -0.062f, -0.062f, 0f,
				-0.122f, 1.378f, -0.122f, 0f,
				-0.016f, -0.016f, 1.483f, 0f,
				0f, 0f, 0f, 1f });
	}
}

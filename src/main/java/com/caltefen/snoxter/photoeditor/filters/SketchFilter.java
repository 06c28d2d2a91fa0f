/*
 * Inverts the shared edge() strength from SobelEdgeDetectionFilter: 0 gives white, 0.25 gives gray
 * 0.75, and alpha is always 1.
 */
package com.caltefen.snoxter.photoeditor.filters;

import android.content.Context;

import com.caltefen.snoxter.R;

/**
 * Pencil sketch: dark lines where the luminance changes, white elsewhere.
 */
public class SketchFilter extends SobelEdgeDetectionFilter {

	public SketchFilter(Context context) {
		super(context, "sketch", 10006, R.drawable.photoeditor_sketch_filter_btn, edgeShaderHead +
				"void main(){" +
					"gl_FragColor = vec4(vec3(1.0 - edge()), 1.0);" +
				"}");
	}
}

/*
 * Posterizes as PosterizeFilter does, then multiplies by 1 - step(0.2, edge()): an edge of 0.19
 * keeps the colour, 0.2 or more turns it black, and alpha is kept.
 */
package com.caltefen.snoxter.photoeditor.filters;

import android.content.Context;

import com.caltefen.snoxter.R;

/**
 * Cartoon: the colours posterized to 11 levels, black where the luminance edge passes 0.2.
 */
public class ToonFilter extends SobelEdgeDetectionFilter {

	public ToonFilter(Context context) {
		super(context, "toon", 10007, R.drawable.photoeditor_toon_filter_btn, edgeShaderHead +
				"void main(){" +
					"vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
					"gl_FragColor = vec4(floor(c.rgb * 10.0 + 0.5) / 10.0 * (1.0 - step(0.2, edge())), c.a);" +
				"}");
	}
}

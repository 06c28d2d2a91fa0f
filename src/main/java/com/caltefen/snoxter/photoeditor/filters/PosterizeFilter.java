/*
 * Reuses the SobelEdgeDetectionFilter setup with a fragment shader that rounds each channel: 0.34
 * becomes floor(3.9) / 10 = 0.3, and 0.35 becomes floor(4.0) / 10 = 0.4.
 */
package com.caltefen.snoxter.photoeditor.filters;

import android.content.Context;

import com.caltefen.snoxter.R;

/**
 * Posterize: each channel rounded to one of 11 levels (0, 0.1, ... 1); it reads only the texel itself.
 */
public class PosterizeFilter extends SobelEdgeDetectionFilter {

	public PosterizeFilter(Context context) {
		super(context, "posterize", 10004, R.drawable.photoeditor_posterize_filter_btn, matrixShaderHead +
				"void main(){" +
					"vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
					"gl_FragColor = vec4(floor(c.rgb * 10.0 + 0.5) / 10.0, c.a);" +
				"}");
	}
}

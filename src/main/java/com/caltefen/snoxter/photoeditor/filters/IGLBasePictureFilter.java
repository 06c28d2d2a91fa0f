/*
 * Common base of the one-pass and two-pass filter interfaces; every pass gets its textures,
 * geometry and sizes through one FilterParams object rather than separate arguments.
 */
package com.caltefen.snoxter.photoeditor.filters;

import java.nio.Buffer;

/**
 * A filter drawn with OpenGL ES 2.0. initialize() builds its programs on the GL thread.
 */
public interface IGLBasePictureFilter {

	/**
	 * One pass: draws texArray[srcTexture] into texArray[destTexture] (both also name the texture
	 * unit). canvasCoords hold 4 vertices of 3 floats and texCoords 4 of 2 floats, drawn as a
	 * triangle strip with position * mvpMatrix. glWidth/glHeight are the picture's extent in texture
	 * coordinates (1.0 for a whole texture), texWidth/texHeight its size in pixels, so
	 * glWidth / texWidth is one texel. The viewport fields give where the picture is shown on screen.
	 * A filter may put a new texture into texArray[destTexture]; the caller reads it back from there.
	 */
	public static class FilterParams {
		/**
		 * Indexed by srcTexture and destTexture; those indices also pick the texture unit, so with
		 * srcTexture 1 the source is bound to GL_TEXTURE0 + 1.
		 */
		public int[] texArray;
		public int srcTexture;
		public int destTexture;
		public Buffer canvasCoords;
		public Buffer texCoords;
		public float glWidth;
		public float glHeight;
		public int texWidth;
		public int texHeight;
		public float[] mvpMatrix;
		public int viewPortX0;
		public int viewPortY0;
		public int viewPortWidth;
		public int viewPortHeight;
		public boolean useFullColor;
	}

	public void initialize();
}

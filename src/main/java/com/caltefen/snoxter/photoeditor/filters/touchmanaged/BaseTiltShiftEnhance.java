/*
 * Supplies the blur half of a tilt-shift effect: initialize links a blur program, and
 * makeBluredImage draws a blurred copy of one texture into whatever framebuffer the caller has
 * bound. Mixing the blur with the sharp picture is left to subclasses, which also implement
 * applyFilter.
 */
package com.caltefen.snoxter.photoeditor.filters.touchmanaged;

import android.content.Context;
import android.opengl.GLES20;

import com.caltefen.snoxter.photoeditor.filters.IGLPictureFilter;
import com.caltefen.snoxter.photoeditor.filters.customizable.PictureEnhance;

import java.nio.Buffer;

/**
 * Base of the tilt-shift enhances: builds the blur program and draws a blurred copy of a texture,
 * which the subclasses blend with the sharp picture outside their focus area.
 */
public abstract class BaseTiltShiftEnhance extends PictureEnhance implements IGLPictureFilter {

	/**
	 * Passes the texture coordinate through with no offsets; all the sampling happens in the
	 * fragment shader.
	 */
	private static final String blurVertexShader =
			"attribute vec4 position;" +
			"attribute vec4 inputTextureCoordinate;" +
			"uniform mat4 uMVPMatrix;" +
			"varying vec2 textureCoordinate;" +
			"void main(){" +
				"gl_Position = position * uMVPMatrix;" +
				"textureCoordinate = inputTextureCoordinate.xy;" +
			"}";

	/**
	 * Box blur over 7x7 samples spread two texels apart.
	 */
	private static final String blurFragmentShader =
			"precision mediump float;" +
			"varying vec2 textureCoordinate;" +
			"uniform sampler2D inputImageTexture;" +
			"uniform vec2 texelStep;" +
			"void main(){" +
				"vec4 sum = vec4(0.0);" +
				"for (int i = -3; i <= 3; i++) {" +
					"for (int j = -3; j <= 3; j++) {" +
						"sum += texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * texelStep);" +
					"}" +
				"}" +
				"gl_FragColor = sum / 49.0;" +
			"}";

	/**
	 * Linked in initialize and used only by makeBluredImage. Its loop runs i and j from -3 to 3
	 * for 49 samples and divides by 49, so a flat area keeps its colour.
	 */
	private int m_blurProgram;

	public BaseTiltShiftEnhance(Context context) {
		super(context);
	}

	@Override
	public void initialize() {
		// The shader handles stay local; only the linked program is kept.
		int vs = loadShader(GLES20.GL_VERTEX_SHADER, blurVertexShader);
		int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, blurFragmentShader);
		m_blurProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(m_blurProgram, vs);
		GLES20.glAttachShader(m_blurProgram, fs);
		GLES20.glLinkProgram(m_blurProgram);

		m_isInit = true;
	}

	/**
	 * Draws a blurred copy of texArray[srcTexture] into the framebuffer that is bound now;
	 * widthFactor/heightFactor are one texel in texture coordinates.
	 */
	protected void makeBluredImage(float[] mvpMatrix, int[] texArray, int srcTexture, Buffer canvasCoords,
			Buffer texCoords, float widthFactor, float heightFactor) {
		// No framebuffer is bound here, so the caller must bind the target first, for example with
		// createFrameBufer.
		GLES20.glUseProgram(m_blurProgram);

		int positionHandle = GLES20.glGetAttribLocation(m_blurProgram, "position");
		GLES20.glEnableVertexAttribArray(positionHandle);
		// The 12-byte stride means three floats per vertex.
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, canvasCoords);
		int textureCoordinateHandle = GLES20.glGetAttribLocation(m_blurProgram, "inputTextureCoordinate");
		GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
		GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + srcTexture);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texArray[srcTexture]);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(m_blurProgram, "inputImageTexture"), srcTexture);
		// The step is doubled here: with a texel of 1/512, the samples sit 2/512 apart and reach 6
		// texels each way, a 13-texel span.
		GLES20.glUniform2f(GLES20.glGetUniformLocation(m_blurProgram, "texelStep"), 2 * widthFactor, 2 * heightFactor);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_blurProgram, "uMVPMatrix"), 1, false, mvpMatrix, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(positionHandle);
		// Unbinding leaves no program current for the pass that follows.
		GLES20.glUseProgram(0);
	}
}

/*
 * Implements a one-pass GL sharpen whose strength comes from a seek bar in the view that
 * getToolbar inflates. initialize must run on the GL thread before applyFilter, which renders the
 * source texture into the destination through a temporary framebuffer. Slider moves and the step
 * buttons both end in onProgressChanged, which stores the strength and asks for a repaint.
 * getFilterOptions and setFilterOptions carry the same value as a GUI integer, so it can be saved
 * and restored.
 */
package com.caltefen.snoxter.photoeditor.filters.customizable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.snoxter.photoeditor.filters.IGLPictureFilter;

/**
 * Sharpens from one seek bar and its step buttons: each texel is pushed away from the mean of its
 * four neighbours by the sharpness, which is also exported as the option "value" (0 = neutral).
 */
public class SharpenEnhance extends PictureEnhance implements IGLPictureFilter, SeekBar.OnSeekBarChangeListener {

	/**
	 * The per-vertex multipliers give c * (1 + 4s) - s * sum, which is c + 4s * (c - mean of the
	 * four neighbours). With s = 2, a centre of 0.5 and a neighbour mean of 0.4, the result is 0.5
	 * + 8 * 0.1 = 1.3.
	 */
	private static final String sharpenVertexShader =
			"attribute vec4 position;" +
			"attribute vec4 inputTextureCoordinate;" +
			"uniform mat4 uMVPMatrix;" +
			"uniform highp float imageWidthFactor;" +
			"uniform highp float imageHeightFactor;" +
			"uniform float sharpness;" +
			"varying vec2 textureCoordinate;" +
			"varying vec2 leftTextureCoordinate;" +
			"varying vec2 rightTextureCoordinate;" +
			"varying vec2 topTextureCoordinate;" +
			"varying vec2 bottomTextureCoordinate;" +
			"varying float centerMultiplier;" +
			"varying float edgeMultiplier;" +
			"void main(){" +
				"gl_Position = position * uMVPMatrix;" +
				"vec2 widthStep = vec2(imageWidthFactor, 0.0);" +
				"vec2 heightStep = vec2(0.0, imageHeightFactor);" +
				"textureCoordinate = inputTextureCoordinate.xy;" +
				"leftTextureCoordinate = textureCoordinate - widthStep;" +
				"rightTextureCoordinate = textureCoordinate + widthStep;" +
				"topTextureCoordinate = textureCoordinate - heightStep;" +
				"bottomTextureCoordinate = textureCoordinate + heightStep;" +
				"centerMultiplier = 1.0 + 4.0 * sharpness;" +
				"edgeMultiplier = sharpness;" +
			"}";

	/**
	 * Only the four edge-adjacent neighbours are read, not the diagonals, and alpha passes through
	 * unchanged.
	 */
	private static final String sharpenFragmentShader =
			"precision highp float;" +
			"varying vec2 textureCoordinate;" +
			"varying vec2 leftTextureCoordinate;" +
			"varying vec2 rightTextureCoordinate;" +
			"varying vec2 topTextureCoordinate;" +
			"varying vec2 bottomTextureCoordinate;" +
			"varying float centerMultiplier;" +
			"varying float edgeMultiplier;" +
			"uniform sampler2D inputImageTexture;" +
			"void main(){" +
				"vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);" +
				"vec3 edges = texture2D(inputImageTexture, leftTextureCoordinate).rgb +" +
					"texture2D(inputImageTexture, rightTextureCoordinate).rgb +" +
					"texture2D(inputImageTexture, topTextureCoordinate).rgb +" +
					"texture2D(inputImageTexture, bottomTextureCoordinate).rgb;" +
				"gl_FragColor = vec4(textureColor.rgb * centerMultiplier - edges * edgeMultiplier, textureColor.w);" +
			"}";

	private static final int FILTER_ID = 11002;
	private static final String FILTER_NAME = "sharp";
	private static final String VALUE_OPT_PARAM = "value";
	private static final String SHARPNESS_PARAM = "sharpness";
	/**
	 * GUI 0..MAX_SCALE_VAL maps to sharpness 0..4; GUI 0 leaves the picture as it is.
	 */
	private static final int MAX_SCALE_VAL = 100;
	/**
	 * A sharpness of 0 makes the multipliers 1 and 0, so the output equals the input.
	 */
	private static final float BASE_SHARPNESS_VALUE = 0.0f;

	private SeekBar m_sharpnessScale;
	/**
	 * This is the one value applyFilter sends as the sharpness uniform; the seek bar and
	 * setFilterOptions both write it.
	 */
	private float m_curSharpness = BASE_SHARPNESS_VALUE;

	public SharpenEnhance(Context context) {
		super(context);
	}

	private float GUI2GL(int guiValue) {
		// A linear map: GUI 25 gives 25 * 4 / 100 = 1.0.
		return guiValue * 4.0f / MAX_SCALE_VAL;
	}

	private Integer GL2GUI() {
		// The inverse of GUI2GL with rounding, so sharpness 1.0 gives 25, and values off the GUI
		// grid snap to the nearest step.
		return Math.round(m_curSharpness * MAX_SCALE_VAL / 4.0f);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void initialize() {
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, sharpenVertexShader);
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, sharpenFragmentShader);
		// Both shaders are attached before linking, and their handles stay in the base fields.
		m_glProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(m_glProgram, m_vertexShader);
		GLES20.glAttachShader(m_glProgram, m_fragmentShader);
		GLES20.glLinkProgram(m_glProgram);

		m_isInit = true;
	}

	@Override
	public View getToolbar() {
		LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the caller decides where the view goes; each call makes a
		// new view and replaces m_sharpnessScale.
		View v = inflater.inflate(R.layout.photoeditor_sharpen_enhance_view, null, false);

		m_sharpnessScale = (SeekBar) v.findViewById(R.id.phedt_sharpness_seek);
		m_sharpnessScale.setOnSeekBarChangeListener(this);

		ImageView lessBtn = (ImageView) v.findViewById(R.id.phedt_lesssharpness_btn);
		lessBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap moves one unit, which is 0.04 sharpness. The bound checks stop at 0 and
				// at the bar's maximum, and setProgress then fires onProgressChanged.
				int progress = m_sharpnessScale.getProgress();
				if (progress > 0) {
					m_sharpnessScale.setProgress(--progress);
				}
			}
		});

		ImageView moreBtn = (ImageView) v.findViewById(R.id.phedt_moreharpness_btn);
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = m_sharpnessScale.getProgress();
				if (progress < m_sharpnessScale.getMax()) {
					m_sharpnessScale.setProgress(++progress);
				}
			}
		});

		return v;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_sharpen_enhance);
	}

	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		// The destination texture becomes the render target before the program is used, so the
		// draw below writes there.
		int[] fb = createFrameBufer(params.texArray[params.destTexture]);
		GLES20.glUseProgram(m_glProgram);

		int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
		GLES20.glEnableVertexAttribArray(positionHandle);
		// The stride is 3 * 4 bytes, three floats per vertex, matching canvasCoords in
		// FilterParams.
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, params.canvasCoords);

		int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
		int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");

		// srcTexture serves as both the texture unit and the sampler value, so these lines must
		// stay in step.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
		GLES20.glUniform1i(mTextureHandle, params.srcTexture);

		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

		// This is one texel in texture coordinates: a glWidth of 1.0 over a 1024-pixel texture
		// gives a step of 1/1024.
		GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, "imageWidthFactor"), params.glWidth / params.texWidth);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, "imageHeightFactor"), params.glHeight / params.texHeight);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, SHARPNESS_PARAM), m_curSharpness);

		int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(positionHandle);
		// The framebuffer made for this pass is deleted here, after the draw, so each call creates
		// and removes its own.
		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glUseProgram(0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Pair<String, Object>[] getFilterOptions() {
		// Exports the GUI integer, not the GL float; sharpness 2.0 is exported as 50.
		return new Pair[] { new Pair<String, Object>(VALUE_OPT_PARAM, GL2GUI()) };
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
		// null resets to neutral; otherwise one Integer entry, the GUI value
		m_curSharpness = (option == null) ? BASE_SHARPNESS_VALUE : GUI2GL((Integer) option[0].second);
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Also reached from setProgress in the step buttons, so every change in value repaints.
		m_curSharpness = GUI2GL(progress);
		m_updater.repaint();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}

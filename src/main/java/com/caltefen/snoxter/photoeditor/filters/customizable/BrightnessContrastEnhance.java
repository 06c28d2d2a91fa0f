/*
 * Adjusts the picture's brightness and contrast on the GPU, and offers two seek bars, each with a
 * step-down and a step-up button, to set them. Moving a bar writes m_curContrast or
 * m_curBrightness in onProgressChanged and asks m_updater to repaint. applyFilter then passes both
 * values as uniforms and draws the source texture into the destination texture. getFilterOptions
 * and setFilterOptions carry the same two values as integers centred on 0. initialize must build
 * m_glProgram before applyFilter uses it.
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

public class BrightnessContrastEnhance extends PictureEnhance implements IGLPictureFilter, SeekBar.OnSeekBarChangeListener {

	// standalone shader applying contrast and brightness to input texels
	private static final String contrastShaderCode = "" + 
					"varying highp vec2 textureCoordinate;" + 
					"uniform sampler2D inputImageTexture;" + 
					"uniform lowp float contrast;" + 
					"uniform lowp float brightness;" + 
					"void main()" + 
					"{" + 
					"lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);" + 
					"gl_FragColor = vec4((((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)) + vec3(brightness)), textureColor.w);" + 
					"}";

	/**
	 * Neutral settings: contrast 1 keeps each channel's distance from mid-gray, and brightness 0
	 * adds nothing, so a channel of 0.7 stays 0.7.
	 */
	private static final float BASE_CONTRAST_VALUE = 1.0f;
	private static final float BASE_BRIGHTNESS_VALUE = 0.0f;
	private static final int FILTER_ID = 11001;
	private static final String FILTER_NAME = "brightness_contrast";
	private static final String CONTRAST_PARAM = "contrast";
	private static final String CONTRAST_OPT_PARAM = "value_contrast";
	private static final String BRIGHTNESS_PARAM = "brightness";
	private static final String BRIGHTNESS_OPT_PARAM = "value_brightness";
	/**
	 * The progress span that the conversions assume: progress 0..200 maps contrast to 0..2 and
	 * brightness to -1..1, with 100 as the neutral middle of both.
	 */
	private static final int MAX_SCALE_VAL_C = 200;
	private static final int MAX_SCALE_VAL_B = 200;
	
	/**
	 * Set only by getToolbar; onProgressChanged treats any bar that is not m_contrastScale as the
	 * brightness bar.
	 */
	private SeekBar m_contrastScale;
	private SeekBar m_brightnessScale;
	private float m_curContrast = BASE_CONTRAST_VALUE;
	private float m_curBrightness = BASE_BRIGHTNESS_VALUE;

	
	public BrightnessContrastEnhance(Context context) {
		super(context);
	}
	
	// interpolates values to correspond GUI and GL values
	private float GUI2GL_C(int guiValue) {
		// Progress 150 gives 150 * 2 / 200 = 1.5 contrast; progress 0 gives 0, which flattens
		// every channel to 0.5 before brightness is added.
		return (guiValue * 2.0f / MAX_SCALE_VAL_C); 
	}
	
	private Integer GL2GUI_C() {
		// Inverse of GUI2GL_C; the int cast truncates, so 1.5 gives 150 and 0.999 gives 99.
		return (int)(m_curContrast * MAX_SCALE_VAL_C / 2);
	}

	private float GUI2GL_B(int guiValue) {
		// Progress 150 gives 1.5 - 1 = 0.5 brightness, 100 gives 0, and 0 gives -1.
		return (guiValue * 2.0f / MAX_SCALE_VAL_B) - 1.0f; 
	}

	private Integer GL2GUI_B() {
		return (int)((m_curBrightness + 1.0f) * MAX_SCALE_VAL_B / 2);
	}
	
	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void initialize() {
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
				"attribute vec4 position;" +
				"attribute vec4 inputTextureCoordinate;" +
				"uniform mat4 uMVPMatrix;" +
				"varying vec2 textureCoordinate;" +
				"void main(){" +
				"gl_Position = position* uMVPMatrix;" +
				"textureCoordinate = inputTextureCoordinate.xy;" +
				"}");
		// The fragment shader reads the textureCoordinate varying that the vertex shader above
		// writes, so renaming it on one side makes linking fail.
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, contrastShaderCode);
		m_glProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(m_glProgram, m_vertexShader);
		GLES20.glAttachShader(m_glProgram, m_fragmentShader);
		GLES20.glLinkProgram(m_glProgram);
		
		m_isInit = true;
	}

	@Override
	public View getToolbar() {
		LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.photoeditor_contrast_filter_view, null, false);
		
		m_contrastScale = ((SeekBar)v.findViewById(R.id.phedt_contrast_seek));
		m_contrastScale.setOnSeekBarChangeListener(this);
		
		m_brightnessScale = ((SeekBar)v.findViewById(R.id.phedt_brightness_seek));
		m_brightnessScale.setOnSeekBarChangeListener(this);

		ImageView lesscontrastBtn = (ImageView)v.findViewById(R.id.phedt_lesscontrast_btn);
		lesscontrastBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button moves its bar one step within 0..getMax(); setProgress then reaches
				// onProgressChanged just as a drag does, so the picture is repainted.
				int progress = m_contrastScale.getProgress();
				if(progress > 0) {
					m_contrastScale.setProgress(--progress);
				}
			}
		});
		
		ImageView morecontrastBtn = (ImageView)v.findViewById(R.id.phedt_morecontrast_btn);
		morecontrastBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = m_contrastScale.getProgress();
				if(progress < m_contrastScale.getMax()) {
					m_contrastScale.setProgress(++progress);
				}
			}
		});
		
		ImageView lessBrightnessBtn = (ImageView)v.findViewById(R.id.phedt_lessbrightness_btn);
		lessBrightnessBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = m_brightnessScale.getProgress();
				if(progress > 0) {
					m_brightnessScale.setProgress(--progress);
				}
			}
		});
		
		ImageView moreBrightnessBtn = (ImageView)v.findViewById(R.id.phedt_morebrightness_btn);
		moreBrightnessBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = m_brightnessScale.getProgress();
				if(progress < m_brightnessScale.getMax()) {
					m_brightnessScale.setProgress(++progress);
				}
			}
		});

		return v;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_brightnesscontras_enhance);
	}

	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		// draw algorithm
		int []fb = createFrameBufer(params.texArray[params.destTexture]);
		GLES20.glUseProgram(m_glProgram);
		
		// set attributes
		int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
		GLES20.glEnableVertexAttribArray(positionHandle);
		// Three floats per vertex, 12 bytes apart; the vec4 attribute gets w = 1 by default.
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, params.canvasCoords);

		int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
		int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");

		// Set the sampler texture unit to our fbo's color texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
		// The source texture is bound to the unit whose index equals params.srcTexture, and the
		// sampler uniform is pointed at that same unit.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
		GLES20.glUniform1i(mTextureHandle, params.srcTexture);

		// Pass in the texture coordinate information
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		// Two tightly packed floats per vertex; the shader uses only the .xy of
		// inputTextureCoordinate.
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);
		
		int contrastHandle = GLES20.glGetUniformLocation(m_glProgram, CONTRAST_PARAM);
		// For a channel of 0.6 with contrast 1.5 and brightness 0.1, the shader gives (0.6 - 0.5)
		// * 1.5 + 0.5 + 0.1 = 0.75; alpha passes through unchanged.
		GLES20.glUniform1f(contrastHandle, m_curContrast);

		int brightnessHandle = GLES20.glGetUniformLocation(m_glProgram, BRIGHTNESS_PARAM);
		GLES20.glUniform1f(brightnessHandle, m_curBrightness);
	
		int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glUseProgram(0);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public Pair<String, Object>[] getFilterOptions() {
		Pair<String, Object> [] resParams = new Pair[2];
		// Each option is progress minus 100, so neutral settings read as 0: brightness 0.5 gives
		// 150 - 100 = 50, and contrast 1.0 gives 0.
		resParams[0] = new Pair<String, Object>(BRIGHTNESS_OPT_PARAM, GL2GUI_B() - 100);
		resParams[1] = new Pair<String, Object>(CONTRAST_OPT_PARAM, GL2GUI_C() - 100);
		return resParams;
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
		// Null resets both values to neutral. Otherwise the array needs two entries, with the
		// brightness pair first when its key matches and taken as second in every other case.
		if(option == null) {
			m_curContrast = BASE_CONTRAST_VALUE;
			m_curBrightness = BASE_BRIGHTNESS_VALUE;
		} else if(option[0].first.equals(BRIGHTNESS_OPT_PARAM)) {
			// Adding 100 undoes the offset from getFilterOptions, so an option of -50 gives
			// brightness GUI2GL_B(50) = -0.5.
			m_curBrightness = GUI2GL_B((Integer)option[0].second + 100);
			m_curContrast = GUI2GL_C((Integer)option[1].second + 100);
		} else {
			m_curBrightness = GUI2GL_B((Integer)option[1].second + 100);
			m_curContrast = GUI2GL_C((Integer)option[0].second + 100);
		}
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// getToolbar registers this one listener on both bars, so the bar passed in decides which
		// value changes.
		if(seekBar == m_contrastScale) {
			m_curContrast = GUI2GL_C(progress);
		} else {
			m_curBrightness = GUI2GL_B(progress);
		}
		// The repaint also runs for changes made in code, since fromUser is not checked.
		m_updater.repaint();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}

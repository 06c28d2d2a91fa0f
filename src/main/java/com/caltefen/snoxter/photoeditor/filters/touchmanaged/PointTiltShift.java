/*
 * Draws a round focus effect in two passes. First the picture is blurred into a temporary texture;
 * then a merge shader keeps pixels near the centre sharp and fades toward the blurred copy.
 * setMouseParams turns screen-pixel touches into centre and radius changes in 0..1 picture units,
 * using the viewport stored by the most recent applyFilter. Touches arrive on the UI thread and
 * drawing runs on the GL thread, which is why the three settings are volatile.
 */
package com.caltefen.snoxter.photoeditor.filters.touchmanaged;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.filters.IGLBasePictureFilter;

/**
 * Touch-driven round tilt-shift: a sharp disc around (m_x, m_y) of radius m_radius (texture units),
 * the blurred copy blended in beyond it. One finger moves the disc, two fingers resize it; while a
 * finger is down the blurred part is shown white.
 */
public class PointTiltShift extends BaseTiltShiftEnhance implements ITouchManagedEnhance {
	private final static int FILTER_ID = 11005;
	protected final static String FILTER_NAME = "tiltpoint";
	private static final String SERV_PARAM_X = "x";
	private static final String SERV_PARAM_Y = "y";
	private static final String SERV_PARAM_RADIUS = "radius";
	/**
	 * Smallest radius a pinch can leave, so the disc cannot shrink to nothing or go negative.
	 */
	private static final float MIN_RADIUS = 0.03f;
	/**
	 * The two mode values sit on either side of the shader's 1.0 test: below it the blurred side
	 * is painted plain white, and above it the blurred texture is sampled.
	 */
	private static final float MODE_SELECTION = 0.5f;
	private static final float MODE_MERGING = 1.5f;

	private static final String pointVertexShader =
			"attribute vec4 position;" +
			"attribute vec4 inputTextureCoordinate;" +
			"uniform mat4 uMVPMatrix;" +
			"varying highp vec2 textureCoordinate;" +
			"void main(){" +
				"gl_Position = position * uMVPMatrix;" +
				"textureCoordinate = inputTextureCoordinate.xy;" +
			"}";

	/**
	 * The blend weight is smoothstep from radius to twice radius. With radius 0.2, a pixel at
	 * distance 0.1 stays sharp, one at 0.3 gets half the blurred colour, and one at 0.4 or more is
	 * fully blurred. The x difference is multiplied by aspect, so distance is measured as on a
	 * square and the disc stays round.
	 */
	private static final String pointFragmentShader =
			"varying highp vec2 textureCoordinate;" +
			"uniform sampler2D inputImageTexture;" +
			"uniform sampler2D inputImageTexture2;" +
			"uniform highp vec2 center;" +
			"uniform highp float radius;" +
			"uniform highp float aspect;" +
			"uniform lowp float mode;" +
			"void main(){" +
				"lowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);" +
				"lowp vec4 blurredImageColor = mode < 1.0 ? vec4(1.0) : texture2D(inputImageTexture2, textureCoordinate);" +
				"highp float dist = length((textureCoordinate - center) * vec2(aspect, 1.0));" +
				"lowp float blurIntensity = smoothstep(radius, 2.0 * radius, dist);" +
				"gl_FragColor = mix(sharpImageColor, blurredImageColor, blurIntensity);" +
			"}";

	/**
	 * Screen viewport of the picture in pixels, with y from the top, copied from FilterParams in
	 * applyFilter and used to turn touch positions into 0..1 picture units.
	 */
	private int imgX0, imgY0, imgW, imgH;
	private volatile float m_x = 0.5f;
	private volatile float m_y = 0.5f;
	private volatile float m_radius = 0.2f;
	/**
	 * Last touch in picture units; each move adds the difference from it to the centre, so the
	 * disc follows the finger instead of jumping to it.
	 */
	private float m_prevX;
	private float m_prevY;
	private float m_baseDistance;
	/**
	 * True from the first finger down to the last finger up; applyFilter then skips the blur pass.
	 */
	private boolean m_selectionMode = false;

	public PointTiltShift(Context context) {
		super(context);
	}

	@Override
	public void initialize() {
		super.initialize();
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, pointVertexShader);
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, pointFragmentShader);
		m_glProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(m_glProgram, m_vertexShader);
		GLES20.glAttachShader(m_glProgram, m_fragmentShader);
		GLES20.glLinkProgram(m_glProgram);
	}

	@Override
	public View getToolbar() {
		return null;
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_pointtilt_enhance);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Pair<String, Object>[] getFilterOptions() {
		return new Pair[] { new Pair<String, Object>(SERV_PARAM_X, m_x),
				new Pair<String, Object>(SERV_PARAM_Y, m_y),
				new Pair<String, Object>(SERV_PARAM_RADIUS, m_radius) };
	}

	/**
	 * Null resets to the defaults: the picture's centre and radius 0.2. Otherwise only the three
	 * known keys are read, each value must be a Float, and a setting missing from the array keeps
	 * its current value.
	 */
	@Override
	public void setFilterOptions(Pair<String, Object>[] options) {
		if (options == null) {
			m_x = 0.5f;
			m_y = 0.5f;
			m_radius = 0.2f;
			return;
		}
		for (Pair<String, Object> o : options) {
			if (o.first.equals(SERV_PARAM_X))
				m_x = (Float) o.second;
			if (o.first.equals(SERV_PARAM_Y))
				m_y = (Float) o.second;
			if (o.first.equals(SERV_PARAM_RADIUS))
				m_radius = (Float) o.second;
		}
	}

	/**
	 * Spread of the first two fingers, with each axis divided by the viewport's size so the result
	 * is in picture units; needs two pointers.
	 */
	private float distance(MotionEvent e) {
		return (float) Math.hypot((e.getX(0) - e.getX(1)) / imgW, (e.getY(0) - e.getY(1)) / imgH);
	}

	/**
	 * Every event is mapped with the stored viewport, so a touch at pixel imgX0 + imgW/2 gives x
	 * 0.5; each event ends with a repaint request.
	 */
	@Override
	public void setMouseParams(MotionEvent event, int offsetY) {
		float x = (event.getX() - imgX0) / imgW;
		float y = (event.getY() - imgY0) / imgH;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_selectionMode = true;
				m_prevX = x;
				m_prevY = y;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the second finger down sets the base spread; a third finger leaves it as it
				// was.
				if (event.getPointerCount() == 2) {
					m_baseDistance = distance(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() >= 2) {
					float d = distance(event);
					// The radius changes by half the change in spread: with base 0.30 and spread
					// now 0.40, radius 0.20 becomes 0.25. The base is reset after each move so the
					// steps add up.
					m_radius = Math.max(MIN_RADIUS, m_radius + (d - m_baseDistance) / 2);
					m_baseDistance = d;
				} else {
					m_x += x - m_prevX;
					m_y += y - m_prevY;
				}
				m_prevX = x;
				m_prevY = y;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// the finger left down becomes the one that moves the disc
				int left = event.getActionIndex() == 0 ? 1 : 0;
				m_prevX = (event.getX(left) - imgX0) / imgW;
				m_prevY = (event.getY(left) - imgY0) / imgH;
				break;
			// Lifting the last finger leaves selection mode, so the next frame draws the full
			// blur.
			case MotionEvent.ACTION_UP:
				m_selectionMode = false;
				break;
		}
		m_updater.repaint();
	}

	/**
	 * Draws the merge quad into whatever framebuffer is bound. The source goes on the texture unit
	 * numbered srcTexture and the second texture on unit 6. Centre and radius are read at this
	 * moment.
	 */
	private void setUniforms(IGLBasePictureFilter.FilterParams params, int blurredTexture, float mode) {
		GLES20.glUseProgram(m_glProgram);
		int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, params.canvasCoords);
		int textureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
		GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
		GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture"), params.srcTexture);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurredTexture);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture2"), 6);

		GLES20.glUniform2f(GLES20.glGetUniformLocation(m_glProgram, "center"), m_x, m_y);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, "radius"), m_radius);
		// The aspect comes from the texture size, not the screen, so the disc is round in the
		// picture itself.
		GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, "aspect"), (float) params.texWidth / params.texHeight);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, "mode"), mode);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix"), 1, false, params.mvpMatrix, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glUseProgram(0);
	}

	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		// Kept for setMouseParams, which runs on the UI thread and reads whatever the last render
		// wrote here.
		imgX0 = params.viewPortX0;
		imgY0 = params.viewPortY0;
		imgW = params.viewPortWidth;
		imgH = params.viewPortHeight;

		// While a finger is down only the merge pass runs; the source is passed in place of a
		// blurred copy, and the shader ignores it in this mode.
		if (m_selectionMode) {
			int[] fb = createFrameBufer(params.texArray[params.destTexture]);
			setUniforms(params, params.texArray[params.srcTexture], MODE_SELECTION);
			GLES20.glDeleteFramebuffers(1, fb, 0);
			return;
		}
		// the blurred copy goes into a texture of its own, then both are merged into destTexture
		int[] blurred = new int[1];
		GLES20.glGenTextures(1, blurred, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurred[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Null data allocates storage of the picture's size without filling it; the blur pass
		// draws into it.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, params.texWidth, params.texHeight, 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

		int[] fb = createFrameBufer(blurred[0]);
		makeBluredImage(params.mvpMatrix, params.texArray, params.srcTexture, params.canvasCoords,
				params.texCoords, params.glWidth / params.texWidth, params.glHeight / params.texHeight);
		// After the blur, destTexture becomes the bound framebuffer's colour target, so the merge
		// writes there while reading the blurred copy.
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, params.texArray[params.destTexture], 0);
		setUniforms(params, blurred[0], MODE_MERGING);

		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glDeleteTextures(1, blurred, 0);
	}
}

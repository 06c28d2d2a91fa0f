package com.caltefen.snoxter.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.snoxter.R;

/**
 * Draws the Sobel gradient magnitude of the source texture into the destination texture, using the
 * nine neighbour coordinates that the matrix vertex shader supplies.
 */
public class SobelEdgeDetectionFilter extends MatrixPictureFilter implements IGLPictureFilter, IPicturesFilter {
	private static final int FILTER_ID = 10005;
	private static final String FILTER_NAME = "sobel";
	/**
	 * Only the red channel is sampled, so colour input is judged by red alone. h compares the top
	 * row with the bottom row, and v compares the right column with the left. A step from 0 on the
	 * left to 1 on the right gives v = 1 + 2 + 1 = 4, h = 0 and magnitude 4, which a normalized
	 * colour buffer clamps to white; a flat area gives black.
	 */
	private static final String sobelFragmentShader = 
			"precision highp float;" +
			"varying vec2 textureCoordinate;" + 
			"varying vec2 leftTextureCoordinate;" +
			"varying vec2 rightTextureCoordinate;" +
			"varying vec2 topTextureCoordinate;" +
			"varying vec2 topLeftTextureCoordinate;" +
			"varying vec2 topRightTextureCoordinate;" +
			"varying vec2 bottomTextureCoordinate;" +
			"varying vec2 bottomLeftTextureCoordinate;" +
			"varying vec2 bottomRightTextureCoordinate;" +
			"uniform sampler2D inputImageTexture;" +
			"void main(){" +
				 "float i00   = texture2D(inputImageTexture, textureCoordinate).r;" +
				 "float im1m1 = texture2D(inputImageTexture, bottomLeftTextureCoordinate).r;" +
				 "float ip1p1 = texture2D(inputImageTexture, topRightTextureCoordinate).r;" +
				 "float im1p1 = texture2D(inputImageTexture, topLeftTextureCoordinate).r;" +
				 "float ip1m1 = texture2D(inputImageTexture, bottomRightTextureCoordinate).r;" +
				 "float im10 = texture2D(inputImageTexture, leftTextureCoordinate).r;" +
				 "float ip10 = texture2D(inputImageTexture, rightTextureCoordinate).r;" +
				 "float i0m1 = texture2D(inputImageTexture, bottomTextureCoordinate).r;" +
				 "float i0p1 = texture2D(inputImageTexture, topTextureCoordinate).r;" +
				 "float h = -im1p1 - 2.0 * i0p1 - ip1p1 + im1m1 + 2.0 * i0m1 + ip1m1;" +
				 "float v = -im1m1 - 2.0 * im10 - im1p1 + ip1m1 + 2.0 * ip10 + ip1p1;" +
				 "float mag = length(vec2(h, v));" +
				 "gl_FragColor = vec4(vec3(mag), 1.0);" +
			"}";
	
	public SobelEdgeDetectionFilter(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_laplas_filter_btn);
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {
		return null;
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void initialize() {
		// normal vertex shader used which calculates values for 9 pixels
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, matrixVertexShader);
		// The varying names in sobelFragmentShader must match the outputs of matrixVertexShader,
		// or linking fails.
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, sobelFragmentShader);
		m_glProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(m_glProgram, m_vertexShader);
		GLES20.glAttachShader(m_glProgram, m_fragmentShader);
		GLES20.glLinkProgram(m_glProgram);
		
		m_isInit = true;
	}

	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		// draw algorithm
		int []fb = createFrameBufer(params.texArray[params.destTexture]);
		GLES20.glUseProgram(m_glProgram);
		
		// set attributes
		int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, params.canvasCoords);

		int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
		int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");

		// Set the sampler texture unit to our fbo's color texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
		GLES20.glUniform1i(mTextureHandle, params.srcTexture);

		// Pass in the texture coordinate information
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);
		
		// The fragment shader declares neither factor, so only the vertex shader can use them; a
		// location of -1 turns glUniform1f into a no-op.
		int imageWidthFactorHandler = GLES20.glGetUniformLocation(m_glProgram, "imageWidthFactor");
		GLES20.glUniform1f(imageWidthFactorHandler, params.glWidth/params.texWidth);
		
		int imageHeightFactorHandler = GLES20.glGetUniformLocation(m_glProgram, "imageHeightFactor");
		GLES20.glUniform1f(imageHeightFactorHandler, params.glHeight/params.texHeight);
	
		int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);


		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(positionHandle);
		// Only the framebuffer object is deleted; the output stays in texArray[destTexture].
		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glUseProgram(0);
		
	}
}

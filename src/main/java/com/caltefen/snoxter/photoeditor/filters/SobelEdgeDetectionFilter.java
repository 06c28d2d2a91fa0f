package com.caltefen.snoxter.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.snoxter.R;

/**
 * Draws the Sobel gradient magnitude of the source texture into the destination texture, using the
 * nine neighbour coordinates that the matrix vertex shader supplies. The other filters of this
 * program (sketch, toon, posterize) have their own fragment shader, name, ID and button.
 */
public class SobelEdgeDetectionFilter extends MatrixPictureFilter implements IGLPictureFilter, IPicturesFilter {
	private final int FILTER_ID;
	private final String FILTER_NAME;
	private final int m_buttonImage;
	private final String m_fragmentShaderCode;
	/** The start of this program's fragment shaders: the 3x3 varyings and the picture */
	protected static final String matrixShaderHead =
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
			"uniform sampler2D inputImageTexture;";
	/**
	 * Only the red channel is sampled, so colour input is judged by red alone. h compares the top
	 * row with the bottom row, and v compares the right column with the left. A step from 0 on the
	 * left to 1 on the right gives v = 1 + 2 + 1 = 4, h = 0 and magnitude 4, which a normalized
	 * colour buffer clamps to white; a flat area gives black.
	 */
	private static final String sobelFragmentShader = matrixShaderHead +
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
	
	/**
	 * For the other filters of this program: the head, lum() of a texel and edge(), the Sobel
	 * gradient magnitude of the luminance around the texel (0 on a flat area).
	 */
	protected static final String edgeShaderHead = matrixShaderHead +
			"float lum(vec2 c){" +
				"return dot(texture2D(inputImageTexture, c).rgb, vec3(0.2125, 0.7154, 0.0721));" +
			"}" +
			"float edge(){" +
				"float h = -lum(topLeftTextureCoordinate) - 2.0 * lum(topTextureCoordinate) - lum(topRightTextureCoordinate)" +
					" + lum(bottomLeftTextureCoordinate) + 2.0 * lum(bottomTextureCoordinate) + lum(bottomRightTextureCoordinate);" +
				"float v = -lum(bottomLeftTextureCoordinate) - 2.0 * lum(leftTextureCoordinate) - lum(topLeftTextureCoordinate)" +
					" + lum(bottomRightTextureCoordinate) + 2.0 * lum(rightTextureCoordinate) + lum(topRightTextureCoordinate);" +
				"return length(vec2(h, v));" +
			"}";

	public SobelEdgeDetectionFilter(Context context) {
		this(context, "sobel", 10005, R.drawable.photoeditor_laplas_filter_btn, sobelFragmentShader);
	}

	protected SobelEdgeDetectionFilter(Context context, String name, int id, int buttonImage, String fragmentShader) {
		super(context);
		FILTER_NAME = name;
		FILTER_ID = id;
		m_buttonImage = buttonImage;
		m_fragmentShaderCode = fragmentShader;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(m_buttonImage);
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
		// The varying names in the fragment shader must match the outputs of matrixVertexShader,
		// or linking fails.
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, m_fragmentShaderCode);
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

package com.caltefen.snoxter.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.snoxter.R;

/**
 * A colour matrix on each texel. The other colour-matrix filters (grayscale, sepia, polaroid) are
 * this program with their own matrix, name, ID and button.
 */
public class VividFilter extends SimplePictureFilter implements IPicturesFilter,
		IGLPictureFilter {

	private final String FILTER_NAME;
	private final int FILTER_ID;
	private final int m_buttonImage;
	
	/**
	 * The matrix is uploaded untransposed and the shader multiplies the texel as a row vector, so
	 * each four values in a row here give one output channel: red = 1.2 r - 0.1 g - 0.1 b.
	 */
	private final float[] colorMatrix;
	
	/**
	 * intensity blends the matrix result with the original texel: 1.0 gives only the matrix
	 * output, 0.0 the unchanged texel.
	 */
	private final String VividShaderCode = 
			"varying highp vec2 v_texCoord;" +
		    "uniform sampler2D s_texture;" +
		    "uniform lowp mat4 colorMatrix;" +
		    "uniform lowp float intensity;" +

		    "void main()" + "{" + "lowp vec4 textureColor = texture2D(s_texture, v_texCoord);" +
		       "lowp vec4 outputColor = textureColor * colorMatrix;" +
		       "gl_FragColor = (intensity * outputColor) + ((1.0 - intensity) * textureColor);" + "}";

	
	/**
	 * Each row sums to 1.0, so grays are kept: 0.5 gives 0.6 - 0.05 - 0.05 = 0.5. Colour
	 * differences widen, so (0.8, 0.4, 0.4) becomes (0.88, 0.36, 0.36).
	 */
	public VividFilter(Context context) {
		this(context, "vivid", 10010, R.drawable.photoeditor_vivid_filter_btn, new float[] {
				1.2f, -0.1f, -0.1f, 0f,
				-0.1f, 1.2f, -0.1f, 0f,
				-0.1f, -0.1f, 1.2f, 0f,
				0.0f, 0.0f, 0.0f, 1f });
	}

	protected VividFilter(Context context, String name, int id, int buttonImage, float[] colorMatrix) {
		super(context);
		FILTER_NAME = name;
		FILTER_ID = id;
		m_buttonImage = buttonImage;
		this.colorMatrix = colorMatrix;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(m_buttonImage);
	}

	@Override
	public void initialize() {
		// The position is multiplied on the left of uMVPMatrix, as in the other filters' vertex
		// shaders, so all of them read params.mvpMatrix the same way.
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
				"attribute vec2 a_texCoord;" +
				"uniform mat4 uMVPMatrix;" +
				"varying vec2 v_texCoord;" +
				"attribute vec4 vPosition;" +
				"void main() {" +
				"gl_Position = vPosition * uMVPMatrix;" +
				"v_texCoord = a_texCoord;" +
				"}");
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, VividShaderCode);
		m_glProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(m_glProgram, m_vertexShader);
		GLES20.glAttachShader(m_glProgram, m_fragmentShader);
		GLES20.glLinkProgram(m_glProgram);
		
		m_isInit = true;
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		// draw algorithm
		int []fb = createFrameBufer(params.texArray[params.destTexture]);
		GLES20.glUseProgram(m_glProgram);
		
		// set attributes
		int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "vPosition");
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, params.canvasCoords);

		int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "s_texture");
		int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "a_texCoord");

		// Set the sampler texture unit to our fbo's color texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
		GLES20.glUniform1i(mTextureHandle, params.srcTexture);

		// Pass in the texture coordinate information
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

		// Fixed at full strength; no option changes it.
		GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, "intensity"), 1.0f);
		int colorMatrixHandler = GLES20.glGetUniformLocation(m_glProgram, "colorMatrix");
		GLES20.glUniformMatrix4fv(colorMatrixHandler, 1, false, colorMatrix, 0);
		
		int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);


		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glUseProgram(0);
	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {
		return null;
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

}

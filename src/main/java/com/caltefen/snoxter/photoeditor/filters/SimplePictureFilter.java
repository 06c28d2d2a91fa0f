/*
 * Holds the context, GL handles and flags that subclasses fill in initialize() and read in their
 * draw calls; loadShader and createFrameBufer are the shared steps they call from there.
 */
package com.caltefen.snoxter.photoeditor.filters;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Base of the GL filters: the shader program they build in initialize() and the helpers to build it
 * and to render into a texture.
 */
public abstract class SimplePictureFilter {
	protected Context m_context;
	protected int m_glProgram;
	protected int m_vertexShader;
	protected int m_fragmentShader;
	/**
	 * Subclasses set this at the end of initialize().
	 */
	protected boolean m_isInit = false;
	private boolean m_isSelected = false;

	public SimplePictureFilter(Context context) {
		m_context = context;
	}

	public boolean isSelected() {
		return m_isSelected;
	}

	public void setSelected(boolean isSelected) {
		m_isSelected = isSelected;
	}

	protected int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Makes a framebuffer that draws into the texture and binds it; the caller deletes it.
	 */
	protected int[] createFrameBufer(int textureId) {
		// The framebuffer stays bound on return, so every draw that follows lands in textureId
		// until it is deleted or another framebuffer is bound.
		int[] fb = new int[1];
		GLES20.glGenFramebuffers(1, fb, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, textureId, 0);
		return fb;
	}
}

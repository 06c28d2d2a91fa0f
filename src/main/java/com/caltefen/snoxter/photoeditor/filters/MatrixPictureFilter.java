/*
 * Shares one vertex shader among filters that sample a texel and its eight neighbours; each
 * subclass pairs it with its own fragment shader.
 */
package com.caltefen.snoxter.photoeditor.filters;

import android.content.Context;

/**
 * Base of the 3x3 neighbourhood filters: its vertex shader hands the fragment shader the texture
 * coordinates of a texel and of its eight neighbours (imageWidthFactor/imageHeightFactor = one
 * texel).
 */
public abstract class MatrixPictureFilter extends SimplePictureFilter {

	/**
	 * The offsets are computed per vertex, so the nine coordinates reach the fragment shader
	 * already interpolated. With imageWidthFactor 1/512 and a texel at (0.5, 0.5), right is (0.5 +
	 * 1/512, 0.5). Top subtracts heightStep, so top-right is x plus and y minus one step, and
	 * bottom-left is the reverse. position is multiplied as a row vector times uMVPMatrix, and the
	 * caller must match that order when it fills the matrix.
	 */
	protected static final String matrixVertexShader =
			"attribute vec4 position;" +
			"attribute vec4 inputTextureCoordinate;" +
			"uniform mat4 uMVPMatrix;" +
			"uniform highp float imageWidthFactor;" +
			"uniform highp float imageHeightFactor;" +
			"varying vec2 textureCoordinate;" +
			"varying vec2 leftTextureCoordinate;" +
			"varying vec2 rightTextureCoordinate;" +
			"varying vec2 topTextureCoordinate;" +
			"varying vec2 topLeftTextureCoordinate;" +
			"varying vec2 topRightTextureCoordinate;" +
			"varying vec2 bottomTextureCoordinate;" +
			"varying vec2 bottomLeftTextureCoordinate;" +
			"varying vec2 bottomRightTextureCoordinate;" +
			"void main(){" +
				"gl_Position = position * uMVPMatrix;" +
				"vec2 widthStep = vec2(imageWidthFactor, 0.0);" +
				"vec2 heightStep = vec2(0.0, imageHeightFactor);" +
				"vec2 widthHeightStep = vec2(imageWidthFactor, imageHeightFactor);" +
				"vec2 widthNegativeHeightStep = vec2(imageWidthFactor, -imageHeightFactor);" +
				"textureCoordinate = inputTextureCoordinate.xy;" +
				"leftTextureCoordinate = textureCoordinate - widthStep;" +
				"rightTextureCoordinate = textureCoordinate + widthStep;" +
				"topTextureCoordinate = textureCoordinate - heightStep;" +
				"topLeftTextureCoordinate = textureCoordinate - widthHeightStep;" +
				"topRightTextureCoordinate = textureCoordinate + widthNegativeHeightStep;" +
				"bottomTextureCoordinate = textureCoordinate + heightStep;" +
				"bottomLeftTextureCoordinate = textureCoordinate - widthNegativeHeightStep;" +
				"bottomRightTextureCoordinate = textureCoordinate + widthHeightStep;" +
			"}";

	public MatrixPictureFilter(Context context) {
		super(context);
	}
}

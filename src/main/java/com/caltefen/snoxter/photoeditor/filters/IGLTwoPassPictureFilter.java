/*
 * Adds no draw call of its own; it only reports whether a texture target is needed.
 */
package com.caltefen.snoxter.photoeditor.filters;

/**
 * A two-pass filter, which tells whether it needs its first pass rendered to a texture.
 */
public interface IGLTwoPassPictureFilter extends IGLBasePictureFilter {
	public boolean isRenderingToTexRequred();
}

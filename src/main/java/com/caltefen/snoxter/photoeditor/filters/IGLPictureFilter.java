/*
 * A single applyFilter call does the whole pass described by FilterParams.
 */
package com.caltefen.snoxter.photoeditor.filters;

/**
 * A one-pass filter: renders the source texture into the destination texture.
 */
public interface IGLPictureFilter extends IGLBasePictureFilter {
	public void applyFilter(IGLBasePictureFilter.FilterParams params);
}

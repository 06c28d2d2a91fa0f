/*
 * Declares the picture renderer's contract: applying or discarding rotation, filters, enhancements
 * and frames, checking whether each is in progress or applied, and getting the tool collections
 * for filters, frames and enhancements.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import com.caltefen.snoxter.photoeditor.filters.IPicturesFilter;
import com.caltefen.snoxter.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.snoxter.photoeditor.frames.IPicturesFrame;

public interface IPictureRenderer
{
	void showSourcePicture();
	
	void applyRotation();
	void discardRotation();
	
	void applyFilter(IPicturesFilter filterToApply);
	void discardFilter();
	void applyEnhance(IPictureEnhance enhanceToApply);
	void applyCurrentFrame();
	void addAppliedFilterToChain();
	void showFrame(IPicturesFrame frame);
	void hideFrame();
	
	/**
	 * The delayed filter variant is declared separately from applyFilter.
	 */
	void applyFilterWithDelay(IPicturesFilter filterToApply);
	
	boolean isRitationChanged();
	boolean isAppliedFilter();
	boolean isFrameProessing();
	boolean isFilterProcessing();
	IPicturesFrame getCurrentFrame();
	IPicturesToolsCollection getFiltersCollection();
	IPicturesToolsCollection getFramesCollections();
	IPicturesToolsCollection getEnhancesCollections();
	
}

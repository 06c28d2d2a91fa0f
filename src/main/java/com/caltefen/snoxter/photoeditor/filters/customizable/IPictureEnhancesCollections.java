/*
 * Looks up adjustable filters in a tool collection by position, numeric tool ID or filter name.
 */
package com.caltefen.snoxter.photoeditor.filters.customizable;

import com.caltefen.snoxter.photoeditor.renderer.IPicturesToolsCollection;

public interface IPictureEnhancesCollections extends IPicturesToolsCollection{
	
	public IPictureEnhance getFilterByNum(int index);
	
	public IPictureEnhance getFilterByID(int ID);
	
	public IPictureEnhance getFilterByName(String Name);
}

/*
 * Adds three lookups to the tool count; PicturesFiltersCollection returns null for an unknown
 * position, ID or name.
 */
package com.caltefen.snoxter.photoeditor.filters;

import com.caltefen.snoxter.photoeditor.renderer.IPicturesToolsCollection;

/**
 * Looks up filter tools by position, tool ID or filter name.
 */
public interface IPicturesFiltersCollection extends IPicturesToolsCollection {

	public IPicturesFilter getFilterByNum(int index);

	public IPicturesFilter getFilterByID(int ID);

	public IPicturesFilter getFilterByName(String name);
}

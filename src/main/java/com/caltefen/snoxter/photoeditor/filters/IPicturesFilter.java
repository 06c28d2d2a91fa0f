/*
 * Joins the tool contract with a name and an options round trip: getFilterOptions exports the
 * current setting and setFilterOptions restores it, as SharpenEnhance does with its one value
 * entry.
 */
package com.caltefen.snoxter.photoeditor.filters;

import android.util.Pair;

import com.caltefen.snoxter.photoeditor.renderer.IPicturesToolsCollection;

/**
 * A filter as a pickable tool. Its options are the values the server takes for it (null: none);
 * setFilterOptions(null) puts the filter back to neutral.
 */
public interface IPicturesFilter extends IPicturesToolsCollection.IPicturesTool {
	public String getFilterName();

	public Pair<String, Object>[] getFilterOptions();

	public void setFilterOptions(Pair<String, Object>[] options);
}

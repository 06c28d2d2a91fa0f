/*
 * Builds the fixed set of filters once and indexes each one three ways: a list for toolbar order,
 * and two insertion-ordered maps for lookup by ID and by name.
 */
package com.caltefen.snoxter.photoeditor.filters;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The one-shot filters, in toolbar order.
 */
public class PicturesFiltersCollection implements IPicturesFiltersCollection {
	private ArrayList<IPicturesFilter> m_filters = new ArrayList<IPicturesFilter>();
	private LinkedHashMap<Integer, IPicturesFilter> m_filtersByID = new LinkedHashMap<Integer, IPicturesFilter>();
	private LinkedHashMap<String, IPicturesFilter> m_filtersByName = new LinkedHashMap<String, IPicturesFilter>();

	public PicturesFiltersCollection(Context context) {
		add(new VividFilter(context));
		add(new SobelEdgeDetectionFilter(context));
		add(new GrayscaleFilter(context));
		add(new SepiaFilter(context));
		add(new PolaroidFilter(context));
		add(new PosterizeFilter(context));
		add(new SketchFilter(context));
		add(new ToonFilter(context));
	}

	/**
	 * All three indexes are filled together; a repeated ID or name would keep both filters in the
	 * list but let the later one win in that map.
	 */
	private void add(IPicturesFilter filter) {
		m_filters.add(filter);
		m_filtersByID.put(filter.getToolID(), filter);
		m_filtersByName.put(filter.getFilterName(), filter);
	}

	@Override
	public int getToolCount() {
		return m_filters.size();
	}

	@Override
	public IPicturesFilter getFilterByNum(int index) {
		// An out-of-range index, such as -1 or getToolCount(), gives null instead of throwing.
		return (index < 0 || index >= m_filters.size()) ? null : m_filters.get(index);
	}

	@Override
	public IPicturesFilter getFilterByID(int ID) {
		return m_filtersByID.get(ID);
	}

	@Override
	public IPicturesFilter getFilterByName(String name) {
		return m_filtersByName.get(name);
	}
}

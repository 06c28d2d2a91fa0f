/*
 * Builds one shared registry of five adjustment filters, giving each the same repaint callback and
 * indexing it by both tool ID and filter name. getInstance creates the registry on the first call
 * or when reInit is true. Otherwise it returns the existing registry and ignores the new context
 * and updater. Lookups by position walk the ID map in registration order.
 */
package com.caltefen.snoxter.photoeditor.filters.customizable;

import android.content.Context;

import com.caltefen.snoxter.photoeditor.filters.touchmanaged.LineTiltShift;
import com.caltefen.snoxter.photoeditor.filters.touchmanaged.PointTiltShift;
import com.caltefen.snoxter.photoeditor.renderer.IPictureUpdater;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class PictureEnhancesCollections implements IPictureEnhancesCollections{
	private static IPictureEnhancesCollections instance = null;
	
	/**
	 * Both maps hold the same filter objects, and LinkedHashMap keeps registration order for
	 * getFilterByNum.
	 */
	private LinkedHashMap<Integer, IPictureEnhance> m_filtersArray = null;
	private LinkedHashMap<String, IPictureEnhance> m_filtersArrayByName = null;
	private Context m_context;
	private IPictureUpdater m_updater;
	private final int FILTERS_COUNT = 5;
	
	private PictureEnhancesCollections(Context context, IPictureUpdater updater){
		m_context = context;
		m_updater = updater;			
		m_filtersArray = new LinkedHashMap<Integer, IPictureEnhance>();
		m_filtersArrayByName = new LinkedHashMap<String, IPictureEnhance>();
		
		IPictureEnhance filter;
		
		
		
		// A repeated ID or name replaces the earlier filter in that map without changing its
		// position, and getToolCount then drops below five.
		filter = new BrightnessContrastEnhance(context);
		filter.setUpdeter(m_updater);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		filter = new SharpenEnhance(context);
		filter.setUpdeter(m_updater);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		filter = new HueSaturationEnhance(context);
		filter.setUpdeter(m_updater);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		filter = new LineTiltShift(context);
		filter.setUpdeter(m_updater);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		filter = new PointTiltShift(context);
		filter.setUpdeter(m_updater);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
	}
	
	@Override
	public int getToolCount() {
		return m_filtersArray.size();
	}

	public static IPictureEnhancesCollections getInstance(Context context, IPictureUpdater updater, boolean reInit){
		if ((instance == null) || (reInit)){
			instance = new PictureEnhancesCollections(context, updater);			
		}

		return instance;
	}

	@Override
	public IPictureEnhance getFilterByNum(int index) {
		// An index past the end returns null, and so does a negative index, since the loop body
		// never runs.
		if (index > m_filtersArray.size()-1){
			return null;
		} else {
			Iterator<Integer> iter = m_filtersArray.keySet().iterator();
			
			IPictureEnhance ret = null;
			
			// Walks index+1 keys in registration order: index 2 yields the third registered
			// filter, HueSaturationEnhance, when all IDs differ.
			for (int i = 0; i <= index; i++){
				ret = m_filtersArray.get(iter.next());
			}
			
			return ret;
		}
	}



	@Override
	public IPictureEnhance getFilterByID(int ID) {
		// Returns null for an unknown ID.
		return m_filtersArray.get(ID);
	}

	@Override
	public IPictureEnhance getFilterByName(String name) {
		return m_filtersArrayByName.get(name);
	}
	
	
}

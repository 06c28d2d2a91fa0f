/*
 * Records one filter step in the action queue: the filter's numeric id, its name and an array of
 * name-value option pairs. The values are only stored and returned.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import android.util.Pair;

import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IFilterOperation;
import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IOperation;

class FilterOperation implements IFilterOperation
{
	/**
	 * Option pairs keyed by name; the array reference is kept as given, so it may be null until
	 * set.
	 */
	private Pair<String, Object>[]  m_filterOpt;
	private int						m_filterID;
	private String					m_filterName;
	
	@Override
	public int getType() 
	{
		return IOperation.TYPE_FILTER;
	}
	
	public void setFilterOptionStr(Pair<String, Object>[] filterOpt)
	{
		m_filterOpt = filterOpt;
	}
	@Override
	public Pair<String, Object>[] getFilterOptionStr() 
	{
		return m_filterOpt;
	}

	@Override
	public void setFilterID(int id)
	{
		m_filterID = id;
	}

	@Override
	public int getFilterID() 
	{
		return m_filterID;
	}

	@Override
	public void setFilterName(String name) 
	{
		m_filterName = name;		
	}

	@Override
	public String getFilterName() 
	{
		return m_filterName;
	}

}

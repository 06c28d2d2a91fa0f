/*
 * Records one crop step in the action queue by holding the crop rectangle it applied.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.ICropOperation;
import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IOperation;
import com.caltefen.snoxter.photoeditor.renderer.ICropPicture.CropRect;

class CropOperation implements ICropOperation
{
	/**
	 * Holds the reference it is given, not a copy, so later changes to that rectangle show here.
	 */
	private CropRect m_curCropRecr;
	
	@Override
	public int getType() 
	{
		return IOperation.TYPE_CROP;
	}

	@Override
	public CropRect getCurCropRect() 
	{
		return m_curCropRecr;
	}

	@Override
	public void setCurCropRect(CropRect curCropRect) 
	{	
		m_curCropRecr = curCropRect;
	}

}

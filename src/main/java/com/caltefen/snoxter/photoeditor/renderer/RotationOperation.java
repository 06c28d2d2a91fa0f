/*
 * Records one rotation step in the action queue as a single angle value.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IOperation;
import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IRotationOperation;

class RotationOperation implements IRotationOperation 
{
	/**
	 * The value is kept as given: it is neither normalised nor limited to a range.
	 */
	private float m_angle;
	
	@Override
	public int getType() 
	{
		return IOperation.TYPE_ROTATION;
	}


	@Override
	public float getAngle() 
	{
		return m_angle;
	}

	@Override
	public void setAngle(float angle) 
	{
		m_angle = angle;
	}

}

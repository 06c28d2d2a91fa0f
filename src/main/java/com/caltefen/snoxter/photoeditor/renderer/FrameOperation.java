/*
 * Records one frame step in the action queue: the frame id, whether it is square, and the
 * picture's placement, meaning its size before and after, its offset, scale and angle. Plain
 * setters and getters hold these values.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import android.graphics.PointF;
import android.graphics.RectF;

import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IFrameOperation;

class FrameOperation implements IFrameOperation 
{
	/**
	 * Previous and current picture rectangles, kept as passed in; both stay null until set.
	 */
	private RectF 	m_prevPictureSize;
	private RectF 	m_curPictureSize;
	private PointF  m_pictureOffset;
	private float 	m_scale; 
	private float 	m_angle;
	/**
	 * Starts at 0 until a frame id is set.
	 */
	private int		m_frameID = 0;
	/**
	 * Stored from setFrameType's isSquare argument, so true means a square frame.
	 */
	private boolean m_frameType;
	
	
	@Override
	public int getFrameID() 
	{		
		return m_frameID;
	}

	@Override
	public void setFrameID(int frameID) 
	{
		m_frameID  = frameID;		
	}

	@Override
	public int getType() 
	{
		return TYPE_FRAME;
	}

	@Override
	public float getScale() 
	{
		return m_scale;
	}

	@Override
	public void setScale(float scale) 
	{
		m_scale = scale;	
	}

	@Override
	public RectF getPrevPictureSize() 
	{
		return m_prevPictureSize;
	}

	@Override
	public RectF getCurPictureSize() 
	{
		return m_curPictureSize;
	}

	@Override
	public void setPrevPictureSize(RectF prevPictureSize) 
	{
		m_prevPictureSize = prevPictureSize;
		
	}

	@Override
	public void setCurPictureSize(RectF curPictureSize) 
	{		
		m_curPictureSize = curPictureSize;
	}

	@Override
	public void setAngle(float angle) 
	{
		m_angle = angle;
		
	}

	@Override
	public float getAngle() 
	{		
		return m_angle;
	}

	@Override
	public PointF getPictureOffset() {
		
		return m_pictureOffset;
	}

	@Override
	public void setPictureOffset(PointF picOffset) 
	{
		m_pictureOffset = picOffset;
		
	}

	@Override
	public void setFrameType(boolean isSquare) 
	{
		m_frameType = isSquare;		
	}

	@Override
	public boolean getFrameType() 
	{
		return m_frameType;
	}

}

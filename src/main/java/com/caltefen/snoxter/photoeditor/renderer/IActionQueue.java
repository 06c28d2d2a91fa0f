/*
 * Declares the editing history contract: the operation types it can hold and the queue that
 * records them. Each operation reports one of seven integer type codes. Sub-interfaces add the
 * data a step needs, such as an angle, filter options, a crop rectangle or frame placement. The
 * queue methods add steps, step a position back and forward, clear, and create new operations by
 * type code.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

public interface IActionQueue
{	
	public interface IOperation
	{
		/**
		 * Type codes 0 to 6 are the values getType returns and that createOperation takes.
		 */
		public static final int TYPE_ROTATION 	= 0;
		public static final int TYPE_VERT_FLIP	= 1;
		public static final int TYPE_HORIZ_FLIP	= 2;
		public static final int TYPE_CROP		= 3;
		public static final int TYPE_FILTER		= 4;
		public static final int TYPE_FRAME		= 5;
		public static final int TYPE_ENHANCE	= 6;
		
		
		public int getType(); 
	}
	
	public interface IRotationOperation extends IOperation
	{		
		public float getAngle(); 
		public void setAngle(float angle);
	}
	
	public interface IVertFlipOperation extends IOperation
	{		
	}
	
	public interface IHorizFlipOperation extends IOperation
	{		
	}
	
	public interface IFilterOperation extends IOperation
	{		
		public void setFilterOptionStr(Pair<String, Object>[] filterOpt);
		public Pair<String, Object>[] getFilterOptionStr();
		public void setFilterID(int id);
		public int  getFilterID();
		
		public void setFilterName(String name);
		public String getFilterName();
	}

	/**
	 * Adds no methods; an enhance step carries the same data as a filter step.
	 */
	public interface IEnhanceOperation extends IFilterOperation
	{		
	}

	public interface ICropOperation extends IOperation
	{		
		ICropPicture.CropRect  getCurCropRect();
		void                   setCurCropRect(ICropPicture.CropRect rc);		
	}
	
	public interface IFrameOperation extends IOperation
	{
		public float   getAngle();
		
		public int	   getFrameID();
		
		public float   getScale();
		
		public RectF   getPrevPictureSize();
		public RectF   getCurPictureSize();
		public PointF  getPictureOffset();
		
		public boolean  getFrameType();
		
		public void    setAngle(float angle);
		
		public void    setFrameID(int frameID);
		
		public void    setScale(float scale);
		
		public void    setCurPictureSize(RectF rc);
		public void    setPrevPictureSize(RectF rc);
		public void    setPictureOffset(PointF picOffset);
		
		public void    setFrameType(boolean isSquare);
		
	}
	
	/**
	 * Queue operations follow; getCurrentPos reports a position and setCurrentPos sets one.
	 */
	public void addOperation(IOperation oper);
	public int  getOperationsCount();
	public IOperation getOperation(int position);
	public void setCurrentPos(int position);
	public int  getCurrentPos();
	public void clear();
	
	public IOperation getLastOperation();
	public void delLastOperation();
	/**
	 * getPrevOperation and getNextOperation walk the history in opposite directions.
	 */
	public IOperation getPrevOperation();
	public IOperation getNextOperation();
	
	
	/**
	 * Builds an operation object for a given type code.
	 */
	public IOperation createOperation(int operationType);
	/**
	 * Returns another queue holding the same history.
	 */
	public IActionQueue clone();
}

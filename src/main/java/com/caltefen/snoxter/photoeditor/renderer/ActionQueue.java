/*
 * Keeps an ordered history of editing operations, with a cursor marking the last one in effect, so
 * callers can step back and forward through it and record new steps. addOperation drops everything
 * past the cursor before appending. getPrevOperation returns the entry at the cursor and then
 * moves back, while getNextOperation moves forward before returning. getOperation and
 * setCurrentPos also move the cursor. createOperation builds an empty operation for a type code,
 * which the caller fills in and then adds.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import java.util.LinkedList;

/** This class is a operations container object.
 * 
 */

class ActionQueue implements IActionQueue
{
	private LinkedList<IOperation> m_operList 	= new LinkedList<IOperation>();
	
	/**
	 * Index of the last operation in effect; -1 means none, so valid values run from -1 to the
	 * list size minus one.
	 */
	int 		   		   m_curLocation		 = -1;
   
	public IActionQueue clone() 
	{
		ActionQueue copy = new ActionQueue();
		copy.m_curLocation = m_curLocation;
		
		// LinkedList.clone copies the list but not its elements, so both queues share the same
		// operation objects.
		copy.m_operList = (LinkedList<IActionQueue.IOperation>) m_operList.clone();
		
		return copy;
	}

	@Override
	public void addOperation(IOperation oper)
	{
		
		if(m_curLocation != -1 || m_curLocation != m_operList.size() -1)
		{
			// drop every operation after the current position
			if(m_curLocation != m_operList.size() -1)
			{
				// Example: with five entries and the cursor at 2, the entries at 3 and 4 are
				// removed, and the new operation then goes in at 3.
				while(m_curLocation != m_operList.size() - 1)
				{
					m_operList.removeLast();
				}
			} 
			
		}
		
		m_operList.add(oper);
		
		m_curLocation++;
	}

	@Override
	public int getOperationsCount() 
	{
		return m_operList.size();
	}

	@Override
	public IOperation getOperation(int position) 
	{
		// Reading by position also moves the cursor to that position.
		m_curLocation = position;
		return m_operList.get(position);
	}

	@Override
	public IOperation getLastOperation() 
	{
		return m_operList.getLast();
	}

	@Override
	public IOperation getPrevOperation() 
	{
		if(m_curLocation == -1)
			return null;
		
		// Returns the entry at the cursor, the one to reverse, and then steps back, so a following
		// getNextOperation returns the same entry again.
		IOperation ret = m_operList.get(m_curLocation);
		
		m_curLocation--;
		
		return ret;
	}

	@Override
	public IOperation getNextOperation() 
	{
		if(m_curLocation == m_operList.size() - 1)
			return null;
		
		m_curLocation++;
		
		return m_operList.get(m_curLocation);
	}

	@Override
	public int getCurrentPos() 
	{
		return m_curLocation;
	}
	
	@Override
	public void clear() 
	{
		m_curLocation = -1;
		m_operList.clear();
	}

	@Override
	public void setCurrentPos(int pos)
	{
		// Positions outside -1 to size minus one are ignored and leave the cursor unchanged.
		if(pos >= -1 && pos <= m_operList.size()-1)
				m_curLocation = pos;
	}

	@Override
	public IOperation createOperation(int operationType) 
	{
		IOperation resOper = null;
		
		switch(operationType)
		{
			case IOperation.TYPE_ROTATION:
				resOper = new RotationOperation();
				break;
				
			case IOperation.TYPE_HORIZ_FLIP:
				resOper = new HorizFlipOperation();
				break;
				
			case IOperation.TYPE_VERT_FLIP:
				resOper = new VertFlipOperation();
				break;
				
			case IOperation.TYPE_CROP:
				resOper = new CropOperation();				
				break;
				
			case IOperation.TYPE_FILTER:
				resOper = new FilterOperation();				
				break;	
				
			case IOperation.TYPE_FRAME:
				resOper = new FrameOperation();
				break;
				
			case IOperation.TYPE_ENHANCE:
				resOper = new EnhanceOperation();
		}
		
		// Null when the type code matches none of the cases.
		return resOper;
	}

	@Override
	public void delLastOperation()
	{
		// With nothing in effect, the list is left untouched.
		if(m_curLocation == -1)
			return;
		
		m_curLocation --;
		m_operList.removeLast();
		
	}
}

/*
 * A vertical flip step in the action queue; it carries no data beyond its type code.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IOperation;
import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IVertFlipOperation;

class VertFlipOperation implements IVertFlipOperation
{
	@Override
	public int getType() 
	{
		return IOperation.TYPE_VERT_FLIP;
	}

}

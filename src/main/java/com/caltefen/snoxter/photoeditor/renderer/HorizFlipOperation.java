/*
 * A horizontal flip step in the action queue; it carries no data beyond its type code.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IHorizFlipOperation;
import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IOperation;

class HorizFlipOperation implements IHorizFlipOperation
{
	@Override
	public int getType() 
	{
		return IOperation.TYPE_HORIZ_FLIP;
	}

}

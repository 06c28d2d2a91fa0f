/*
 * An enhance step in the action queue, stored like a filter step but reporting its own type code.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IEnhanceOperation;
import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IOperation;

public class EnhanceOperation extends FilterOperation implements IEnhanceOperation 
{
	public EnhanceOperation() 
	{
		super();
	}

	@Override
	public int getType() 
	{		
		// Overrides the filter type, so the queue can tell enhance steps apart.
		return IOperation.TYPE_ENHANCE;
	}

}

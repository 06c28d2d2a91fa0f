/*
 * Declares a collection of tools with a count, where each tool has an id, a button image and a
 * selected state.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import android.graphics.drawable.Drawable;

public interface IPicturesToolsCollection
{
	public interface IPicturesTool
	{
		public int getToolID();
		
		public Drawable getButtonImage();
		
		/**
		 * Selection is set and read through this pair of methods.
		 */
		public void setSelected(boolean isSelected);
		public boolean isSelected();
	}
	
	public int getToolCount();
	
	
	
}

/*
 * Declares a single repaint callback for redrawing the picture.
 */
package com.caltefen.snoxter.photoeditor.renderer;

public interface IPictureUpdater 
{
	public void repaint();
}

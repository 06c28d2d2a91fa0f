/*
 * Declares rotating a picture either way and flipping it horizontally or vertically.
 */
package com.caltefen.snoxter.photoeditor.renderer;

public interface IPictureRotation 
{
	public void rotataPictureClockwise();
	
	public void rotatePictureAnticlockwise();
	
	public void hFlipPicture();
	
	public void vFlipPicture();
}

/*
 * Declares a crop tool: a rectangle of four border values, a choice of free, square or fixed-ratio
 * framing, showing and hiding the crop frame, and applying the crop.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import android.graphics.Bitmap;

public interface ICropPicture 
{
	/**
	 * Four float borders with public fields, the same rectangle that crop operations store.
	 */
	public class CropRect
	{
		public float leftBorder;
		public float topBorder;
		public float rightBorder;
		public float bottomBorder;
	}
	
	public void setCornerIcon(Bitmap corner);
	public void setCropRect(CropRect rc);
	public CropRect getCropRect();
	
	public void setFreeFraming();
	public void setSquareFraming();
	public void set3x4RectangleFraming();
	public void set4x3RectangleFraming();
	public void set9x16RectangleFraming();
	public void set16x9RectangleFraming();
	
	
	public void showCropFrame();
	public void hideCropFrame();	
	public void cropPicture();
}

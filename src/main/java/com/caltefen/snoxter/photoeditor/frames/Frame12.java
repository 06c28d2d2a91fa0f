/*
 * Describes photo-editor frame 12: button image, frame picture and mask are read from app
 * resources, and getToolID returns the constant 12.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame12 extends PicturesFrame
{

	private static final int FRAME_ID = 12;

	public Frame12( Context context )
	{
		super( context );
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame12_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_12_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		// A new Bitmap is decoded on every call, so repeated calls each allocate one; the result
		// is null if the image cannot be decoded.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame12_mask_pic );
	}

}

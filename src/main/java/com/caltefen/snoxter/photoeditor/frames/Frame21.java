/*
 * Describes photo-editor frame 21: getButtonImage, getBitmap and getMask load its images from
 * resources, and getToolID returns the constant 21.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame21 extends PicturesFrame
{

	private static final int FRAME_ID = 21;

	public Frame21( Context context )
	{
		super( context );
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame21_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_21_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		// A separate Bitmap is decoded every time this runs, so repeated calls each allocate one;
		// a decoding failure yields null.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame21_mask_pic );
	}

}

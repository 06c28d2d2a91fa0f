/*
 * Provides frame 17 to the photo editor, reading its button image, frame picture and mask from app
 * resources and reporting 17 through getToolID.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame17 extends PicturesFrame
{

	private static final int FRAME_ID = 17;

	public Frame17( Context context )
	{
		super( context );
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame17_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_17_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		// A separate Bitmap is decoded on every call, so two calls never return the same object;
		// decoding failure gives null.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame17_mask_pic );
	}

}

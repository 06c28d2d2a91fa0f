/*
 * Provides frame 20 to the photo editor, reading its button, picture and mask from app resources
 * and reporting 20 as its tool ID.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame20 extends PicturesFrame
{

	private static final int FRAME_ID = 20;

	public Frame20( Context context )
	{
		super( context );
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame20_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_20_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		// decodeResource returns a newly allocated Bitmap on each call, owned by the caller, or
		// null if the mask image cannot be decoded.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame20_mask_pic );
	}

}

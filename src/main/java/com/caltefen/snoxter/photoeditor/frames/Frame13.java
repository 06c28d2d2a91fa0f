/*
 * Provides frame 13 to the photo editor, with its button, picture and mask loaded from app
 * resources and 13 returned by getToolID.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame13 extends PicturesFrame
{

	private static final int FRAME_ID = 13;

	public Frame13( Context context )
	{
		super( context );
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame13_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_13_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		// Every call decodes a separate Bitmap from the resource; the caller gets null instead if
		// decoding fails, and owns any bitmap returned.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame13_mask_pic );
	}

}

/*
 * Describes photo-editor frame 16: its button, picture and mask are loaded from resources, and
 * getToolID always returns 16.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame16 extends PicturesFrame
{

	private static final int FRAME_ID = 16;

	public Frame16( Context context )
	{
		super( context );
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame16_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_16_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		// Each call yields a newly decoded Bitmap owned by the caller; if the mask image cannot be
		// decoded the call returns null instead of throwing.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame16_mask_pic );
	}

}

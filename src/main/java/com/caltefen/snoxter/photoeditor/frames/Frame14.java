/*
 * Describes photo-editor frame 14: getButtonImage, getBitmap and getMask read its images from
 * resources, and getToolID returns the constant 14.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame14 extends PicturesFrame
{

	private static final int FRAME_ID = 14;

	public Frame14( Context context )
	{
		super( context );
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame14_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_14_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		// Decodes the mask into a new Bitmap on each call, so nothing is cached between calls;
		// null is returned if the resource cannot be decoded.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame14_mask_pic );
	}

}

/*
 * Describes photo-editor frame 26, flagged scalable, with its button, picture and mask loaded from
 * app resources and 26 reported as its ID.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame26 extends PicturesFrame
{

	private static final int FRAME_ID = 26;

	public Frame26( Context context )
	{
		super( context );

		// Assigned after super() so that this true value is the final one in the inherited flag,
		// overriding whatever the PicturesFrame constructor set there.
		m_scalable = true;
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame26_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame26_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame26_mask_pic );
	}

}

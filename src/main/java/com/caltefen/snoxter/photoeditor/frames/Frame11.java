/*
 * Supplies frame 11 for the photo editor, loading its button, picture and mask from resources and
 * reporting 11 through getToolID.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame11 extends PicturesFrame
{
	private static final int FRAME_ID = 11;

	public Frame11( Context context )
	{
		super( context );
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame11_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_11_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		// decodeResource creates a fresh Bitmap per call rather than reusing one, and returns null
		// when the resource cannot be decoded.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame11_mask_pic );
	}

}

/*
 * Defines photo-editor frame 1, whose getButtonImage, getBitmap and getMask load its button,
 * picture and mask from app resources. getToolID reports the constant 1.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame1 extends PicturesFrame
{
	
	private static final int FRAME_ID = 1;
	
	public Frame1(Context context)
	{
		super(context);
		
		// Set after super() returns, so this explicit false overrides any scaling value the
		// PicturesFrame constructor assigned.
		m_scalable = false;
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame1_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_1_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		// decodeResource builds a new Bitmap on every call, so callers never share one; it yields
		// null if the mask resource cannot be decoded.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame1_mask_pic );
	}

}

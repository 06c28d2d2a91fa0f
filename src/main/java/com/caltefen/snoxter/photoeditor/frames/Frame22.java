/*
 * Defines frame 22 as a PremiumPicturesFrame, loading its button, picture and mask from app
 * resources and reporting 22 from getToolID.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame22 extends PremiumPicturesFrame
{
	
	private static final int FRAME_ID = 22;
	
	public Frame22(Context context, boolean hasBeenBought )
	{
		// hasBeenBought is forwarded unchanged to PremiumPicturesFrame; this class never reads it
		// again.
		super(context, hasBeenBought );
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame22_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		// Decodes a new Bitmap on each call, or returns null if the resource cannot be decoded.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame22_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame22_mask_pic );
	}

}

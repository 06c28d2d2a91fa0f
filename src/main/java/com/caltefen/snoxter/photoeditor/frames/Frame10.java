/*
 * Describes photo-editor frame 10: its button drawable, frame picture and mask all come from app
 * resources, and getToolID returns the fixed value 10.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame10 extends PicturesFrame
{
	
	private static final int FRAME_ID = 10;
	
	public Frame10(Context context)
	{
		super( context );
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame10_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_10_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		// Each call decodes the mask afresh into a separate Bitmap, so the caller owns the result;
		// null comes back if decoding fails.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame10_mask_pic );
	}

}

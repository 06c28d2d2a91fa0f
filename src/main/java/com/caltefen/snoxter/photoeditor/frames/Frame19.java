/*
 * Supplies frame 19 for the photo editor, loading its button drawable, frame picture and mask from
 * app resources and returning 19 from getToolID.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame19 extends PicturesFrame
{

	private static final int FRAME_ID = 19;

	public Frame19( Context context )
	{
		super( context );
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame19_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_19_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		// Each call decodes a fresh Bitmap from resources, so nothing is shared between callers;
		// null comes back when decoding fails.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame19_mask_pic );
	}

}

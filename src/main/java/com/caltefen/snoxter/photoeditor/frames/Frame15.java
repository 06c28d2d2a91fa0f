/*
 * Supplies frame 15 for the photo editor, loading its button drawable, frame picture and mask from
 * app resources and reporting 15 as its ID.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame15 extends PicturesFrame
{

	private static final int FRAME_ID = 15;

	public Frame15( Context context )
	{
		super( context );
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame15_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_15_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		// decodeResource allocates a fresh Bitmap for every call and returns null if decoding
		// fails, so callers should not expect a shared instance.
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame15_mask_pic );
	}

}

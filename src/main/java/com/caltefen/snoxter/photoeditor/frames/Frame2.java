/*
 * Describes photo-editor frame 2, which is flagged scalable; its button, picture and mask are
 * loaded from app resources and getToolID returns 2.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame2 extends PicturesFrame
{
	
	private static final int FRAME_ID = 2;
	
	public Frame2(Context context)
	{
		super(context);
		
		// Set only after super() returns, so the true value here overrides any scaling value the
		// PicturesFrame constructor assigned to the inherited flag.
		m_scalable = true;
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame2_btn );
	}

	@Override
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame_2_pic );
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Bitmap getMask()
	{
		return BitmapFactory.decodeResource( m_context.getResources(), R.drawable.frame2_mask_pic );
	}

}

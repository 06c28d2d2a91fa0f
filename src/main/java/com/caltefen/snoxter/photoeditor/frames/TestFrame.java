/*
 * Non-scalable frame with tool ID 11001 that loads frame1 button, picture and mask resources;
 * PicturesFramesCollection.initFrames never creates it, so it exists only where code constructs it
 * directly.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class TestFrame extends PicturesFrame {
    private static final int FRAME_ID = 11001;

    public TestFrame(Context context) {
        super(context);        
    }

    @Override
    public Drawable getButtonImage() {
       
        return m_context.getResources().getDrawable(
                R.drawable.frame1);
    }

    @Override
    public Bitmap getBitmap() {
       
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame_1_pic);
    }

    @Override
    public int getToolID() {
       
        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        // Like the picture, the mask is decoded again on each call, so each call returns a new
        // Bitmap.
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame1_mask_pic);
    }

}

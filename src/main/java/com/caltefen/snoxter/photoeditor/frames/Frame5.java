/*
 * Scalable frame with tool ID 5 that loads its button, picture and mask from the frame5 resources;
 * PicturesFramesCollection places it at position 17.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame5 extends PicturesFrame {
    private static final int FRAME_ID = 5;

    public Frame5(Context context) {
        super(context);
        // Replaces the false default set by PicturesFrame, so isScalable() reports true for this
        // frame.
        m_scalable = true;
    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame5_btn);
    }

    @Override
    public Bitmap getBitmap() {

        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame_5_pic);
    }

    @Override
    public int getToolID() {

        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame5_mask_pic);
    }

}

/*
 * Scalable frame with tool ID 35 whose button, picture and mask come from the frame36_w resources;
 * PicturesFramesCollection places it at position 13.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame35 extends PicturesFrame {
    private static final int FRAME_ID = 35;

    public Frame35(Context context) {
        super(context);
        // Overrides the false default from PicturesFrame after the base constructor has run, so
        // isScalable() returns true for this frame.
        m_scalable = true;

    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame36_w_btn);
    }

    @Override
    public Bitmap getBitmap() {

        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame36_w_pic);
    }

    @Override
    public int getToolID() {

        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame36_w_mask_pic);
    }

}

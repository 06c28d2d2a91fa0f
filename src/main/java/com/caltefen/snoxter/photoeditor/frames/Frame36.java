/*
 * Scalable frame with tool ID 36 that loads its button, picture and mask from the frame36
 * resources; PicturesFramesCollection places it at position 11.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame36 extends PicturesFrame {
    private static final int FRAME_ID = 36;

    public Frame36(Context context) {
        super(context);
        // Must follow super(context), since the base class field starts as false and this line is
        // what makes isScalable() return true.
        m_scalable = true;
    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame36_btn);
    }

    @Override
    public Bitmap getBitmap() {

        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame36_pic);
    }

    @Override
    public int getToolID() {

        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame36_mask_pic);
    }

}

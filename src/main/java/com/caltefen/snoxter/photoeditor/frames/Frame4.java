/*
 * Non-scalable frame with tool ID 4 that loads its button, picture and mask from the frame4
 * resources; PicturesFramesCollection places it at position 2.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame4 extends PicturesFrame {
    private static final int FRAME_ID = 4;

    public Frame4(Context context) {
        super(context);
    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame4_btn);
    }

    @Override
    public Bitmap getBitmap() {

        // Frame32 decodes this same resource, so both frames show the same picture under different
        // IDs.
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame_4_pic);
    }

    @Override
    public int getToolID() {

        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame4_mask_pic);
    }

}

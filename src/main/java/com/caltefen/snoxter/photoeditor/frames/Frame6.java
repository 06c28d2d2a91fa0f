/*
 * Non-scalable frame with tool ID 6 that loads its button, picture and mask from the frame6
 * resources; PicturesFramesCollection places it at position 10.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame6 extends PicturesFrame {
    private static final int FRAME_ID = 6;

    public Frame6(Context context) {
        super(context);
    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame6_btn);
    }

    @Override
    public Bitmap getBitmap() {

        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame_6_pic);
    }

    @Override
    public int getToolID() {

        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        // Each call decodes a new mask Bitmap, with null from decodeResource if the image cannot
        // be read.
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame6_mask_pic);
    }

}

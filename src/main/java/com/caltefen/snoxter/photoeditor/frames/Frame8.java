/*
 * Non-scalable frame with tool ID 8 that loads its button, picture and mask from the frame8
 * resources; PicturesFramesCollection places it at position 19.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame8 extends PicturesFrame {
    private static final int FRAME_ID = 8;

    public Frame8(Context context) {
        super(context);
    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame8_btn);
    }

    @Override
    public Bitmap getBitmap() {

        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame_8_pic);
    }

    @Override
    public int getToolID() {

        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        // Decoded separately from the picture on each call, so the picture and its mask are two
        // independent Bitmaps.
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame8_mask_pic);
    }

}

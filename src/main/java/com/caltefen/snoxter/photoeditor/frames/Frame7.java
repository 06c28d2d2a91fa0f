/*
 * Non-scalable frame with tool ID 7 that loads its button, picture and mask from the frame7
 * resources; PicturesFramesCollection places it at position 18.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame7 extends PicturesFrame {
    private static final int FRAME_ID = 7;

    public Frame7(Context context) {
        super(context);
    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame7_btn);
    }

    @Override
    public Bitmap getBitmap() {

        // A new Bitmap is decoded on every call, so repeated calls cost a full decode each time.
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame_7_pic);
    }

    @Override
    public int getToolID() {

        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame7_mask_pic);
    }

}

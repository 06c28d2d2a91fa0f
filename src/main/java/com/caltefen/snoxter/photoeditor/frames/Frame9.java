/*
 * Non-scalable frame with tool ID 9 that loads its button, picture and mask from the frame9
 * resources; PicturesFramesCollection places it at position 5.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame9 extends PicturesFrame {
    private static final int FRAME_ID = 9;

    public Frame9(Context context) {
        super(context);
    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame9_btn);
    }

    @Override
    public Bitmap getBitmap() {

        // Every call decodes the resource again and hands the caller a new Bitmap.
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame_9_pic);
    }

    @Override
    public int getToolID() {

        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame9_mask_pic);
    }

}

/*
 * Non-scalable frame with tool ID 34 that serves the frame33_w button, picture and mask resources;
 * PicturesFramesCollection places it at position 6.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame34 extends PicturesFrame {
    private static final int FRAME_ID = 34;

    public Frame34(Context context) {
        super(context);
    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame33_w_btn);
    }

    @Override
    public Bitmap getBitmap() {

        // Decoded from the resource on every call, so a caller that needs the picture repeatedly
        // must keep the returned Bitmap itself.
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame33_w_pic);
    }

    @Override
    public int getToolID() {

        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame33_w_mask_pic);
    }

}

/*
 * Plain, non-scalable frame with tool ID 33 that loads its button, picture and matching mask from
 * frame33 resources; PicturesFramesCollection creates it at position 4.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame33 extends PicturesFrame {
    private static final int FRAME_ID = 33;

    public Frame33(Context context) {
        super(context);
    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame33_btn);
    }

    @Override
    public Bitmap getBitmap() {

        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame33_pic);
    }

    @Override
    public int getToolID() {

        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        // The mask is a separate resource from the picture, so each call decodes it independently
        // of getBitmap and returns a new Bitmap.
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame33_mask_pic);
    }

}

/*
 * Scalable frame with tool ID 32 that reuses the button, picture and mask resources of Frame4; it
 * differs from Frame4 only in its ID and in reporting isScalable() as true, and sits at position
 * 35 of the collection.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame32 extends PicturesFrame {
    private static final int FRAME_ID = 32;

    public Frame32(Context context) {
        super(context);
        // Set after super() because PicturesFrame initialises m_scalable to false, so isScalable()
        // reports true only through this assignment.
        m_scalable = true;

    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame4_btn);
    }

    @Override
    public Bitmap getBitmap() {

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

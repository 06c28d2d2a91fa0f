/*
 * Premium frame whose button, picture and mask come from the frame38 resources, built with the
 * shared purchase flag at position 36 of PicturesFramesCollection.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame38 extends PremiumPicturesFrame {
    /**
     * getToolID returns this value, so a lookup through getFrameByID uses 37 for this frame, not
     * the number in the class name.
     */
    private static final int FRAME_ID = 37;

    public Frame38(Context context, boolean hasBeenBought) {
        super(context,hasBeenBought);
    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame38_btn);
    }

    @Override
    public Bitmap getBitmap() {

        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame38_pic);
    }

    @Override
    public int getToolID() {

        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame38_mask_pic);
    }

}

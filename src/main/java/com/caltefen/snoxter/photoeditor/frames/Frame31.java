/*
 * Premium frame with tool ID 31 that loads its button icon, frame picture and mask picture from
 * app resources and hands the purchase flag to PremiumPicturesFrame; PicturesFramesCollection
 * builds it at position 34.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class Frame31 extends PremiumPicturesFrame {
    private static final int FRAME_ID = 31;

    public Frame31(Context context, boolean hasBeenBought) {
        super(context, hasBeenBought);
    }

    @Override
    public Drawable getButtonImage() {

        return m_context.getResources().getDrawable(
                R.drawable.photoeditor_frame31_btn);
    }

    @Override
    public Bitmap getBitmap() {

        // Each call decodes a new Bitmap from the resource, so nothing is cached here and the
        // caller holds the result; decodeResource gives null if the image cannot be decoded.
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame31_pic);
    }

    @Override
    public int getToolID() {

        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        return BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.frame31_mask_pic);
    }

}

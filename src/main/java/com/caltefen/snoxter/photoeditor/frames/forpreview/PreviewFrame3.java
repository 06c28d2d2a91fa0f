/*
 * Supplies the frame with tool ID 3, which the preview collection places in slot 1. It provides a
 * button drawable, a frame bitmap and a matching mask bitmap, all loaded from resources through
 * the inherited m_context.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame3 extends PicturesFrame {
    private final static int FRAME_ID =3;

    public PreviewFrame3(Context context) {
        super(context);
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame3_btn);
    }

    /**
     * BitmapFactory decodes a new Bitmap on each call and returns null if the resource cannot be
     * decoded.
     */
    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame3_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    public Bitmap getMask() {
        return   BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame3_mask_200);
    }

}

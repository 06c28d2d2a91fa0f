/*
 * Supplies the frame with tool ID 16, which the preview collection places in slot 9. It provides a
 * button drawable, a frame image and a mask, all loaded from resources through the inherited
 * m_context.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame16 extends PicturesFrame {
    private final static int FRAME_ID =16;

    public PreviewFrame16(Context context) {
        super(context);
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame16_btn);
    }

    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame16_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    /**
     * The mask comes from the frame16_mask_200 resource and is decoded again on every call.
     */
    public Bitmap getMask() {
        return  BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame16_mask_200);
    }

}

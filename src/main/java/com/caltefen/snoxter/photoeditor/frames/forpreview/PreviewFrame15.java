/*
 * Supplies the frame with tool ID 15, which the preview collection places in slot 8. It provides a
 * button drawable, a frame bitmap and a mask bitmap, all read from app resources through the
 * inherited context.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame15 extends PicturesFrame {
    private final static int FRAME_ID =15;

    public PreviewFrame15(Context context) {
        super(context);
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame15_btn);
    }

    /**
     * Each call decodes the resource again and returns a new Bitmap, so callers that need it
     * repeatedly should keep the result.
     */
    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame15_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    public Bitmap getMask() {
        return  BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame15_mask_200);
    }

}

/*
 * Supplies the frame with tool ID 33, which the preview collection places in slot 11. It provides
 * a button drawable, a frame bitmap and a mask bitmap, all read from app resources through the
 * inherited context.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame33 extends PicturesFrame {
    private final static int FRAME_ID =33;

    public PreviewFrame33(Context context) {
        super(context);
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame33_btn);
    }

    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame33_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    /**
     * Decodes the frame33_mask_200 resource again on every call, so each caller gets its own
     * Bitmap.
     */
    public Bitmap getMask() {
        return   BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame33_mask_200);
    }

}

/*
 * Supplies the frame with tool ID 9, which the preview collection places in slot 5. It provides a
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

public class PreviewFrame9 extends PicturesFrame {
    /**
     * getToolID returns this value, so getFrameByID(9) finds this frame in slot 5.
     */
    private final static int FRAME_ID =9;

    public PreviewFrame9(Context context) {
        super(context);
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame9_btn);
    }

    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame9_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    public Bitmap getMask() {
        return   BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame9_mask_200);
    }

}

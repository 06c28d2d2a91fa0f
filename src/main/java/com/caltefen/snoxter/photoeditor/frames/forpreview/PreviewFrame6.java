/*
 * Supplies the frame with tool ID 6, which the preview collection places in slot 4. It provides a
 * button drawable, a frame bitmap and a mask bitmap, all read from resources through the inherited
 * context.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame6 extends PicturesFrame {
    private final static int FRAME_ID =6;

    public PreviewFrame6(Context context) {
        super(context);
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame6_btn);
    }

    /**
     * Returns a newly decoded Bitmap on every call rather than a cached one.
     */
    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame6_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    public Bitmap getMask() {
        return  BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame6_mask_200);
    }

}

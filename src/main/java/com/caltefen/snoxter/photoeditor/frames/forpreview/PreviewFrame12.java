/*
 * Supplies the frame with tool ID 12, which the preview collection places in slot 7. It provides a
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

public class PreviewFrame12 extends PicturesFrame {
    /**
     * getToolID returns this value, and getFrameByID in the collection matches against it.
     */
    private final static int FRAME_ID =12;

    public PreviewFrame12(Context context) {
        super(context);
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame12_btn);
    }

    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame12_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    public Bitmap getMask() {
        return   BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame12_mask_200);
    }

}

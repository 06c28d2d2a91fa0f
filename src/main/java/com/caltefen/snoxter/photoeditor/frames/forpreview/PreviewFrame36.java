/*
 * Supplies the frame with tool ID 36, which the preview collection places in slot 14. Its
 * constructor sets the inherited scalable flag, and its button, image and mask come from the
 * frame36 drawables without the _w suffix.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame36 extends PicturesFrame {
    private final static int FRAME_ID =36;

    public PreviewFrame36(Context context) {
        super(context);
        // Sets the inherited m_scalable field; the value itself is defined in PicturesFrame.
        m_scalable = true;
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame36_btn);
    }

    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame36_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    public Bitmap getMask() {
        return   BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame36_mask_200);
    }

}

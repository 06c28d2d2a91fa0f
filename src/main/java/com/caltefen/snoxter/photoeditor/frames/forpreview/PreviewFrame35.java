/*
 * Supplies the frame with tool ID 35, which the preview collection places in slot 13. Its button,
 * image and mask are loaded from the frame36_w drawables, and its constructor sets the inherited
 * scalable flag.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame35 extends PicturesFrame {
    private final static int FRAME_ID =35;

    public PreviewFrame35(Context context) {
        super(context);
        // Sets the inherited m_scalable field, like the frames with IDs 2, 26 and 36.
        m_scalable = true;
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame36_w_btn);
    }

    /**
     * Decodes frame36_w_200 on each call; the result is null if decoding fails.
     */
    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame36_w_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    public Bitmap getMask() {
        return   BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame36_w_mask_200);
    }

}

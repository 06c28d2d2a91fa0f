/*
 * Supplies the frame with tool ID 34, which the preview collection places in slot 12. Its button,
 * image and mask come from the frame33_w drawables, so they look up different resources from the
 * ID 33 frame.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame34 extends PicturesFrame {
    private final static int FRAME_ID =34;

    public PreviewFrame34(Context context) {
        super(context);
    }

    public Drawable getButtonImage() {
        // Loads the photoeditor_frame33_w_btn drawable, which getFrameByID(34) callers will
        // receive through this frame.
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame33_w_btn);
    }

    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame33_w_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    public Bitmap getMask() {
        return   BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame33_w_mask_200);
    }

}

/*
 * Supplies the frame with tool ID 2, which the preview collection places in slot 0. Its
 * constructor also sets the inherited scalable flag. It provides a button drawable, a frame bitmap
 * and a mask bitmap, all loaded from resources.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame2 extends PicturesFrame {
    private final static int FRAME_ID =2;

    public PreviewFrame2(Context context) {
        super(context);
        // Sets the inherited m_scalable field; frames whose constructors skip this line keep
        // whatever value PicturesFrame gives it.
        m_scalable = true;
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame2_btn);
    }

    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame2_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    public Bitmap getMask() {
        return  BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame2_mask_200);
    }

}

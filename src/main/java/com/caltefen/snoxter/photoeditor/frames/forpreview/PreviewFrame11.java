/*
 * Supplies the frame with tool ID 11, which the preview collection places in slot 6. It provides a
 * button drawable for the picker, plus a frame image and its mask, both decoded from resources
 * through the inherited context.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame11 extends PicturesFrame {
    private final static int FRAME_ID =11;

    public PreviewFrame11(Context context) {
        super(context);
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame11_btn);
    }

    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame11_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    /**
     * Decodes a new Bitmap on each call; BitmapFactory returns null if the resource cannot be
     * decoded.
     */
    public Bitmap getMask() {
        return   BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame11_mask_200);
    }

}

/*
 * Supplies the frame with tool ID 5, which the preview collection places in slot 3. It provides a
 * button drawable, a frame image and a mask, all loaded from app resources through the inherited
 * m_context.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame5 extends PicturesFrame {
    private final static int FRAME_ID =5;

    public PreviewFrame5(Context context) {
        super(context);
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame5_btn);
    }

    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame5_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    public Bitmap getMask() {
        // Each call decodes the frame5_mask_200 resource anew; BitmapFactory yields null if it
        // cannot decode it.
        return  BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame5_mask_200);
    }

}

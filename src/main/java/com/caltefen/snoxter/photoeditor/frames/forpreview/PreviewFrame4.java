/*
 * Supplies the frame with tool ID 4, which the preview collection places in slot 2. It provides a
 * button drawable for the picker, plus a frame bitmap and a mask bitmap, both decoded from
 * resources through the inherited context.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame4 extends PicturesFrame {
    /**
     * The slot and the ID differ: getFrameByNum(2) and getFrameByID(4) both return this frame.
     */
    private final static int FRAME_ID =4;

    public PreviewFrame4(Context context) {
        super(context);
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame4_btn);
    }

    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame4_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    public Bitmap getMask() {
        return   BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame4_mask_200);
    }

}

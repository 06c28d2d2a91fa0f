/*
 * Supplies the frame with tool ID 26. The preview collection places it last, in slot 15, even
 * though its ID is not the highest. Its constructor sets the inherited scalable flag, and the
 * frame and mask images are decoded from resources.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.PicturesFrame;

public class PreviewFrame26 extends PicturesFrame {
    private final static int FRAME_ID =26;

    public PreviewFrame26(Context context) {
        super(context);
        // Sets the inherited m_scalable field, as the frames with IDs 2, 35 and 36 also do.
        m_scalable = true;
    }

    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame26_btn);
    }

    public android.graphics.Bitmap getBitmap() {
       return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame26_200);
    }

    public int getToolID() {
        return FRAME_ID;
    }

    public Bitmap getMask() {
        return  BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame26_mask_200);
    }

}

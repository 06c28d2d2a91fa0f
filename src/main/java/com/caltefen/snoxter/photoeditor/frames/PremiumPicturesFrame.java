/*
 * Base for frames that may need buying. It fixes the purchase flag at construction, marks itself
 * premium and supplies the coin icon. Its image and ID methods return null or 0 until a subclass
 * overrides them.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.caltefen.snoxter.R;

public class PremiumPicturesFrame extends PicturesFrame implements
        IPremiumPictureFrame {

    protected boolean m_hasBeenBought = false;

    public PremiumPicturesFrame(Context context, boolean hasBeenBought) {
        super(context);
        // The flag is never re-read, so a new purchase shows only on frames rebuilt by
        // PicturesFramesCollection.updateFrames.
        m_hasBeenBought = hasBeenBought;
        m_isPremium = true;

    }

    @Override
    public boolean hasBeenBought() {
        return m_hasBeenBought;
    }

    @Override
    public Drawable getCoinIcon() {
        return m_context.getResources().getDrawable(R.drawable.coin);
    }

    @Override
    public Drawable getButtonImage() {

        return null;
    }

    @Override
    public int getToolID() {

        return 0;
    }

    @Override
    public Bitmap getBitmap() {

        return null;
    }

    @Override
    public Bitmap getMask() {
        return null;
    }

}

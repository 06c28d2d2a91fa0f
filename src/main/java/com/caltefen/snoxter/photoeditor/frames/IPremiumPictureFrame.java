/*
 * Premium frame contract that adds the purchase state and a coin icon.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.graphics.drawable.Drawable;

public interface IPremiumPictureFrame extends IPicturesFrame {

    public boolean hasBeenBought();

    public Drawable getCoinIcon();
}

/*
 * Shared base for frames that holds the Context used to load resources, the selection state, and
 * the scalable and premium flags, which subclasses may set in their constructors; the images and
 * the ID are supplied by subclasses.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;

public abstract class PicturesFrame implements IPicturesFrame, IGLPicturesFrame {

    protected Context m_context;
    protected boolean m_isSelected;
    protected boolean m_scalable = false;
    protected boolean m_isPremium = false;

    public PicturesFrame(Context context) {
        m_context = context;
    }

    @Override
    public boolean isSelected() {
        return m_isSelected;
    }

    @Override
    public void setSelected(boolean show) {
        m_isSelected = show;
    }

    @Override
    public boolean isScalable() {
        return m_scalable;
    }
    @Override
    public boolean isPremium() {
        return m_isPremium;
    }

}

/*
 * Builds a fixed set of sixteen preview frame objects, one per slot, and answers lookups either by
 * slot position or by each frame's tool ID. The constructor stores the context, then calls
 * updateFrames, which asks initFrames for slots 0 to 15 in order and fills a fresh Vector. Slot
 * position and tool ID are different numbers: slot 0 holds the frame with ID 2, and slot 15 holds
 * ID 26.
 */
package com.caltefen.snoxter.photoeditor.frames.forpreview;

import android.content.Context;

import com.caltefen.snoxter.photoeditor.frames.IPicturesFrame;
import com.caltefen.snoxter.photoeditor.frames.IPicturesFramesCollection;

import java.util.Vector;

public class PicPreviewFramesCollection implements IPicturesFramesCollection {
	
    /**
     * Replaced as a whole by updateFrames, so readers always see the Vector that was assigned
     * last.
     */
    private Vector<IPicturesFrame> m_framesArray;
	private Context m_context;
	/**
	 * Sets both how many slots are built and the upper bound checked in getFrameByNum; it must
	 * match the cases in initFrames.
	 */
	protected final int FRAMES_COUNT = 16;
	
	public PicPreviewFramesCollection(Context context) {
		m_context = context;
		// The context has to be stored first, because every frame constructor called from
		// initFrames receives m_context.
		updateFrames();
	}		
	

	/**
	 * Maps a slot to a new frame instance; any index outside 0 to 15 falls to the default case and
	 * yields null.
	 */
	protected IPicturesFrame initFrames(int i) {
	    IPicturesFrame frame = null;
	    
	    switch (i) {
            case 0: {
                frame = new PreviewFrame2(m_context);
                break;}
            case 1: {
                frame = new PreviewFrame3(m_context);
                break;}
            case 2: {
                frame = new PreviewFrame4(m_context);
                break;}
            case 3: {
                frame = new PreviewFrame5(m_context);
                break;}
            case 4: {
                frame = new PreviewFrame6(m_context);
                break;}
            case 5: {
                frame = new PreviewFrame9(m_context);
                break;}
            case 6: {
                frame = new PreviewFrame11(m_context);
                break;}
            case 7: {
                frame = new PreviewFrame12(m_context);
                break;}
            case 8: {
                frame = new PreviewFrame15(m_context);
                break;}
            case 9: {
                frame = new PreviewFrame16(m_context);
                break;}
            case 10: {
                frame = new PreviewFrame17(m_context);
                break;}
            case 11: {
                frame = new PreviewFrame33(m_context);
                break;}
            case 12: {
                frame = new PreviewFrame34(m_context);
                break;}
            case 13: {
                frame = new PreviewFrame35(m_context);
                break;}
            case 14: {
                frame = new PreviewFrame36(m_context);
                break;}
            case 15: {
                frame = new PreviewFrame26(m_context);
                break;}
            default:
                break;
        }
        
        return frame;
    }

	public int getToolCount() {
		return FRAMES_COUNT;
	}

	public IPicturesFrame getFrameByNum(int num) {
        // Only the upper bound is checked: num 16 returns null, while a negative num goes on to
        // Vector.get, which throws ArrayIndexOutOfBoundsException.
        if (num>=FRAMES_COUNT) {return null;}

        return m_framesArray.get(num);
	}

	public IPicturesFrame getFrameByID(int id) {
        IPicturesFrame frame = null;

        // Linear scan that returns the first frame whose getToolID equals id, or null if none
        // does; for example, getFrameByID(34) returns the entry in slot 12.
        for (int i=0; i < m_framesArray.size(); i++) {
            if (m_framesArray.get(i).getToolID() == id) {
                frame = m_framesArray.get(i);
                break;
            }
        }
        return frame;
	}

    public void updateFrames() {
        // Builds a new Vector rather than clearing the old one, so each call constructs sixteen
        // new frame objects.
        m_framesArray = new Vector<IPicturesFrame>(FRAMES_COUNT);

        for (int i = 0; i < FRAMES_COUNT; i++) {           
            m_framesArray.add(initFrames(i));
        }
    }
    
    
	
}

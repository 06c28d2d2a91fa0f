/*
 * Builds and holds a fixed list of 37 frames. The constructor calls updateFrames, which first
 * reads the premium-purchase flag from SharedPreferences and then fills the vector by calling
 * initFrames for each position from 0 to 36, so each premium frame is created with the current
 * flag. Callers then fetch frames by position through getFrameByNum or by tool ID through
 * getFrameByID.
 */
package com.caltefen.snoxter.photoeditor.frames;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltefen.snoxter.R;

import java.util.Vector;

public class PicturesFramesCollection implements IPicturesFramesCollection {
	private Vector<IPicturesFrame> m_framesArray;
	/**
	 * Must match the cases in initFrames (0 to 36); a larger count would store null entries that
	 * getFrameByID would dereference, and a smaller one would drop the last frames.
	 */
	protected final int FRAMES_COUNT = 37;
	private Context m_context;
    private boolean m_frmsBought;

	public PicturesFramesCollection(Context context) {
		m_context = context;
        updateFrames();
		
	}

	/**
	 * Maps a list position to a new frame instance, so the order of this switch, not the frame ID,
	 * decides where each frame appears. Premium frames receive m_frmsBought, which must therefore
	 * be loaded before this runs. Numbers outside 0 to 36 match no case and return null.
	 */
	protected IPicturesFrame initFrames(int frameNumber) {
		IPicturesFrame frame = null;
		switch (frameNumber) {
			case 0:
				frame = new Frame17(m_context);
				break;
			case 1:
				frame = new Frame16(m_context);
				break;
			case 2:
				frame = new Frame4(m_context);
				break;
			case 3:
				frame = new Frame26(m_context);
				break;
			case 4:
				frame = new Frame33(m_context);
				break;
			case 5:
				frame = new Frame9(m_context);
				break;
			case 6:
				frame = new Frame34(m_context);
				break;
			case 7:
				frame = new Frame22(m_context,m_frmsBought);
				break;
			case 8:
				frame = new Frame23(m_context,m_frmsBought);
				break;
			case 9:
				frame = new Frame12(m_context);
				break;
			case 10:
				frame = new Frame6(m_context);
				break;
			case 11:
				frame = new Frame36(m_context);
				break;
			case 12:
				frame = new Frame24(m_context,m_frmsBought);
				break;
			case 13:
				frame = new Frame35(m_context);
				break;
			case 14:
				frame = new Frame28(m_context,m_frmsBought);
				break;
			case 15:
				frame = new Frame1(m_context);
				break;
			case 16:
				frame = new Frame2(m_context);
				break;
			case 17:
				frame = new Frame5(m_context);
				break;
			case 18:
				frame = new Frame7(m_context);
				break;
			case 19:
				frame = new Frame8(m_context);
				break;
			case 20:
				frame = new Frame10(m_context);
				break;
			case 21:
				frame = new Frame11(m_context);
				break;
			case 22:
				frame = new Frame13(m_context);
				break;
			case 23:
				frame = new Frame14(m_context);
				break;
			case 24:
				frame = new Frame3(m_context);
				break;
			case 25:
				frame = new Frame15(m_context);
				break;
			case 26:
				frame = new Frame18(m_context);
				break;
			case 27:
				frame = new Frame19(m_context);
				break;
			case 28:
				frame = new Frame20(m_context);
				break;
			case 29:
				frame = new Frame21(m_context);
				break;
			case 30:
				frame = new Frame25(m_context,m_frmsBought);
				break;
            case 31:
                frame = new Frame27(m_context, m_frmsBought);
                break;
			case 32:
				frame = new Frame29(m_context,m_frmsBought);
				break;
			case 33:
				frame = new Frame30(m_context,m_frmsBought);
				break;
			case 34:
				frame = new Frame31(m_context,m_frmsBought);
				break;
			case 35:
				frame = new Frame32(m_context);
				break;
			case 36:
				frame = new Frame38(m_context,m_frmsBought);
				break;

		}
		return frame;
	}

	@Override
	public int getToolCount() {
		return FRAMES_COUNT;
	}

	@Override
	public IPicturesFrame getFrameByNum(int frameNum) {
		// Positions at or beyond FRAMES_COUNT return null, while a negative position reaches
		// Vector.get and throws ArrayIndexOutOfBoundsException.
		return (frameNum >= FRAMES_COUNT) ? null : m_framesArray.get(frameNum);
	}

	@Override
	public IPicturesFrame getFrameByID(int id) {
		IPicturesFrame frameByID = null;
		// Scans in list order and returns the first frame whose getToolID matches, or null if none
		// does; for example Frame38 reports 37, so a lookup of 37 can match it at position 36.
		for (int i = 0; i < m_framesArray.size(); i++) {
			if (m_framesArray.get(i).getToolID() == id) {
				frameByID = m_framesArray.get(i);
				break;
			}
		}
		return frameByID;
	}

	@Override
	public void updateFrames() {

        String PREMIUM_FRAMES_SETTINGS = m_context
                .getString(R.string.premium_frames_settings);

        String KEY = m_context
                .getString(R.string.premium_frames_bought_key);

        SharedPreferences pref = m_context.getSharedPreferences(
                PREMIUM_FRAMES_SETTINGS, Context.MODE_PRIVATE);

        // A missing key defaults to false, so premium frames count as unbought until the
        // preference holds true.
        m_frmsBought = pref.getBoolean(KEY, false);

		// A new vector of new frame objects replaces the old one, so selection state set on
		// earlier instances is lost and frames that callers still hold no longer belong to the
		// collection.
		m_framesArray = new Vector<IPicturesFrame>(FRAMES_COUNT);
		for (int i = 0; i < FRAMES_COUNT; i++)
			m_framesArray.add(initFrames(i));

	}

}

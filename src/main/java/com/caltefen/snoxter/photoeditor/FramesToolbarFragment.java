/*
 * Builds a row of frame buttons from the activity's frame collection and previews the chosen frame
 * on the picture through the activity's renderer. Child 0 of the row is the untagged no-frame
 * button, and every later child is a FrameLayout tagged with its IPicturesFrame, so onClick tells
 * the two apart by the tag alone. The selected frame ID travels in the fragment arguments. The
 * title fragment's done button shows only while a frame is previewed, and destroying the view
 * always removes the preview and its hint.
 */
package com.caltefen.snoxter.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.IPicturesFrame;
import com.caltefen.snoxter.photoeditor.frames.IPremiumPictureFrame;

/**
 * Toolbar of the frames: a button shows a frame on the picture (premium frames not bought carry a
 * coin), the first button takes it off; the title's apply button applies the frame shown.
 */
public class FramesToolbarFragment extends Fragment implements View.OnClickListener {
	private static final String CUR_FRAME_ID = "curframeid";
	private PhotoEditorActivity m_parentActivity;
	private LinearLayout m_buttons;

	/** curFrameID: the frame shown now, -1 for none */
	public static Fragment newInstance(int curFrameID) {
		// The ID goes into the arguments, not a field, so onCreateView still reads it after the
		// framework recreates the fragment.
		FramesToolbarFragment f = new FramesToolbarFragment();
		Bundle args = new Bundle();
		args.putInt(CUR_FRAME_ID, curFrameID);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_framestoolbar_fragment, container, false);
		m_buttons = (LinearLayout) v.findViewById(R.id.phedt_frames_buttons_lo);
		// With no stored value this falls back to -1, which selects the no-frame button below.
		int curFrameID = getArguments().getInt(CUR_FRAME_ID, -1);

		ImageView noFrameBtn = new ImageView(getActivity());
		noFrameBtn.setImageResource(R.drawable.photoeditor_frame0_btn);
		noFrameBtn.setOnClickListener(this);
		noFrameBtn.setSelected(curFrameID == -1);
		m_buttons.addView(noFrameBtn);

		// Buttons follow the collection's index order and come after the no-frame button.
		for (int i = 0; i < m_parentActivity.framesCollection.getToolCount(); i++) {
			IPicturesFrame frame = m_parentActivity.framesCollection.getFrameByNum(i);
			FrameLayout btn = new FrameLayout(getActivity());
			ImageView picture = new ImageView(getActivity());
			picture.setImageDrawable(frame.getButtonImage());
			btn.addView(picture);
			// Only premium frames are cast to IPremiumPictureFrame; an unbought one gets a coin
			// icon laid top-right over its picture.
			if (frame.isPremium() && !((IPremiumPictureFrame) frame).hasBeenBought()) {
				ImageView coin = new ImageView(getActivity());
				coin.setImageDrawable(((IPremiumPictureFrame) frame).getCoinIcon());
				btn.addView(coin, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			}
			// onClick reads this tag back to find the frame.
			btn.setTag(frame);
			btn.setOnClickListener(this);
			btn.setSelected(frame.getToolID() == curFrameID);
			m_buttons.addView(btn);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		// Exactly one child ends up selected, the clicked one.
		for (int i = 0; i < m_buttons.getChildCount(); i++) {
			m_buttons.getChildAt(i).setSelected(m_buttons.getChildAt(i) == v);
		}
		IPicturesFrame frame = (IPicturesFrame) v.getTag();
		if (frame == null) {
			m_parentActivity.pictureRenderer.hideFrame();
		} else {
			m_parentActivity.pictureRenderer.showFrame(frame);
			m_parentActivity.showPhotoeditorFrameHint();
		}
		((ToolbarTitleFragment) m_parentActivity.getSupportFragmentManager()
				.findFragmentById(R.id.phedt_title_container)).doneBtn
				.setVisibility(frame == null ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onDestroyView() {
		m_parentActivity.pictureRenderer.hideFrame();
		m_parentActivity.hideFrameHint();
		super.onDestroyView();
	}
}

/*
 * Sends each of four buttons to the activity's pictureRotation, then shows the title's done button
 * only while the renderer reports a rotation change. The button views are kept as fields so
 * onClick can match the tapped view by identity. onDestroyView asks the renderer to discard the
 * rotation, which removes an unapplied change from the screen.
 */
package com.caltefen.snoxter.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.snoxter.R;

/**
 * Toolbar that turns the picture by quarter turns and flips it; the changes show at once and the
 * title's apply button records them. Leaving without applying drops them.
 */
public class RotationToolbarFragment extends Fragment implements View.OnClickListener {
	private PhotoEditorActivity m_parentActivity;
	private View m_rotateLeftBtn;
	private View m_rotateRightBtn;
	private View m_hFlipBtn;
	private View m_vFlipBtn;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_rotationtoolbar_fragment, container, false);
		m_rotateLeftBtn = v.findViewById(R.id.phedt_rotate_img_left_btn);
		m_rotateLeftBtn.setOnClickListener(this);
		m_rotateRightBtn = v.findViewById(R.id.phedt_rotate_img_right_btn);
		m_rotateRightBtn.setOnClickListener(this);
		m_hFlipBtn = v.findViewById(R.id.phedt_horiz_flip_img_btn);
		m_hFlipBtn.setOnClickListener(this);
		m_vFlipBtn = v.findViewById(R.id.phedt_vert_flip_img_btn);
		m_vFlipBtn.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// At most one branch runs; a view that matches none of the four still updates the done
		// button below.
		if (v == m_rotateLeftBtn) {
			m_parentActivity.pictureRotation.rotatePictureAnticlockwise();
		} else if (v == m_rotateRightBtn) {
			m_parentActivity.pictureRotation.rotataPictureClockwise();
		} else if (v == m_hFlipBtn) {
			m_parentActivity.pictureRotation.hFlipPicture();
		} else if (v == m_vFlipBtn) {
			m_parentActivity.pictureRotation.vFlipPicture();
		}
		((ToolbarTitleFragment) m_parentActivity.getSupportFragmentManager()
				.findFragmentById(R.id.phedt_title_container)).doneBtn
				.setVisibility(m_parentActivity.pictureRenderer.isRitationChanged() ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onDestroyView() {
		// Runs on every teardown of the view, so a rotation stays only if the done button has
		// recorded it before this point.
		m_parentActivity.pictureRenderer.discardRotation();
		super.onDestroyView();
	}
}

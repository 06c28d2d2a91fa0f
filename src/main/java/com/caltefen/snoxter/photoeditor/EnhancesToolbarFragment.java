/*
 * Builds one button per enhance from the activity's enhancesCollection and has the activity's
 * pictureRenderer try the chosen one. A click marks only that button as selected, replaces the
 * controls shown above the buttons, shows or hides the tilt hint for touch-managed enhances, and
 * shows the title's done button. Destroying the view discards the tried enhance.
 */
package com.caltefen.snoxter.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.snoxter.photoeditor.filters.touchmanaged.ITouchManagedEnhance;

/**
 * Toolbar of the enhances: a button tries an enhance and shows its own controls above the buttons
 * (tilt-shifts are set by touching the picture instead); the title's apply button adds it.
 */
public class EnhancesToolbarFragment extends Fragment implements View.OnClickListener {
	private PhotoEditorActivity m_parentActivity;
	private LinearLayout m_toolbar;
	private LinearLayout m_buttons;
	private View m_enhanceView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host is a PhotoEditorActivity; onCreateView and
		// onClick rely on this field.
		m_parentActivity = (PhotoEditorActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_toolbar_fragment, container, false);
		m_toolbar = (LinearLayout) v.findViewById(R.id.phedt_toolbar_lo);
		m_buttons = (LinearLayout) v.findViewById(R.id.phedt_toolbar_buttons_lo);

		for (int i = 0; i < m_parentActivity.enhancesCollection.getToolCount(); i++) {
			IPictureEnhance enhance = m_parentActivity.enhancesCollection.getFilterByNum(i);
			ImageView btn = new ImageView(getActivity());
			btn.setImageDrawable(enhance.getButtonImage());
			// The tag carries the enhance so onClick can recover it from the clicked view.
			btn.setTag(enhance);
			btn.setOnClickListener(this);
			m_buttons.addView(btn);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < m_buttons.getChildCount(); i++) {
			m_buttons.getChildAt(i).setSelected(m_buttons.getChildAt(i) == v);
		}
		IPictureEnhance enhance = (IPictureEnhance) v.getTag();
		m_parentActivity.pictureRenderer.applyEnhance(enhance);

		if (m_enhanceView != null) {
			// The previous enhance's controls are removed first so only one set shows at a time;
			// index 0 puts the new set above the buttons.
			m_toolbar.removeView(m_enhanceView);
		}
		m_enhanceView = enhance.getToolbar();
		if (m_enhanceView != null) {
			m_toolbar.addView(m_enhanceView, 0);
		}
		if (enhance instanceof ITouchManagedEnhance) {
			m_parentActivity.showPhotoeditorTiltHint();
		} else {
			m_parentActivity.hideTiltHint();
		}
		((ToolbarTitleFragment) m_parentActivity.getSupportFragmentManager()
				.findFragmentById(R.id.phedt_title_container)).doneBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroyView() {
		// Leaving the toolbar without pressing apply drops the tried enhance and hides the hint.
		m_parentActivity.pictureRenderer.discardFilter();
		m_parentActivity.hideTiltHint();
		super.onDestroyView();
	}
}

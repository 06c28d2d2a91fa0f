/*
 * Builds a cancel button followed by one button per filter from the activity's filtersCollection,
 * and drives the activity's pictureRenderer from their clicks. The title's done button shows only
 * while a filter is being tried, and destroying the view calls discardFilter.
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
import com.caltefen.snoxter.photoeditor.filters.IPicturesFilter;

/**
 * Toolbar of the one-shot filters: a button tries a filter on the picture, the first button takes it
 * off; the title's apply button adds the tried filter to the picture.
 */
public class FiltersToolbarFragment extends Fragment implements View.OnClickListener {
	private PhotoEditorActivity m_parentActivity;
	private LinearLayout m_buttons;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_toolbar_fragment, container, false);
		m_buttons = (LinearLayout) v.findViewById(R.id.phedt_toolbar_buttons_lo);

		// The cancel button has no tag, so onClick reads a null filter from it, and that null
		// selects the discard path.
		ImageView cancelBtn = new ImageView(getActivity());
		cancelBtn.setImageResource(R.drawable.photoeditor_cancel_filter_btn);
		cancelBtn.setOnClickListener(this);
		m_buttons.addView(cancelBtn);

		for (int i = 0; i < m_parentActivity.filtersCollection.getToolCount(); i++) {
			IPicturesFilter filter = m_parentActivity.filtersCollection.getFilterByNum(i);
			ImageView btn = new ImageView(getActivity());
			btn.setImageDrawable(filter.getButtonImage());
			btn.setTag(filter);
			btn.setOnClickListener(this);
			m_buttons.addView(btn);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		// The clicked button becomes selected and every other one, cancel included, is cleared.
		for (int i = 0; i < m_buttons.getChildCount(); i++) {
			m_buttons.getChildAt(i).setSelected(m_buttons.getChildAt(i) == v);
		}
		IPicturesFilter filter = (IPicturesFilter) v.getTag();
		// On cancel the done button is hidden, as there is then nothing to apply.
		if (filter == null) {
			m_parentActivity.pictureRenderer.discardFilter();
		} else {
			m_parentActivity.pictureRenderer.applyFilter(filter);
		}
		((ToolbarTitleFragment) m_parentActivity.getSupportFragmentManager()
				.findFragmentById(R.id.phedt_title_container)).doneBtn
				.setVisibility(filter == null ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onDestroyView() {
		// Leaving the toolbar drops whatever filter is being tried.
		m_parentActivity.pictureRenderer.discardFilter();
		super.onDestroyView();
	}
}

/*
 * Inflates the tip shown over the preview strip and wires its button to the activity's toolbar
 * manager. showHidePreviewToolbar toggles the preview toolbar, so a tap while the tip is shown
 * removes it.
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
 * The tip over the preview strip; tapping it hides it.
 */
public class PreviewToolbarFragment extends Fragment {
	private PhotoEditorActivity m_parentActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_gallarytip_btn, container, false);
		// The listener reads m_parentActivity at click time, which onAttach has already set before
		// the view exists.
		v.findViewById(R.id.phedt_gallary_tip_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_parentActivity.toolbarsManager.showHidePreviewToolbar();
			}
		});
		return v;
	}
}

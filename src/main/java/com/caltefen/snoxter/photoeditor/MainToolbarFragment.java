/*
 * Shows the editor's main row of buttons and sends each tap to the activity's IToolbarsManager,
 * which swaps in the matching editing toolbar. The activity and its manager are both taken in
 * onAttach, before onCreateView wires the listeners. onClick matches the tapped view against the
 * five stored buttons by identity. While the view exists, the image processor's preview gallery is
 * shown, if the activity has an image processor.
 */
package com.caltefen.snoxter.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltefen.snoxter.R;

/**
 * Main toolbar: each button opens one of the editing toolbars through the activity's toolbar
 * manager.
 */
public class MainToolbarFragment extends Fragment implements View.OnClickListener {
	/**
	 * Kept only so onClick can match the tapped view by reference.
	 */
	private ImageView m_showRotationToolbar;
	private ImageView m_showFramesToolbar;
	private ImageView m_showFilterToolbar;
	private ImageView m_showCropFrame;
	private ImageView m_showEnhancesToolbar;
	

	private PhotoEditorActivity m_parentActivity;
	/**
	 * Read once in onAttach, so a manager later swapped on the activity is not seen here.
	 */
	private PhotoEditorActivity.IToolbarsManager m_toolbarsMng;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The host must be a PhotoEditorActivity, otherwise this cast throws.
		m_parentActivity = (PhotoEditorActivity) activity;
		m_toolbarsMng = m_parentActivity.toolbarsManager;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.photoeditor_maintoolbar_fragment, container, false);
		
		// Each find result is used without a null check, so the layout must hold all five IDs.
		m_showRotationToolbar = (ImageView) v.findViewById(R.id.phedt_show_rotationtb_btn);
		m_showRotationToolbar.setOnClickListener(this);
		
		m_showFramesToolbar = (ImageView)  v.findViewById(R.id.phedt_show_framestb_btn);
		m_showFramesToolbar.setOnClickListener(this);

		m_showFilterToolbar = (ImageView)  v.findViewById(R.id.phedt_show_filterstb_btn);
		m_showFilterToolbar.setOnClickListener(this);
		
		m_showCropFrame = (ImageView) v.findViewById(R.id.phedt_show_cropframe_btn);
		m_showCropFrame.setOnClickListener(this);
		
		m_showEnhancesToolbar = (ImageView) v.findViewById(R.id.phedt_show_enchance_btn);
		m_showEnhancesToolbar.setOnClickListener(this);
		
		// The preview gallery is shown while this view exists and hidden again in onDestroyView;
		// keep the two calls paired.
		if(this.m_parentActivity.imageProcessor != null) {
			this.m_parentActivity.imageProcessor.showGallery();
		}
		
		return v;
	}

	@Override
	public void onClick(View v) {
		// An open preview toolbar is closed before another toolbar is shown.
		if(m_toolbarsMng.isPreviewToolbarShown())
			m_toolbarsMng.showHidePreviewToolbar();
		
		// These are separate ifs, but a view matches at most one button.
		if(v == m_showRotationToolbar) {
			m_toolbarsMng.showRotationToolbar();
		}
		if(v == m_showFramesToolbar) {
			m_toolbarsMng.showFramesToolbar();
		}
		if(v == m_showFilterToolbar) {
			m_toolbarsMng.showFiltersToolbar();
		}
		if(v == m_showCropFrame) {
			m_toolbarsMng.showCropToolbar();
		}
		if(v == m_showEnhancesToolbar) {
			m_toolbarsMng.showEnhancesToolbar();
		}
	}
	
	@Override
	public void onDestroyView(){
		// Checked for null again, as in onCreateView, so both calls are skipped when the activity
		// has no processor.
		if(this.m_parentActivity.imageProcessor != null) {
			this.m_parentActivity.imageProcessor.hideGallery();
		}
		super.onDestroyView();
	}
}

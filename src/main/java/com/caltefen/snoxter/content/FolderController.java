/*
 * Inflates the folder bar and exposes its spinner and cache button as public fields for the host
 * fragment to fill and wire.
 */
package com.caltefen.snoxter.content;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import com.caltefen.snoxter.R;

/**
 * The folder bar of the galleries and the misc files: the album spinner and the offline-cache
 * button. The host fragment fills both and listens to them.
 */
public class FolderController extends Fragment {

	public Spinner m_spinner;
	public ImageView m_cacheButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.folder_controller_layout, container, false);
		// Both fields stay null until onCreateView has run, so the host may reach them only after
		// the view exists.
		m_spinner = (Spinner) v.findViewById(R.id.images_gallery_spinner);
		m_cacheButton = (ImageView) v.findViewById(R.id.images_gallery_cach_button);
		return v;
	}
}

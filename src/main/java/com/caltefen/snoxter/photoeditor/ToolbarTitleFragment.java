/*
 * Shows the caption and apply button above an editing toolbar in the photo editor. newInstance
 * stores the toolbar id and whether the apply button starts visible; onCreateView sets that
 * visibility and onResume chooses the caption from the stored id. Tapping apply commits the
 * current toolbar's edit, chosen by the activity's current toolbar id rather than the argument,
 * then returns the editor to its main view. onAttach sets the parent activity before the other
 * callbacks use it.
 */
package com.caltefen.snoxter.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.frames.IPicturesFrame;
import com.caltefen.snoxter.photoeditor.frames.IPremiumPictureFrame;

public class ToolbarTitleFragment extends Fragment
{
	private static final String BUTTON_STATE = "btnstate";
	private static final String TB_ID_KEY = "tbID";
	private static final String SELLER_TAG = "SELLER_DLG_TAG";
	private static final String SHOW_BTN_KEY = "showbtn";
	public Button doneBtn;
	private TextView m_caption;
	private PhotoEditorActivity m_parentActivity;
	private Fragment m_currentToolbar;
 
	/**
	 * toolBarId selects the caption in onResume; ids other than those of the rotation, crop,
	 * filters, frames and enhances toolbars leave it unchanged.
	 */
	public static ToolbarTitleFragment newInstance(int toolBarId, boolean showAplyBtn)
	{
		ToolbarTitleFragment  tbTitel = new ToolbarTitleFragment();
		Bundle args = new Bundle();
		args.putInt(TB_ID_KEY, toolBarId);
		args.putBoolean(SHOW_BTN_KEY, showAplyBtn);
		tbTitel.setArguments(args);
		return tbTitel;
	}
 
	@Override
	public void onAttach(Activity activity)
	{		
		super.onAttach(activity);
		
		m_parentActivity = (PhotoEditorActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.photoeditor_toolbar_title_fragment, container, false);
		m_caption  =  (TextView)v.findViewById(R.id.phedt_toolbar_title_txt);
		
		doneBtn  = (Button)v.findViewById(R.id.phedt_apply_btn);
		
		// Saved visibility wins over the argument so the button keeps its state across recreation;
		// with neither, the layout's own visibility stays.
		if( savedInstanceState != null )
		{
			doneBtn.setVisibility( savedInstanceState.getInt( BUTTON_STATE, View.INVISIBLE ) );
		}else if( getArguments().getBoolean(SHOW_BTN_KEY, false) )
		{
			doneBtn.setVisibility(View.VISIBLE);  
		}
				
		doneBtn.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Apply the pending edit of the current toolbar
				
				switch( m_parentActivity.toolbarsManager.getCurrentToolbarID() )
				{
					case PhotoEditorActivity.TOOLBAR_ROTATION: 
					{
						m_parentActivity.pictureRenderer.applyRotation();						
						break;
					}
					
					case PhotoEditorActivity.TOOLBAR_CROP:
					{
						m_parentActivity.cropPicture.cropPicture();						
						// Assumes the current toolbar for TOOLBAR_CROP is a CropToolbarFragment; its
						// selection is cleared after cropping.
						CropToolbarFragment ctbf = (CropToolbarFragment)m_parentActivity.toolbarsManager.getCurrentToolbar();
						ctbf.clearSelection();						
						break;
					}
					case PhotoEditorActivity.TOOLBAR_FILTERS:
					case PhotoEditorActivity.TOOLBAR_ENHANCES:
					{
						// Save applied filter to internal filter chain
						if( m_parentActivity.pictureRenderer.isAppliedFilter() )
						{
							m_parentActivity.pictureRenderer.addAppliedFilterToChain();
						}						
						break;
					}
					// A premium frame that has not been bought shows the seller dialog and returns
					// early, so nothing is applied and the editor stays on this toolbar; a null
					// frame goes straight to backToMain.
					case 1004:
					{
						IPicturesFrame frame = m_parentActivity.pictureRenderer.getCurrentFrame();
						
						if( frame != null )
						{
							if( frame.isPremium() && !((IPremiumPictureFrame)frame).hasBeenBought() )
							{
								DialogFragment sellerDialog = new FramesSellerDialog();
								sellerDialog.show(m_parentActivity.getSupportFragmentManager(),	SELLER_TAG);
								return;
							}
							else
							{
								m_parentActivity.pictureRenderer.applyCurrentFrame();	
							}
						}
					}
				}

				// Reached for each case except the unbought premium frame, including ids that
				// match no case.
				m_parentActivity.backToMain();
			}
		});
		
		return v;
	}
 
	@Override
	public void onResume()
	{
		super.onResume();
		m_currentToolbar  =  m_parentActivity.toolbarsManager.getCurrentToolbar();
		// The caption comes from the argument id, not from the activity's current toolbar.
		int tbID  =  getArguments().getInt(TB_ID_KEY);
		
		switch(tbID)
		{
			case PhotoEditorActivity.TOOLBAR_ROTATION:
			{
				m_caption.setText(R.string.photoeditor_rotation_caption);
				break;
			}
			case PhotoEditorActivity.TOOLBAR_CROP:
			{
				m_caption.setText(R.string.photoeditor_crop_caption);
				break;
			}
			case PhotoEditorActivity.TOOLBAR_FILTERS:
			{
				m_caption.setText(R.string.photoeditor_filters_caption);
				break;
			}
			case PhotoEditorActivity.TOOLBAR_FRAMES:
			{
				m_caption.setText(R.string.photoeditor_frames_caption);
				break;
			}
			case PhotoEditorActivity.TOOLBAR_ENHANCES:
			{
				m_caption.setText(R.string.photoeditor_enhance_caption);
				break;
			}
		}
	}
 
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Before onCreateView the button is null and nothing is saved, so restoring falls back to
		// INVISIBLE.
		if( doneBtn != null )
		{
			outState.putInt( BUTTON_STATE, doneBtn.getVisibility());
		}
		
		super.onSaveInstanceState(outState);
	}
}

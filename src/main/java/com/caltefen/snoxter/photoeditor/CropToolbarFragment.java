/*
 * Provides the crop toolbar's six aspect-ratio buttons and forwards each tap to the activity's
 * ICropPicture to switch the crop framing. One click handler serves all six buttons. It deselects
 * the previous button, applies the matching framing, shows the title fragment's done button and
 * marks the tapped button selected. The chosen button's integer tag is saved in the instance state
 * and replayed through that handler when the view is recreated. The crop frame is hidden when the
 * view is destroyed or the selection is cleared.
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
import com.caltefen.snoxter.photoeditor.renderer.ICropPicture;

public class CropToolbarFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Bundle key for the selected button's framing id. The key is absent when no button was
	 * selected.
	 */
	private	static final String		CUR_BTN_KEY 		= "curbtn";
	/**
	 * Framing ids, stored as each button's tag and saved under CUR_BTN_KEY. They must stay
	 * distinct so that a restore maps back to exactly one button.
	 */
	private	static final int		FREE_FRAMING 		= 0;
	private	static final int		SQUARE_FRAMING 		= 1;
	private	static final int		R3x4_FRAMING 		= 2;
	private	static final int		R9x16_FRAMING		= 3;
	private	static final int		R4x3_FRAMING		= 4;
	private	static final int		R16x9_FRAMING		= 5;

	private	PhotoEditorActivity		m_parentActivity;

	private	ImageView				m_freeFramingBtn;
	private	ImageView				m_squareFramingBtn;
	private	ImageView				m_3x4FramingBtn;
	private	ImageView				m_9x16RectFramingBtn;
	private	ImageView				m_4x3FramingBtn;
	private	ImageView				m_16x9RectFramingBtn;
	/**
	 * The selected button, or null when none is selected. It drives both the saved state and the
	 * highlight reapplied in onResume.
	 */
	private	View					m_curView;

	private	ICropPicture			m_cropPicture;
	private	ICropPicture.CropRect	m_cropRect;


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast means this fragment can only attach to a PhotoEditorActivity; any other
		// activity makes it throw ClassCastException.
		m_parentActivity = (PhotoEditorActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(
				R.layout.photoeditor_croptoolbar_fragment,
				container,
				false);
		// Read when the view is created, so the activity must already have cropPicture set by
		// then.
		m_cropPicture  = m_parentActivity.cropPicture;

		m_freeFramingBtn = (ImageView) v.findViewById(R.id.phedt_free_framing_btn);
		m_freeFramingBtn.setOnClickListener(this);
		m_freeFramingBtn.setTag(FREE_FRAMING);

		m_squareFramingBtn = (ImageView) v.findViewById(R.id.phedt_square_framing_btn);
		m_squareFramingBtn.setOnClickListener(this);
		m_squareFramingBtn.setTag(SQUARE_FRAMING);

		m_3x4FramingBtn = (ImageView) v.findViewById(R.id.phedt_3x4_framing_btn);
		m_3x4FramingBtn.setOnClickListener(this);
		m_3x4FramingBtn.setTag(R3x4_FRAMING);

		m_9x16RectFramingBtn = (ImageView) v.findViewById(R.id.phedt_9x16_framing_btn);
		m_9x16RectFramingBtn.setOnClickListener(this);
		m_9x16RectFramingBtn.setTag(R9x16_FRAMING);

		m_4x3FramingBtn = (ImageView) v.findViewById(R.id.phedt_4x3_framing_btn);
		m_4x3FramingBtn.setOnClickListener(this);
		m_4x3FramingBtn.setTag(R4x3_FRAMING);

		m_16x9RectFramingBtn = (ImageView) v.findViewById(R.id.phedt_16x9_framing_btn);
		m_16x9RectFramingBtn.setOnClickListener(this);
		m_16x9RectFramingBtn.setTag(R16x9_FRAMING);


		// A missing key gives -1, which matches no case, so no button is chosen and nothing is
		// replayed.
		if (savedInstanceState != null)
		{
			int cur_btn =
					savedInstanceState.getInt(CUR_BTN_KEY, -1);
			switch (cur_btn)
			{
				case FREE_FRAMING:
				{
					m_curView = m_freeFramingBtn;
				}
				break;
				case SQUARE_FRAMING:
				{
					m_curView = m_squareFramingBtn;
				}
				break;
				case R3x4_FRAMING:
				{
					m_curView = m_3x4FramingBtn;
				}
				break;
				case R9x16_FRAMING:
				{
					m_curView = m_9x16RectFramingBtn;
				}
				break;
				case R4x3_FRAMING:
				{
					m_curView = m_4x3FramingBtn;
				}
				break;
				case R16x9_FRAMING:
				{
					m_curView = m_16x9RectFramingBtn;
				}
				break;
			}
			if (m_curView != null)
			{
				// Replaying the click reapplies the saved framing to the crop picture and shows
				// the done button again, not just the highlight.
				onClick(m_curView);
			}
		}

		return v;
	}

	@Override
	public void onClick(View v)
	{
		if (m_curView != null)
		{
			m_curView.setSelected(false);
		}
		if (v == m_freeFramingBtn)
		{
			m_cropPicture.setFreeFraming();
		} else if (v == m_squareFramingBtn)
		{
			m_cropPicture.setSquareFraming();
		} else if (v == m_3x4FramingBtn)
		{
			m_cropPicture.set3x4RectangleFraming();
		} else if (v == m_9x16RectFramingBtn)
		{
			m_cropPicture.set9x16RectangleFraming();
		} else if (v == m_4x3FramingBtn)
		{
			m_cropPicture.set4x3RectangleFraming();
		} else if (v == m_16x9RectFramingBtn)
		{
			m_cropPicture.set16x9RectangleFraming();
		}
		((ToolbarTitleFragment) m_parentActivity.getSupportFragmentManager().
				findFragmentById(R.id.phedt_title_container)).
			doneBtn.setVisibility(View.VISIBLE);
		// Reached only after the done button of the ToolbarTitleFragment in phedt_title_container
		// has been made visible. That fragment must therefore already be added whenever a button
		// is tapped or restored.
		m_curView = v;
		m_curView.setSelected(true);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (m_curView != null)
		{
			m_curView.setSelected(true);
		}
	}

	@Override
	public void onDestroyView()
	{
		// Hides the crop frame before the view is torn down so that the frame does not stay
		// visible without its toolbar.
		m_cropPicture.hideCropFrame();
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if (m_curView != null)
		{
			// The tag was set from an int in onCreateView, so the Integer cast holds for all six
			// buttons.
			outState.putInt(CUR_BTN_KEY, (Integer)m_curView.getTag());
		}
		super.onSaveInstanceState(outState);
	}	
	
	public void clearSelection()
	{
		if (m_curView != null)
		{
			m_cropPicture.hideCropFrame();
			m_curView.setSelected(false);
			// Clearing the reference means onSaveInstanceState stores no key, and a later restore
			// selects no button.
			m_curView = null;
		}
	}
}

/*
 * Runs the photo editor's title bar: undo and redo buttons, a done button that saves the picture
 * and, in uploader mode, a sharing-mode button that opens ShareDialog. Undo and redo enabling
 * follows the parent activity's operation history and renderer state. The sharing mode is held in
 * static s_sharingMode and m_selectedFriends, which the fragment, ShareDialog, its list adapter
 * and the friends-dialog callback all read and write. The mode picks the share icon from
 * m_sharingDrawables and the done label: "Save" for mode 0, "Save & Share" otherwise. onAttach
 * must run before onCreateView because it sets m_parentActivity, and the static view fields set in
 * onCreateView are what ShareDialog updates.
 */
package com.caltefen.snoxter.photoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.facebook.SelectedFriendsDialogFragment;
import com.caltefen.snoxter.facebook.SelectedFriendsDialogFragment.OnFriendsSelectedListener;
import com.caltefen.snoxter.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class TitleFragment extends Fragment implements OnClickListener, OnFriendsSelectedListener, PhotoEditorActivity.OnBackPressed
{	
	private final static String FRIENDS = "friends";
	private final static String FRIENDSPLUS = "friendsplus"; 
	private final static int SELECT_ACT_DLG = 0;
	private final static String DIALOG = "dialog";
	private final static String SELECTED_IN_UPLOAD_IMAGE = "selected in uploadImage()";
	/**
	 * Comma-separated friend ids kept across fragment instances; written by onFriendsSelected and
	 * split into a list in onCreateView.
	 */
	public static String m_selectedFriends;  
	/**
	 * Index into m_sharingDrawables and the adapter's arrays, so it must stay within 0..3; it
	 * starts at 3, the last drawable, and keeps its value across fragment instances because it is
	 * static.
	 */
	public static int s_sharingMode = 3;
	 
	View view;
	public RelativeLayout m_extendedTitle;
	/**
	 * These views are static so the static nested ShareDialog, which holds no reference to the
	 * fragment, can change their text and icons.
	 */
	static Button m_doneBtn;
	public ImageView undoBtn;
	public ImageView redoBtn;
	private Dialog m_dialog;
	static CheckBox m_fbCheckBox;
	static CheckBox m_saveToDevCheckBox;
	static ImageView m_shareBtn;			
	private OnFriendsSelectedListener m_friendsListener;
	private DialogFragment m_shareFragDiag; 
	static SelectedFriendsDialogFragment m_selFragDiag;
	
	/**
	 * Order matches the mode constants and the adapter's iconsArr, so a list position, a mode
	 * value and a drawable index are the same number.
	 */
	static int[] m_sharingDrawables = { 
		R.drawable.sharing_only_me, 
		R.drawable.sharing_all_friends, 
		R.drawable.sharing_selected, 
		R.drawable.sharing_friendsplus 
		};
	static final int SHARING_MODE_SELECTED_NOT_SHARING = 0;
	static final int SHARING_MODE_SELECTED_FRIENDS_ALL = 1;
	static final int SHARING_MODE_SELECTED_FRIENDS = 2;
	
	
	/**
	 * Static so ShareDialog and its listener can reach the activity without a fragment instance.
	 */
	static PhotoEditorActivity m_parentActivity;
		
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast fails with ClassCastException if the fragment is hosted by any other activity
		// type.
		m_parentActivity = (PhotoEditorActivity) activity;		
		// Registers this fragment so back presses first go to onPressedToHide.
		m_parentActivity.setOnBackPressed(this);		
		m_friendsListener = this;
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.photoeditor_title_fragment, container, false);
		
		m_doneBtn = (Button)view.findViewById(R.id.phedt_done_btn);
		m_doneBtn.setOnClickListener(this);
		m_doneBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.photoeditor_done_btn_corners));
		
		m_shareBtn = (ImageView)view.findViewById(R.id.photoeditor_title_fragment_ext_fb_lay_sharmode_iv);
		
		if (m_parentActivity.m_isUploader)
		{			
			m_fbCheckBox = (CheckBox) view.findViewById(R.id.photoeditor_title_fragment_ext_fb_lay_checkbox);  
			m_saveToDevCheckBox = (CheckBox) view.findViewById(R.id.photoeditor_title_fragment_ext_saveondevice_lay_checkbox);			
			m_fbCheckBox.setChecked(true);
			m_saveToDevCheckBox.setChecked(true);
			m_shareBtn.setVisibility(View.VISIBLE);
			
			// With the default mode 3 the button shows sharing_friendsplus until the user picks
			// another mode.
			m_shareBtn.setImageDrawable(getResources().getDrawable(m_sharingDrawables[s_sharingMode]));
			
			m_shareBtn.setOnClickListener(new OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					// Any dialog already shown under the "dialog" tag is removed in the same
					// transaction, so repeated taps leave one dialog; the back-stack entry lets
					// back close it.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Fragment prev = getFragmentManager().findFragmentByTag(DIALOG);
					if (prev != null)
					{
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					m_shareFragDiag = null;					
					m_shareFragDiag = ShareDialog.newInstance(m_parentActivity.getSharedPreferences("pref", 0).getString("fbtoken", "" ));
					m_shareFragDiag.show(ft, DIALOG);
				}
			});
			
			m_doneBtn.setText("Save & Share");
		}
		else
		{
			m_doneBtn.setText("DONE");
			m_shareBtn.setVisibility(View.INVISIBLE);
		}
		
		undoBtn = (ImageView)view.findViewById(R.id.phedit_undo_btn);
		undoBtn.setOnClickListener(this);
		redoBtn = (ImageView)view.findViewById(R.id.phedit_redo_btn);
		redoBtn.setOnClickListener(this);
		m_extendedTitle = (RelativeLayout)view.findViewById(R.id.phedt_title_lo_ext_main);
			
		// Arguments can only enable the buttons here; onResume then sets both from the operation
		// history.
		Bundle b = getArguments();
		if (b != null)
		{
			if (b.getBoolean("undo", false))
			{
				undoBtn.setEnabled(true);
			}
			if (b.getBoolean("redo", false))
			{
				redoBtn.setEnabled(true);
			}
		}
		
		ArrayList<String> friends;
		// For example "12,34" becomes ["12", "34"]; null or empty gives an empty list rather than
		// one empty id.
		if(m_selectedFriends != null && !m_selectedFriends.isEmpty())
		{
			friends = new ArrayList<String>(Arrays.asList(  m_selectedFriends.split("\\,")));
		}
		else
		{
			friends = new ArrayList <String>();
		}
		
		// Built each time the view is created and kept statically so ShareDialog's listener can
		// show it for the selected-friends mode; its result comes back through onFriendsSelected.
		m_selFragDiag = SelectedFriendsDialogFragment.newInstance(friends, null, s_sharingMode);
		m_selFragDiag.setOnFriendsListener(this);
				
		return view;
	}
	
	/**
	 * Returns true only when it collapsed a visible extended title, consuming the back press;
	 * false leaves the press to the activity.
	 */
	@Override
	public boolean onPressedToHide()
	{
		boolean hidden =  false;
		
		if(m_extendedTitle.getVisibility()  ==  View.VISIBLE )
		{
			m_doneBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.photoed_pressed));
			if (m_parentActivity.m_isUploader)
			{
				m_doneBtn.setText(s_sharingMode == SHARING_MODE_SELECTED_NOT_SHARING ? "Save" : "Save & Share");
			}
			else
			{
				m_doneBtn.setText("DONE");
			}
			undoBtn.setVisibility(View.VISIBLE);
			redoBtn.setVisibility(View.VISIBLE);
			m_extendedTitle.setVisibility(View.GONE);
			hidden = true;
		}
		
		return hidden;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Undo is also enabled while a frame or filter is being processed, not only when history
		// has a previous operation.
		if( m_parentActivity.operHistory.isPrevOperation() || 
				m_parentActivity.pictureRenderer.isFrameProessing() ||
				m_parentActivity.pictureRenderer.isFilterProcessing() )
		{
			undoBtn.setEnabled(true);
		}
		else
		{
			undoBtn.setEnabled(false);
		}
		
		if( m_parentActivity.operHistory.isNexOperation() )
		{
			redoBtn.setEnabled(true);
		}
		else
		{
			redoBtn.setEnabled(false);
		}
		
		if (m_parentActivity.m_isUploader)
		{
			m_doneBtn.setText(s_sharingMode == SHARING_MODE_SELECTED_NOT_SHARING ? "Save" : "Save & Share");
		}
		else
		{
			m_doneBtn.setText("DONE");
		}
	}

	@Override
	public void onClick(View v)
	{
		// Handle clicks for title action elements
		if( v == undoBtn)
		{
			// After an undo a redo is always possible, so redo is enabled; undo is disabled once
			// history has nothing before the current step.
			m_parentActivity.operHistory.undoOperation();

			if( !m_parentActivity.operHistory.isPrevOperation() )
			{
				v.setEnabled(false);
			}
			
			redoBtn.setEnabled(true); 
		}

		if( v == redoBtn )
		{
			m_parentActivity.operHistory.redoOperation();
			
			if( !m_parentActivity.operHistory.isNexOperation() )
			{
				v.setEnabled(false);
			}
			
			undoBtn.setEnabled(true);
			
		}
		
		if( v == m_doneBtn )
		{
			Logger.log(this, new String[]{"onClickDone"});
			// Disabled before saving so a second tap cannot start another save; this class does
			// not re-enable it.
			m_doneBtn.setEnabled(false);
			m_parentActivity.pictureManager.savePicture();		
		}			
	}	
		
	/**
	 * A null id string leaves the mode and labels unchanged; blank text such as "  " sets mode 0
	 * and "Save", anything else sets mode 2 and "Save & Share" for uploaders.
	 */
	@Override
	public void onFriendsSelected(String selectedFriendsId)
	{
		m_selectedFriends = selectedFriendsId;
		if(m_selectedFriends != null)
		{
			if(m_selectedFriends.trim().isEmpty())
			{				
				m_shareBtn.setImageDrawable(getResources().getDrawable(m_sharingDrawables[SHARING_MODE_SELECTED_NOT_SHARING]));
				s_sharingMode = SHARING_MODE_SELECTED_NOT_SHARING;
				
				if (m_parentActivity.m_isUploader)
				{
					m_doneBtn.setText("Save");
				}
				else
				{
					m_doneBtn.setText("DONE");
				}
			}
			else
			{
				s_sharingMode = SHARING_MODE_SELECTED_FRIENDS;
				m_shareBtn.setImageDrawable(m_parentActivity.getResources().getDrawable(m_sharingDrawables[s_sharingMode]));
				if (m_parentActivity.m_isUploader)
				{					
					m_doneBtn.setText("Save & Share");
				}
				else
				{
					m_doneBtn.setText("DONE");
				}
			}
		}
	}
	
	public static TitleFragment newInstance(boolean undoActive, boolean redoActive)
	{
		TitleFragment f = new TitleFragment();
		Bundle args = new Bundle();
		args.putBoolean("undo", undoActive);
		args.putBoolean("redo", redoActive);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Static nested dialog listing the sharing modes; it changes the title bar only through the
	 * outer class's static fields.
	 */
	public static class ShareDialog extends DialogFragment{
		
		private static final String SHD_FBTOKEN = "shd_fbtoken";
		private Context context;
		int mNum;
		int currSharMode;

		private static final String SHARING_PHOTO_FOR_NEXT_FRIENDS = "Sharing photo for next friends:";

		private String m_fbtoken;

		private final static String APPREQUESTS = "apprequests";
		private final static String MESSAGE = "message";
		private final static String SHAR_MODE = "shar_mode";

		private StringBuilder m_selectedFriendsBuidler;

		/**
		 * Position 2 closes this dialog and opens the friends dialog, leaving the mode to
		 * onFriendsSelected; any other position becomes the mode directly, e.g. tapping 1 sets
		 * mode 1, shows sharing_all_friends and labels the done button "Save & Share".
		 */
		private OnItemClickListener m_itmClkListener  =  new OnItemClickListener()
		{				
			@Override
			public void  onItemClick(AdapterView<?> adapterView, View item, int position, long id)
			{
				SharingModeListAdapter adp  = (SharingModeListAdapter)adapterView.getAdapter();
				if (position == SHARING_MODE_SELECTED_FRIENDS)
				{
					ShareDialog.this.dismiss();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					m_selFragDiag.show(ft, "select_diag");
				}
				else
				{
					s_sharingMode = position;
					adp.setSelection(s_sharingMode);						
					m_shareBtn.setImageDrawable(m_parentActivity.getResources().getDrawable(m_sharingDrawables[position]));
				}
				if (m_parentActivity.m_isUploader)
				{						
					if(position == SHARING_MODE_SELECTED_NOT_SHARING)
					{
						m_doneBtn.setText("Save");
					}
					else
					{
						m_doneBtn.setText("Save & Share");
					}
				}
				else
				{
					m_doneBtn.setText("DONE");
				}				 
				if (ShareDialog.this != null)
				{
					ShareDialog.this.dismiss();
				}
			}
		};
		
		public ShareDialog()
		{
		}
		
		/**
		 * The token is stored in the arguments under SHD_FBTOKEN and read back in onCreate.
		 */
		public static ShareDialog newInstance(String fbtoken)
		{
			ShareDialog f = new ShareDialog();
			Bundle args = new Bundle();
			args.putString(SHD_FBTOKEN, fbtoken);
			f.setArguments(args);
						
			return f;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			mNum = getArguments().getInt("num");
			m_fbtoken = getArguments().getString(SHD_FBTOKEN);
			context = getActivity();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// The title feature is requested here because onCreateView runs before the dialog's
			// content is set.
			this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.share_dialog_layout, null);
			ListView dialogItems = (ListView)rl.findViewById(R.id.share_dialog_list_view);
			// The adapter constructor writes s_sharingMode, so the current value is passed to keep
			// it unchanged.
			SharingModeListAdapter adapter = new SharingModeListAdapter(getActivity(), s_sharingMode);
			dialogItems.setAdapter(adapter);
			dialogItems.setBackgroundResource(R.drawable.file_sharing_mode_item_shape);
			dialogItems.setSelection(currSharMode);
			dialogItems.setOnItemClickListener(m_itmClkListener);			
			
			return rl;
		}

		/**
		 * Rows come from two string-array resources; getCount uses their length, and each position
		 * also indexes iconsArr, so the arrays must not exceed its four entries.
		 */
		class SharingModeListAdapter extends BaseAdapter
		{	 
			private String[] m_sharingModesArr;
			private String[] m_sharingModesRemArr;
			private Context m_context;
			private int[] iconsArr = { 
					R.drawable.sharing_only_me,
					R.drawable.sharing_all_friends,
					R.drawable.sharing_selected,
					R.drawable.sharing_friendsplus 
			};
			
			public SharingModeListAdapter(Context context, int selectedMode)
			{
				m_context = context;
				s_sharingMode = selectedMode;
				m_sharingModesArr = m_context.getResources().getStringArray(R.array.sharing_modes_new2);
				m_sharingModesRemArr = m_context.getResources().getStringArray(R.array.sharing_modes_rem_new2);
			}
			
			public int getCount()
			{
				return m_sharingModesArr.length;
			}
			
			public Object getItem(int  position)
			{
				return m_sharingModesArr[position];
			}
			
			public long getItemId(int position)
			{
				return position;
			}
			
			/**
			 * Reuses convertView when given; the check flag is selected only on the row whose
			 * position equals the current mode.
			 */
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View layout = convertView;
				
				if( layout == null)
				{
					LayoutInflater inflater = (LayoutInflater)m_context.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					layout = inflater.inflate( R.layout.other_file_prop_item, null );
				}
				
				ImageView imgV = (ImageView)layout.findViewById( R.id.lst_shr_mode_item_pic );
				ImageView flagV = (ImageView)layout.findViewById(R.id.lst_chekingFlagImgV);
				TextView mode =  (TextView)layout.findViewById( R.id.lst_shr_mode_name);
				TextView remark = (TextView)layout.findViewById(R.id.lst_shr_mode_rem);
				imgV.setImageDrawable(m_context.getResources().getDrawable(iconsArr[position]));
				
				flagV.setSelected(s_sharingMode == position);
				
				mode.setText(m_sharingModesArr[position] );
				remark.setText(m_sharingModesRemArr[position]);
				
				return layout;
			}
			
			/**
			 * Changing the static mode and notifying redraws the rows so the check flag moves.
			 */
			public void setSelection(int mode)
			{
				s_sharingMode = mode;
				this.notifyDataSetChanged();
			}
		}
	}
}

/*
 * Lets the user pick how a video file, named by the intent's "filename" extra, is shared, then
 * hands it to the bound service's uploader and finishes with RESULT_OK. onCreate shows the video's
 * thumbnail and prepares a friend-picker fragment, and the upload button opens a list dialog of
 * sharing modes built by SharingModeListAdapter. Choosing the selected-friends row opens the
 * fragment, whose callback onFriendsSelected queues the upload instead; any other row queues it at
 * once. The uploader and video manager come from SnoxterService through a binding made in onResume
 * and released in onStop, so a row or friend choice must arrive after onServiceConnected has run.
 */
package com.caltefen.snoxter;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltefen.snoxter.facebook.SelectedFriendsDialogFragment;
import com.caltefen.snoxter.service.DataUploader;
import com.caltefen.snoxter.service.DataUploader.DataType;
import com.caltefen.snoxter.service.DataUploader.SharingType;
import com.caltefen.snoxter.service.SnoxterService;
import com.caltefen.snoxter.service.VideoManagerDefault;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoUploadActivity extends FragmentActivity implements ServiceConnection, 
																  SelectedFriendsDialogFragment.OnFriendsSelectedListener
{
	/**
	 * Id passed to showDialog; the activity builds this dialog once in onCreateDialog and reuses
	 * it on later calls.
	 */
	private static final int SELECT_ACT_DLG = 0;
	/**
	 * List position of the row that opens the friend picker instead of queueing the upload
	 * directly.
	 */
	private static final int SHARING_MODE_SELECTED_FRIENDS = 2;

	private File m_srcVideoFile;
	private Dialog m_dialog;
	/**
	 * Hash passed with the queued upload; set when the sharing dialog is first built.
	 */
	private String m_hash;
	private Context m_context;
    private SnoxterService.LocalBinder m_sharBinder;
	private DataUploader m_dataUploader;
	private boolean m_isBound;
	private String m_fbToken;
	private VideoManagerDefault m_videoMng;
	/**
	 * Current list position of the chosen sharing mode; onCreate passes its starting value to the
	 * picker and the click listener overwrites it with the tapped position.
	 */
	private int m_sharingMode = 1;
	/**
	 * Comma-separated friend ids; being static, the value outlives this activity instance, and
	 * onCreate splits it into the list handed to the picker.
	 */
	public static String m_selectedFriends = null;
	private static SelectedFriendsDialogFragment m_selFragDiag;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.video_upload);

        // The extra is required: new File throws NullPointerException when given a null name.
        String fileName = getIntent().getStringExtra("filename");
        m_srcVideoFile = new File(fileName);
        Bitmap thumb_bmp = ThumbnailUtils.createVideoThumbnail(fileName, Thumbnails.MINI_KIND);
        
        ImageView thumb_img = (ImageView)findViewById(R.id.thumbView);
        thumb_img.setImageBitmap(thumb_bmp);

        Button upload = (Button)findViewById(R.id.uploadBtn);
        upload.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				showDialog(SELECT_ACT_DLG);
			}
		});

        ArrayList<String> selectedFriends;
        // For "12,34" the split yields ["12", "34"]; a null or empty value gives an empty list.
        if ((null != m_selectedFriends) && !m_selectedFriends.isEmpty())
        {
        	String[] items = m_selectedFriends.split("\\,");
        	selectedFriends = new ArrayList<String>(Arrays.asList(items));
        }
        else
        {
        	selectedFriends = new ArrayList<String>();
        }
        
        m_selFragDiag = SelectedFriendsDialogFragment.newInstance(selectedFriends, null, m_sharingMode);
        // The picker reports back through onFriendsSelected, so the listener is set here, before
        // the picker can be shown.
        m_selFragDiag.setOnFriendsListener(this);

        m_context = this;
        
    }

    private AdapterView.OnItemClickListener m_itmClkListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			SharingModeListAdapter adp = ((SharingModeListAdapter)parent.getAdapter());
			// The dialog rows are in sharing-mode order, so the tapped position is stored directly
			// as the mode.
			m_sharingMode = position;
			adp.setSelection(m_sharingMode);
			
			if (m_sharingMode == VideoUploadActivity.SHARING_MODE_SELECTED_FRIENDS)
			{	
				// The list dialog closes before the picker opens; if the picker reports null,
				// onFriendsSelected shows this same dialog again.
				m_dialog.dismiss();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				m_selFragDiag.show(ft, "select_diag");
			}
			else
			{
				// list positions follow the declaration order of SharingType
				SharingType sharingType = SharingType.class.getEnumConstants()[m_sharingMode];
				// Needs m_dataUploader, which is set only in onServiceConnected. Position 0, for
				// example, sends the video with the first SharingType constant, together with an
				// empty string and the hash from onCreateDialog.
				m_dataUploader.putDatatoQueue(m_srcVideoFile,
						  				      DataType.VIDEO,
						  				      sharingType,
						  				      null,
						  				      m_videoMng,
						  				      "",
						  				      m_hash,
						  				      null);
				if (m_dialog != null)
					m_dialog.dismiss();
				
				// The caller gets RESULT_OK as soon as the file is handed to putDatatoQueue,
				// before the activity closes.
				setResult(RESULT_OK);
				finish();
			}
		}
	};

    /**
     * Supplies the sharing-mode rows from two parallel string arrays, mode names and remarks,
     * adding an icon and a check mark that marks the selected row.
     */
    public class SharingModeListAdapter extends BaseAdapter
	{
		
		private Context m_context;
	    private String[] m_sharingModesArr;
	    private String[] m_sharingModesRemArr;
	    private boolean m_withSharPlus;
	    /**
	     * Indexed by row position, so the string arrays may hold at most five entries, in the same
	     * order as these icons.
	     */
	    private int[] iconsArr = {
	    						   R.drawable.sharing_only_me,
	    						   R.drawable.sharing_all_friends,
	    						   R.drawable.sharing_selected,
	    						   R.drawable.sharing_friendsplus,
	    						   android.R.drawable.ic_menu_share
	    };

		/**
		 * Selected row; -1 leaves every row unchecked until the constructor or setSelection
		 * replaces it.
		 */
		private int m_sharingMode = -1;
		
		public SharingModeListAdapter(Context context, int selectedMode)
		{
			m_context = context;
			m_sharingMode = selectedMode;
			m_sharingModesArr = m_context.getResources().getStringArray(R.array.sharing_modes_new2);
			m_sharingModesRemArr = m_context.getResources().getStringArray(R.array.sharing_modes_rem_new2);
		}
	
		@Override
		public int getCount() 
		{
			return m_sharingModesArr.length;
		}

		@Override
		public Object getItem(int position) 
		{
			return m_sharingModesArr[position];
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{	
			View row;	 
		    
		    // Reuses a recycled row when the list offers one and inflates a new row only
		    // otherwise.
		    if(null == convertView)
		    {
		        LayoutInflater inflater = (LayoutInflater)m_context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        row = inflater.inflate(R.layout.other_file_prop_item, null);
		    }
		    else
		    {
		        row = convertView;
		    }
		    
		    ImageView imgV = (ImageView) row.findViewById(R.id.lst_shr_mode_item_pic);
		    ImageView flagV = (ImageView) row.findViewById(R.id.lst_chekingFlagImgV);
		    TextView mode = (TextView) row.findViewById(R.id.lst_shr_mode_name);
		    TextView remark = (TextView) row.findViewById(R.id.lst_shr_mode_rem);
		    
		    imgV.setImageDrawable(m_context.getResources().getDrawable(iconsArr[position]));
	        
	        mode.setText(m_sharingModesArr[position]);
	        remark.setText(m_sharingModesRemArr[position]);
	        // Only the row whose position equals m_sharingMode gets the checked box; every other
	        // row gets the empty box.
	        flagV.setImageDrawable(m_context.getResources().getDrawable((position == m_sharingMode) ? 
	        																		R.drawable.checkbox_on_background : 
	        																		R.drawable.checkbox_off_background));
	        
	        // A row whose mode name contains "Direct link" shows no check mark at all.
	        if(m_sharingModesArr[position].contains("Direct link"))
	        {
	        	flagV.setVisibility(View.INVISIBLE);
	        }
		    
		    return(row);
		}
		
		/**
		 * Moves the check mark and makes the list redraw its rows.
		 */
		public void setSelection(int mode)
		{
			m_sharingMode = mode;
			notifyDataSetChanged();
		}
	} 
	
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        switch(id) 
        {
          case SELECT_ACT_DLG:
        	// Runs only the first time this id is shown, so the hash and the adapter's starting
        	// selection of row 3 stay fixed when the dialog is reopened.
        	long time = System.currentTimeMillis();
  			// The hash input joins the current millis with the path, so 12345 and /sdcard/a.mp4
  			// give "12345/sdcard/a.mp4".
  			m_hash = ShariumUtils.takeHash(time + m_srcVideoFile.getAbsolutePath());
  			ListView dialogItems = new ListView(VideoUploadActivity.this);
  			SharingModeListAdapter adapter = new SharingModeListAdapter(VideoUploadActivity.this, 3);
  			dialogItems.setAdapter(adapter);
  			dialogItems.setBackgroundResource(R.drawable.file_sharing_mode_item_shape);
  			dialogItems.setOnItemClickListener(m_itmClkListener);
  			m_dialog = new Dialog(VideoUploadActivity.this, R.style.cust_dialog);
  			m_dialog.setContentView(dialogItems);
  			m_dialog.setTitle(R.string.sharing_mode_sel_dlg_title);
  			dialog = m_dialog;
            break;
          default:
            // Other ids get the activity's default handling.
            dialog = super.onCreateDialog(id);
            break;
        }
        return(dialog);
    }

    @Override
    protected void onResume() 
    {
    	super.onResume();
        // The flag stops a second bind when onResume runs again without an onStop in between.
        if(false == m_isBound)
        {
        	Intent service = new Intent(this, SnoxterService.class);
        	bindService(service, this, Context.BIND_AUTO_CREATE);
        	m_isBound = true;
        }
    }         
    
    @Override
    protected void onStop()
    {
    	// Unbinding here pairs with the bind in onResume, so returning to the activity binds
    	// again.
    	if(m_isBound)
		{
			unbindService(this);
			m_isBound = false;
		}
    	super.onStop();
    }
        
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
	    // The cast holds only when the service hands back its LocalBinder within the same process.
	    m_sharBinder = (SnoxterService.LocalBinder) service;
	    m_fbToken = m_sharBinder.getFacebookToken();
	    m_videoMng = m_sharBinder.getVideoManager();
		// Uploads can be queued only after this assignment.
		m_dataUploader = m_sharBinder.getDataUploader();	
    }

	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
	    m_sharBinder = null;
	}

	/**
	 * Callback from the friend picker: null shows the sharing dialog again, a blank or
	 * whitespace-only string queues the video with SharingType.NONE, and any other string is
	 * passed on as the friend ids with SharingType.SELECTED_FRIENDS, after which the activity
	 * closes with RESULT_OK.
	 */
	@Override
	public void onFriendsSelected(String selectedFriendsId) 
	{
		if (selectedFriendsId == null)
		{
			// reshow select dialog
			 showDialog(SELECT_ACT_DLG);
		}
		else if (selectedFriendsId.trim().isEmpty())
		{
			// nobody
			m_dataUploader.putDatatoQueue(m_srcVideoFile,
					 				DataType.VIDEO,
					 				SharingType.NONE,
					 				null,
					 				m_videoMng,
 									"",
 									m_hash,
 									null);
			if (m_dialog != null)
				m_dialog.dismiss();
			
			setResult(RESULT_OK);
			finish();
		}
		else
		{
			// selected friends
			m_dataUploader.putDatatoQueue(m_srcVideoFile,
				 				DataType.VIDEO,
				 				SharingType.SELECTED_FRIENDS,
				 				selectedFriendsId,
				 				m_videoMng,
					 			"",
					 			m_hash,
					 			null);
			if (m_dialog != null)
				m_dialog.dismiss();
			
			setResult(RESULT_OK);
			finish();

		}
	}

}

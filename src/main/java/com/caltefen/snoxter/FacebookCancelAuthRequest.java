/*
 * Shows a dialog that cannot be cancelled and has two buttons, then passes the user's choice to
 * the host activity. onAttach casts the activity to FacebookCancelAuthDlgListener, so a host that
 * does not implement it fails with ClassCastException. onCreateDialog then builds the AlertDialog.
 * Each button dismisses the dialog and calls the matching listener method with this fragment.
 */
package com.caltefen.snoxter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class FacebookCancelAuthRequest extends DialogFragment {

	/**
	 * Interface definition for a callback to be invoked when user closed Facebook authentication.
	 */
	public interface FacebookCancelAuthDlgListener 
	{
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}
	
	/**
	 * Set in onAttach before the dialog is created, so both button handlers can call it without a
	 * null check.
	 */
	FacebookCancelAuthDlgListener m_listener;
	
	@Override
    public void onAttach(Activity activity) 
    {
		super.onAttach(activity);
    	m_listener = (FacebookCancelAuthDlgListener) activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Cancelling is turned off on the fragment, so the back key and touches outside the dialog
		// do not close it. The only way out is one of the two buttons, and each button always
		// reaches the listener.
		setCancelable(false);
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.fb_cnlauth_dlg_text_new).setTitle(R.string.fb_cnlauth_dlg_caption);
	    
	    builder.setNegativeButton(R.string.fb_cnlauth_dlg_cancel_btn_txt, new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int id) 
	        {
	        	dialog.dismiss();
	            m_listener.onDialogNegativeClick(FacebookCancelAuthRequest.this);
	        }
	    });
	    
	    builder.setPositiveButton(R.string.fb_cnlauth_dlg_repeate_btn_txt, new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int id) 
	        {
	        	dialog.dismiss();
	            m_listener.onDialogPositiveClick(FacebookCancelAuthRequest.this);
	        }
	    });
	    
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
}

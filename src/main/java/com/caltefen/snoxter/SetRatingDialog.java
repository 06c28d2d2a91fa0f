/*
 * Shows a dialog with a message and two buttons, cancel and set rating, and passes each press to
 * the host activity. onAttach stores the activity as the listener before onCreateDialog builds the
 * buttons, and the button handlers call it. The activity must implement SetRatingDialogListener,
 * or the cast in onAttach throws ClassCastException.
 */
package com.caltefen.snoxter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SetRatingDialog extends DialogFragment
{


    public interface SetRatingDialogListener
    {
        public void onDialogPositiveClick(DialogFragment a_dialog);

        public void onDialogNegativeClick(DialogFragment a_dialog);
    }

    /**
     * Set in onAttach and read only inside the button handlers, so it is in place before any press
     * can reach it.
     */
    private SetRatingDialogListener m_listener;

    @Override
    public void onAttach(Activity a_activity)
    {
        super.onAttach(a_activity);
        // The host activity receives the button events
        m_listener = (SetRatingDialogListener) a_activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.rating_dlg_text).setTitle(R.string.rating_dlg_caption);


        // Set up the buttons
        builder.setNegativeButton(R.string.rating_dlg_dlg_cancel_btn_txt, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Passes the fragment itself so the host can tell which dialog sent the event.
                m_listener.onDialogNegativeClick(SetRatingDialog.this);
            }
        });

        builder.setPositiveButton(R.string.rating_dlg_set_rating_btn_txt, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                m_listener.onDialogPositiveClick(SetRatingDialog.this);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

}

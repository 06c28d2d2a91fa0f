/*
 * Dialog with two buttons; each one reports to the host activity through NoticeDialogListener and
 * then dismisses the dialog.
 */
package com.caltefen.snoxter.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.caltefen.snoxter.R;

/**
 * Offers the premium frames for sale; the host activity hears the answer.
 */
public class FramesSellerDialog extends DialogFragment {

	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

	private NoticeDialogListener m_listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the host activity does not implement
		// NoticeDialogListener.
		m_listener = (NoticeDialogListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Called before the dialog's content view is set, which requestWindowFeature requires; it
		// removes the title bar.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.frame_seller_window, container, false);
		v.findViewById(R.id.frm_seller_buy_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called before dismiss, so it runs while the dialog is still
				// attached.
				m_listener.onDialogPositiveClick(FramesSellerDialog.this);
				dismiss();
			}
		});
		v.findViewById(R.id.frm_buy_frame_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_listener.onDialogNegativeClick(FramesSellerDialog.this);
				dismiss();
			}
		});
		return v;
	}
}

/*
 * Supplies a Spinner with a list of strings. The closed spinner is drawn from the spinner_item
 * layout and each row of the open list from spinner_dropdown_item. Both views reuse a recycled
 * view when one is given and only set its text to the string at that position.
 */
package com.caltefen.snoxter.content.fileman;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caltefen.snoxter.R;

import java.util.ArrayList;

class AlbumsSpinnerAdapter extends ArrayAdapter<String> {

	/**
	 * The same list that is passed to the ArrayAdapter constructor; the count and the items are
	 * read straight from it.
	 */
	private ArrayList<String> m_data;
	private LayoutInflater m_inflater;

	public AlbumsSpinnerAdapter(Context context, int li_id, ArrayList<String> data, LayoutInflater inflater) {
		super(context, li_id, data);

		this.m_data = data;
		this.m_inflater = inflater;

	}

	@Override
	public int getCount() {
		return m_data.size();
	}

	@Override
	public String getItem(int pos) {
		return m_data.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the row id, so an id follows the position rather than the string
		// if the list is reordered.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View v = convertView;
		// Inflate only when no recycled view is offered; a recycled view already holds the
		// TextView, so only its text is replaced.
		if (v == null) {
			v = m_inflater.inflate(R.layout.spinner_item, parent, false);
		}

		TextView tv = (TextView) v.findViewById(R.id.gallery_spinner_item);

		tv.setText(m_data.get(pos));
		return v;
	}

	@Override
	public View getDropDownView(int pos, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Rows of the open list use their own layout and TextView id, which differ from those
			// of the closed view.
			v = m_inflater.inflate(R.layout.spinner_dropdown_item, parent, false);
		}

		TextView tv = (TextView) v.findViewById(R.id.spinner_checkeable_item);

		tv.setText(m_data.get(pos));
		return v;
	}


}

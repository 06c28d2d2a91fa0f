/*
 * Maps an array of folder names to list rows and uses the array index as the item id. The list's
 * recycled row is reused when it supplies one; otherwise a row is inflated from folder_list_item.
 * Only the row's name text is set.
 */
package com.caltefen.snoxter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class FolderListAdapter extends BaseAdapter
{
	private String[] m_foldersLst;
	private Context m_context;
	/**
	 * Changed only by setSelected, which also calls notifyDataSetChanged so the list rebinds its
	 * rows.
	 */
	private int m_selected;
	
	public FolderListAdapter(Context context, String[] foldersList, int selected)
	{
		m_foldersLst = foldersList;
		m_context = context;
	}
	
	@Override
	public int getCount() 
	{
		return m_foldersLst.length;
	}

	@Override
	public Object getItem(int position) 
	{
		return m_foldersLst[position];
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		
        // A null convertView means the list has no recycled row to give. A new row is inflated
        // without a parent through the application context's inflater.
        if (v == null) 
        {
            LayoutInflater inflater = (LayoutInflater) m_context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.folder_list_item, null);
        }

        TextView folderName = (TextView)v.findViewById(R.id.folder_lst_item_name);
        folderName.setText(m_foldersLst[position]);
        return v;
	}
	
	public void setSelected(int pos)
	{
		m_selected = pos; 
		notifyDataSetChanged();
	}
}

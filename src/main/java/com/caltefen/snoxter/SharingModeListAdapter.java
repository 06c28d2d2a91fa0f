/*
 * Fills a list with sharing modes. Each row shows an icon, the mode name, a remark and a tick that
 * marks the single selected mode. The name and remark string arrays come from resources chosen by
 * the class of the hosting activity. Row i takes icon i, name i and remark i from three parallel
 * arrays. setSelection moves the tick and asks the list to redraw.
 */
package com.caltefen.snoxter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SharingModeListAdapter extends BaseAdapter
{
    private Context m_context;
    private String[] m_sharingModesArr;
    private String[] m_sharingModesRemArr;
    private int m_sharingMode;
    private boolean m_withSharPlus;

    /**
     * Indexed by row position in getView, so the names array must not have more entries than this
     * array has icons.
     */
    private int[]iconsArr = {R.drawable.sharing_only_me,
            R.drawable.sharing_all_friends,
            R.drawable.sharing_selected,
            R.drawable.sharing_friendsplus,
            android.R.drawable.ic_menu_share};

    /**
     * a_context must be an Activity because of the cast below. a_selectedMode is the index of the
     * row that starts ticked; a value that matches no row, such as -1, leaves every tick off.
     */
    public SharingModeListAdapter(Context a_context, int a_selectedMode, boolean a_withSharingPlus)
    {
        m_sharingMode = -1;
        m_context = a_context;
        m_sharingMode = a_selectedMode;
        m_withSharPlus = a_withSharingPlus;

        if (((Activity)a_context).getClass().getName().equals("com.caltefen.snoxter.VideoUploadActivity")) //the video upload activity has its own mode lists
        {
            m_sharingModesArr = m_context.getResources().getStringArray(R.array.sharing_modes_videocap);
            m_sharingModesRemArr = m_context.getResources().getStringArray(R.array.sharing_modes_videocap_rem);
        }
        else
        {
            m_sharingModesArr = m_context.getResources().getStringArray(R.array.sharing_modes);
            m_sharingModesRemArr = m_context.getResources().getStringArray(R.array.sharing_modes_rem);
        }
    }

    public int getCount()
    {
        // The row count follows the names array alone, while the remark array is read at the same
        // positions, so it needs at least as many entries.
        return m_sharingModesArr.length;
    }

    public Object getItem(int a_position)
    {
        return m_sharingModesArr[a_position];
    }

    public long getItemId(int a_position)
    {
        return a_position;
    }

    public View getView(final int a_position, View a_convertView, ViewGroup a_parent)
    {
        View v = a_convertView; //v - view

        // A recycled row is reused as it is; every view in it is set again below, so nothing from
        // its earlier position stays.
        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater) m_context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.other_file_prop_item, null);
        }
        ImageView imgV = (ImageView) v.findViewById(R.id.lst_shr_mode_item_pic); //imgV - image view
        ImageView flagV = (ImageView) v.findViewById(R.id.lst_chekingFlagImgV); //flag view
        TextView mode = (TextView) v.findViewById(R.id.lst_shr_mode_name);
        TextView remark = (TextView) v.findViewById(R.id.lst_shr_mode_rem);
        imgV.setImageDrawable(m_context.getResources().getDrawable(iconsArr[a_position])); //label pic
        mode.setText(m_sharingModesArr[a_position]);
        remark.setText(m_sharingModesRemArr[a_position]);
        // For example, with m_sharingMode 2, row 2 shows checkbox_on and every other row shows
        // checkbox_off.
        flagV.setImageDrawable(m_context.getResources().getDrawable(a_position == m_sharingMode ? R.drawable.checkbox_on_background : R.drawable.checkbox_off_background)); //tick sign picture
        // Because the match is on the shown text, a name string that lacks "Direct link" keeps its
        // tick visible.
        if (m_sharingModesArr[a_position].contains("Direct link")) //matched by its displayed name
        {
            flagV.setVisibility(View.INVISIBLE); //the direct link mode gets no tick sign
        }
        else
        {
            flagV.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Stores the new row index. notifyDataSetChanged makes the list call getView again, so the
     * tick moves to that row.
     */
    public void setSelection(int a_options)
    {
        m_sharingMode = a_options;
        notifyDataSetChanged();
    }
}

/*
 * Feeds an array of group names to a spinner, using one layout for the closed view and another for
 * the drop-down rows. The array is cloned on construction and in setGroupsInfo, so later changes
 * to the caller's array don't show; setGroupsInfo then notifies observers to redraw. Both view
 * methods reuse convertView with a BodyViewHolder tag, so the TextView lookup runs once per
 * inflated row, and items and ids are just the position.
 */
package com.motorola.simmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class GroupsSpinnerAdapter extends BaseAdapter {
    private String[] mGroups = null;

    private LayoutInflater mInflater = null;

    /**
     * Create GroupsSpinnerAdapter
     * 
     * @param context Context
     * @param groups spinner groups
     */
    public GroupsSpinnerAdapter(Context context, String[] groups) {
        // With null groups, mGroups stays null until setGroupsInfo supplies an array.
        if (groups != null) {
            mGroups = groups.clone();
        }

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Set spinner groups
     * 
     * @param groups spinner groups
     */
    void setGroupsInfo(String[] groups) {
        // The clone needs a non-null array; notifyDataSetChanged makes the spinner query the count
        // and views again.
        mGroups = groups.clone();
        notifyDataSetChanged();
    }

    /** {@inheritDoc} */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        BodyViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new BodyViewHolder();
            // Inflated without a parent; the holder stored as the tag spares later calls the
            // findViewById.
            convertView = mInflater.inflate(R.layout.spinner_rows_dropdown, null);

            viewHolder.groupName = (TextView) convertView.findViewById(R.id.group_name_dropdown);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BodyViewHolder) convertView.getTag();
        }

        // position must be within mGroups, which holds because getCount reports its length.
        viewHolder.groupName.setText(mGroups[position]);

        return convertView;
    }

    /** {@inheritDoc} */
    public int getCount() {
        return mGroups.length;
    }

    /** {@inheritDoc} */
    public Object getItem(int position) {
        // Returns the position as an Integer, not the group name.
        return position;
    }

    /** {@inheritDoc} */
    public long getItemId(int position) {
        return position;
    }

    /** {@inheritDoc} */
    public View getView(int position, View convertView, ViewGroup parent) {
        BodyViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new BodyViewHolder();
            convertView = mInflater.inflate(R.layout.spinner_rows, null);

            viewHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BodyViewHolder) convertView.getTag();
        }

        viewHolder.groupName.setText(mGroups[position]);
        return convertView;
    }

    /**
     * GroupsSpinnerAdapter's view holder
     */
    static final class BodyViewHolder {
        TextView groupName;
    }
}

package com.syriza.chatr.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cryztalapps.chatr.R;

/**
 * Holds the title, icon and row views of one row_left_nav item, so LeftNavAdapter can set text,
 * swap icons and attach listeners without repeating the view lookups.
 */
class NavViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public ImageView icon;
    public RelativeLayout row;

    public NavViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.parentTitle);
        icon = (ImageView) itemView.findViewById(R.id.parentIcon);
        row = (RelativeLayout) itemView.findViewById(R.id.subject_row);
    }
}

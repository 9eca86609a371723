package com.syriza.chatr.viewholders;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cryztalapps.chatr.R;

/** A text row sent by me: the text, its time and its status icon. */
public class RightMessageHolder extends RecyclerView.ViewHolder {
    public TextView messageText;
    public TextView timeText;
    public ImageView statusIcon;

    public RightMessageHolder(Activity activity, View itemView) {
        super(itemView);
        messageText = (TextView) itemView.findViewById(R.id.message_tv);
        timeText = (TextView) itemView.findViewById(R.id.time_tv);
        statusIcon = (ImageView) itemView.findViewById(R.id.status_iv);
    }
}

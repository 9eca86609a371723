package com.syriza.chatr.viewholders;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cryztalapps.chatr.R;

/** A text row from the stranger: the text and its time. */
public class LeftMessageHolder extends RecyclerView.ViewHolder {
    public TextView messageText;
    public TextView timeText;

    public LeftMessageHolder(Activity activity, View itemView) {
        super(itemView);
        messageText = (TextView) itemView.findViewById(R.id.message_tv);
        timeText = (TextView) itemView.findViewById(R.id.time_tv);
    }
}

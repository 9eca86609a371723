package com.syriza.chatr.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cryztalapps.chatr.R;

/** An info row in the middle of the chat. */
public class CenterMessageHolder extends RecyclerView.ViewHolder {
    public TextView messageText;

    public CenterMessageHolder(View itemView) {
        super(itemView);
        messageText = (TextView) itemView.findViewById(R.id.message_tv);
    }
}

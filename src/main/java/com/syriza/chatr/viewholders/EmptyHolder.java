package com.syriza.chatr.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A blank row, used when a row's layout cannot be inflated. */
public class EmptyHolder extends RecyclerView.ViewHolder {

    public EmptyHolder(View itemView) {
        super(itemView);
    }
}

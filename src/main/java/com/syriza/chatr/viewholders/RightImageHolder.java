package com.syriza.chatr.viewholders;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cryztalapps.chatr.R;

/** An image row sent by me, with its cancel and retry overlays for the upload. */
public class RightImageHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public TextView timeText;
    public ImageView statusIcon;
    public ImageView uploadIcon;
    public View cancelLayout;
    public View retryLayout;

    public RightImageHolder(Activity activity, View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.image_iv);
        timeText = (TextView) itemView.findViewById(R.id.time_tv);
        statusIcon = (ImageView) itemView.findViewById(R.id.status_iv);
        uploadIcon = (ImageView) itemView.findViewById(R.id.upload_iv);
        cancelLayout = itemView.findViewById(R.id.progress_cancel_lay);
        retryLayout = itemView.findViewById(R.id.retry_lay);
    }
}

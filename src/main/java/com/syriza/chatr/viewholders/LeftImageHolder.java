package com.syriza.chatr.viewholders;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cryztalapps.chatr.R;

/** An image row from the stranger, with its size, download and cancel overlays. */
public class LeftImageHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public TextView timeText;
    public TextView sizeText;
    public ImageView downloadIcon;
    public View downloadButton;
    public View downloadLayout;
    public View cancelLayout;

    public LeftImageHolder(Activity activity, View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.image_iv);
        timeText = (TextView) itemView.findViewById(R.id.time_tv);
        sizeText = (TextView) itemView.findViewById(R.id.size_tv);
        downloadIcon = (ImageView) itemView.findViewById(R.id.download_iv);
        downloadButton = itemView.findViewById(R.id.download_btn);
        downloadLayout = itemView.findViewById(R.id.download_lay);
        cancelLayout = itemView.findViewById(R.id.progress_cancel_lay);
    }
}

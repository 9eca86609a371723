package com.syriza.chatr.viewholders;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cryztalapps.chatr.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/** An ad row: loadAd puts a banner into the row once. */
public class AdHolder extends RecyclerView.ViewHolder {
    private final Activity activity;

    public AdHolder(Activity activity, View itemView) {
        super(itemView);
        this.activity = activity;
    }

    public void loadAd() {
        ViewGroup container = (ViewGroup) itemView;
        if (container.getChildCount() == 0) {
            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(activity.getString(R.string.ads_chat_native_id));
            container.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
    }
}

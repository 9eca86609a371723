// Stand-in for Google Play services' AdView (an ad service is not rebuilt here): a plain view that
// shows a solid placeholder once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.rgb(255, 193, 7));
        setContentDescription("Ad " + adUnitId);
        setMinimumHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
        setMinimumWidth((int) (320 * getResources().getDisplayMetrics().density));
    }
}

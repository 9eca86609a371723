// Stand-in for Google Play services' AdView (an ad service is not rebuilt here): a plain view that
// shows a solid banner-sized placeholder once an ad is loaded, and takes no room before.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private static final int BANNER_WIDTH_DP = 320;
    private AdSize adSize = AdSize.BANNER;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        setContentDescription(adUnitId);
    }

    public void loadAd(AdRequest request) {
        // Loads at once, with no network or listener, unlike the real load, which is asynchronous.
        loaded = true;
        setBackgroundColor(Color.rgb(255, 193, 7));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = loaded ? (int) (BANNER_WIDTH_DP * density) : 0;
        int height = loaded ? (int) (adSize.getHeight() * density) : 0;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}

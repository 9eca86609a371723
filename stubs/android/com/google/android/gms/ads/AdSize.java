// Stand-in for Google Play services' AdSize (an ad service is not rebuilt here): a banner height.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(50);
    /**
     * Fixed at 50 dp here; the real smart banner sizes itself to the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}

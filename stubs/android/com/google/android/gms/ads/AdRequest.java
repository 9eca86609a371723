// Stand-in for Google Play services' AdRequest (an ad service is not rebuilt here): the stand-in
// AdView loads its placeholder whatever the request holds.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {

    public static class Builder {

        public Builder setLocation(Location location) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for Google Play services' LocationResult (Play services are not rebuilt here).
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    private final Location lastLocation;

    public LocationResult(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}

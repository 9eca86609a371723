// Stand-in for Google Play services' FusedLocationProviderClient (Play services are not rebuilt
// here): delivers the device LocationManager's last known fix, or the next update it gives.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Activity activity) {
        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        for (String provider : PROVIDERS) {
            final Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLocationResult(new LocationResult(last));
                    }
                });
                // Posts one cached fix and registers no listener, so no more updates arrive,
                // unlike Play services, which keeps delivering them.
                return;
            }
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        };
        listeners.put(callback, listener);
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                // Only the interval is used; priority and fastest interval are ignored.
                manager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
            }
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }
}

/*
 * Stand-in for Google Play services' fused location provider (play-services-location, not served
 * for the support library). It answers from Android's LocationManager: the newest last-known fix
 * of the enabled providers, and updates from the best enabled provider for the request's priority.
 * Updates without a Looper come on the calling thread's, which must have one. removeLocationUpdates
 * stops a listener's updates. Without location permission or providers it answers nothing.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps each listener in one Android LocationListener kept in a map, so repeated requests reuse
 * the wrapper and removal can unregister it.
 */
public class FusedLocationProviderApi {

    private static final String TAG = "FusedLocationStandIn";

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return client == null ? null : (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "getLastLocation: " + e.getMessage());
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Calling thread must be a prepared Looper thread");
        }
        requestLocationUpdates(client, request, listener, looper);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener, Looper looper) {
        LocationManager manager = locationManager(client);
        if (manager == null || listener == null) {
            return;
        }
        if (request == null) {
            request = new LocationRequest();
        }
        Criteria criteria = new Criteria();
        // Only balanced power asks for coarse accuracy; low power gets fine here, unlike the real
        // provider, which treats it as coarse.
        criteria.setAccuracy(request.priority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY ? Criteria.ACCURACY_COARSE : Criteria.ACCURACY_FINE);
        String provider = manager.getBestProvider(criteria, true);
        if (provider == null) {
            return;
        }
        android.location.LocationListener androidListener;
        synchronized (listeners) {
            androidListener = listeners.get(listener);
            if (androidListener == null) {
                androidListener = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
                listeners.put(listener, androidListener);
            }
        }
        try {
            // Passes one minimum time, the larger interval, and no distance limit; the real
            // provider aims at the interval and caps the rate at the fastest interval.
            manager.requestLocationUpdates(provider, Math.max(request.fastestInterval, request.interval), 0f, androidListener, looper);
        } catch (SecurityException e) {
            Log.w(TAG, "requestLocationUpdates: " + e.getMessage());
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager manager = locationManager(client);
        android.location.LocationListener androidListener;
        synchronized (listeners) {
            androidListener = listeners.remove(listener);
        }
        if (manager != null && androidListener != null) {
            manager.removeUpdates(androidListener);
        }
    }
}

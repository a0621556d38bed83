/*
 * Stand-in for Google Maps' camera move factory (play-services-maps, AndroidX-only where served).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null);
    }
}

/*
 * Stand-in for Google Maps' marker options (play-services-maps, AndroidX-only where served): the
 * map stand-in draws no markers, so the options are not kept.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}

/*
 * Stand-in for Google Maps' polyline options (play-services-maps, AndroidX-only where served): the
 * map stand-in draws no polylines, so the options are not kept.
 */
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}

/*
 * Stand-in for Google Maps' marker image factory (play-services-maps, AndroidX-only where served).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0f;
    public static final float HUE_GREEN = 120f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}

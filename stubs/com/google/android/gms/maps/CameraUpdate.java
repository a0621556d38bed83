/*
 * Stand-in for Google Maps' camera move (play-services-maps, AndroidX-only where served): a new
 * target, or none (a zoom, which the map stand-in does not keep).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}

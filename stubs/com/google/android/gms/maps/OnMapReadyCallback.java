/*
 * Stand-in for Google Maps' map-ready callback (play-services-maps, AndroidX-only where served).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

/*
 * Stand-in for Google Maps' map (play-services-maps, AndroidX-only where served). It draws no
 * tiles, markers or polylines: it keeps the camera's target, and click() hands a position to the
 * map-click listener, as a tap on the map would.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private OnMapClickListener onMapClickListener;
    private LatLng cameraTarget = new LatLng(0, 0);

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void addMarker(MarkerOptions options) {
    }

    public void addPolyline(PolylineOptions options) {
    }

    public void clear() {
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** A tap on the map at the given position. */
    public void click(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }
}

/*
 * Stand-in for Google Maps' map (play-services-maps, AndroidX-only where served). It draws no
 * tiles: it keeps the markers, polylines and camera it is given, and click() hands a position to
 * the map-click listener, as a tap on the map would.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private OnMapClickListener onMapClickListener;
    private boolean myLocationEnabled;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = 2f;

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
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

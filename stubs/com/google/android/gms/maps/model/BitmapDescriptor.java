/*
 * Stand-in for Google Maps' marker image (play-services-maps, AndroidX-only where served): the
 * map stand-in draws no markers, so the image holds nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}

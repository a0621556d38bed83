/*
 * Stand-in for Google Play services' location entry point (play-services-location, not served
 * for the support library); its fused location answers from Android's LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}

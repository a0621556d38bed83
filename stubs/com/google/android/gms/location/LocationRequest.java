/*
 * Stand-in for Google Play services' location request (play-services-location, not served for
 * the support library): how often and how precisely updates are wanted.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 60000;
    long fastestInterval = 10000;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}

/*
 * Stand-in for Google Play services' API token (play-services-base, not served for the support
 * library): names an API a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

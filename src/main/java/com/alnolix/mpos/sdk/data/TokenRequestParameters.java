/*
 * Parcels an object without state: the Parcel constructor reads nothing and writeToParcel writes
 * nothing, so an instance rebuilt through CREATOR is the same as a new one.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asks for a token of the card with a transaction; the answer is {@link TokenResponseParameters}.
 */
public class TokenRequestParameters implements Parcelable {

    public TokenRequestParameters() {
    }

    protected TokenRequestParameters(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract needs this public static CREATOR, and createFromParcel must read
     * exactly what writeToParcel wrote, which here is nothing.
     */
    public static final Creator<TokenRequestParameters> CREATOR = new Creator<TokenRequestParameters>() {
        @Override
        public TokenRequestParameters createFromParcel(Parcel in) {
            return new TokenRequestParameters(in);
        }

        @Override
        public TokenRequestParameters[] newArray(int size) {
            return new TokenRequestParameters[size];
        }
    };
}

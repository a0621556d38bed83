/*
 * Holds no fields, so parcelling it moves nothing: writeToParcel and the Parcel constructor are
 * both empty, and CREATOR rebuilds an instance that is the same as a fresh one.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * EMV data of a chip card transaction.
 */
public class EmvData implements Parcelable {

    public EmvData() {
    }

    protected EmvData(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static field by name to unparcel the type; newArray only sizes the
     * array.
     */
    public static final Creator<EmvData> CREATOR = new Creator<EmvData>() {
        @Override
        public EmvData createFromParcel(Parcel in) {
            return new EmvData(in);
        }

        @Override
        public EmvData[] newArray(int size) {
            return new EmvData[size];
        }
    };
}

/*
 * Extends the base request with the id of an earlier sale that this request refers to. For these
 * requests the notes, invoice id and receipt flag are always passed as null, and only the custom
 * reference can be supplied. The sale id is written after all base fields and read back at the
 * same position.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.alnolix.mpos.sdk.constants.TransactionType;

abstract class ReferenceTransactionRequest extends BaseTransactionRequest {
    private final String originalSaleTransactionId;

    ReferenceTransactionRequest(TransactionType type, @NonNull String originalSaleTransactionId,
                                @NonNull String clerkId, @NonNull String gpsLongitude,
                                @NonNull String gpsLatitude) {
        this(type, originalSaleTransactionId, clerkId, gpsLongitude, gpsLatitude, null);
    }

    ReferenceTransactionRequest(TransactionType type, @NonNull String originalSaleTransactionId,
                                @NonNull String clerkId, @NonNull String gpsLongitude,
                                @NonNull String gpsLatitude, String customReference) {
        super(type, clerkId, gpsLongitude, gpsLatitude, null, null, null, customReference);
        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    public String getOriginalSaleTransactionId() {
        return originalSaleTransactionId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the base fields because the Parcel constructor reads it only after
        // super(in) has consumed them.
        dest.writeString(originalSaleTransactionId);
    }

    protected ReferenceTransactionRequest(Parcel in) {
        super(in);
        originalSaleTransactionId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

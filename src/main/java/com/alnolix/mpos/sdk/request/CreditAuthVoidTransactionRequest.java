/*
 * Builds a void request for an authorization, marked deprecated, as a ReferenceTransactionRequest
 * typed CreditAuthVoid. It adds no fields. The original sale id, the optional client id and the
 * coordinates pass through the superclass in both the constructors and the parcel.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;

@Deprecated
public class CreditAuthVoidTransactionRequest extends ReferenceTransactionRequest {
    /**
     * Passes clientTransactionId as null.
     */
    public CreditAuthVoidTransactionRequest(String originalSaleTransactionId, String gpsLatitude, String gpsLongitude) {
        this(originalSaleTransactionId, null, gpsLatitude, gpsLongitude);
    }

    public CreditAuthVoidTransactionRequest(String originalSaleTransactionId, String clientTransactionId, String gpsLatitude, String gpsLongitude) {
        super(TransactionType.CreditAuthVoid, originalSaleTransactionId, clientTransactionId, gpsLongitude, gpsLatitude);
    }

    /**
     * Only delegates, so the Parcel constructor reads nothing beyond the superclass fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected CreditAuthVoidTransactionRequest(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds the request through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<CreditAuthVoidTransactionRequest> CREATOR = new Parcelable.Creator<CreditAuthVoidTransactionRequest>() {
        @Override
        public CreditAuthVoidTransactionRequest createFromParcel(Parcel in) {
            return new CreditAuthVoidTransactionRequest(in);
        }

        @Override
        public CreditAuthVoidTransactionRequest[] newArray(int size) {
            return new CreditAuthVoidTransactionRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}

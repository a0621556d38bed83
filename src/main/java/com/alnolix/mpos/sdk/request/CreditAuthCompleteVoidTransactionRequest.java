/*
 * Builds a void request for a completed authorization, marked deprecated, as a
 * ReferenceTransactionRequest typed CreditAuthCompletionVoid. It adds no fields. The original sale
 * id, the optional client id and the coordinates all travel through the superclass, both in the
 * constructors and in the parcel.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;

@Deprecated
public class CreditAuthCompleteVoidTransactionRequest extends ReferenceTransactionRequest {
    /**
     * Passes clientTransactionId as null.
     */
    public CreditAuthCompleteVoidTransactionRequest(String originalSaleTransactionId, String gpsLatitude, String gpsLongitude) {
        this(originalSaleTransactionId, null, gpsLatitude, gpsLongitude);
    }

    public CreditAuthCompleteVoidTransactionRequest(String originalSaleTransactionId, String clientTransactionId, String gpsLatitude, String gpsLongitude) {
        super(TransactionType.CreditAuthCompletionVoid, originalSaleTransactionId, clientTransactionId, gpsLongitude, gpsLatitude);
    }

    /**
     * Only delegates, so the Parcel constructor has nothing extra to read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected CreditAuthCompleteVoidTransactionRequest(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds the request through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<CreditAuthCompleteVoidTransactionRequest> CREATOR = new Parcelable.Creator<CreditAuthCompleteVoidTransactionRequest>() {
        @Override
        public CreditAuthCompleteVoidTransactionRequest createFromParcel(Parcel in) {
            return new CreditAuthCompleteVoidTransactionRequest(in);
        }

        @Override
        public CreditAuthCompleteVoidTransactionRequest[] newArray(int size) {
            return new CreditAuthCompleteVoidTransactionRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}

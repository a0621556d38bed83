/*
 * Holds a request to void an earlier sale identified by its transaction ID, with
 * TransactionType.Unknown and no amount. It adds optional reference fields through the base
 * request, and it parcels the ID after the base data.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;

public class VoidTransactionRequest extends BaseTransactionRequest {

    /**
     * Passed in unchanged. Nothing here checks it for null.
     */
    private final String originalSaleTransactionId;

    public VoidTransactionRequest(String originalSaleTransactionId, String invoiceNumber, String orderNumber, String customerReference) {
        // Forwards with a null ticket number.
        this(originalSaleTransactionId, invoiceNumber, orderNumber, customerReference, null);
    }

    public VoidTransactionRequest(String originalSaleTransactionId, String invoiceNumber, String orderNumber, String customerReference, String ticketNumber) {
        // The three nulls stand for purchase order number, description and recurring in the base
        // constructor.
        super(TransactionType.Unknown, invoiceNumber, orderNumber, customerReference, null, null, null, ticketNumber);
        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    public String getOriginalSaleTransactionId() {
        return originalSaleTransactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after super.writeToParcel, because the Parcel constructor reads the ID only
        // after super(in).
        dest.writeString(originalSaleTransactionId);
    }

    /**
     * Reads base data and then the ID. A null ID written with writeString returns as null.
     */
    protected VoidTransactionRequest(Parcel in) {
        super(in);
        this.originalSaleTransactionId = in.readString();
    }

    /**
     * Public static field that Android uses to recreate the request from a Parcel.
     */
    public static final Creator<VoidTransactionRequest> CREATOR = new Creator<VoidTransactionRequest>() {
        public VoidTransactionRequest createFromParcel(Parcel source) {
            return new VoidTransactionRequest(source);
        }

        public VoidTransactionRequest[] newArray(int size) {
            return new VoidTransactionRequest[size];
        }
    };
}

/*
 * Holds a store-and-forward void request that points at an earlier transaction by its client
 * transaction ID. It carries no amount or product list and uses TransactionType.Unknown. The ID is
 * parcelled after the base fields and read back in that order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;

public class StoreAndForwardVoidTransactionRequest extends BaseTransactionRequest {

    /**
     * The client ID of the transaction this request cancels, passed through unchanged.
     */
    private final String originalClientTransactionID;

    public StoreAndForwardVoidTransactionRequest(@NonNull String originalClientTransactionID) {
        // Only the ID is given. Invoice, order, customer reference and ticket number are null.
        this(originalClientTransactionID, null, null, null, null);
    }

    public StoreAndForwardVoidTransactionRequest(@NonNull String originalClientTransactionID, @Nullable String invoiceNumber, @Nullable String orderNumber,
                                                 @Nullable String customerReference, @Nullable String ticketNumber) {
        // The three nulls fill purchase order number, description and recurring in the base
        // constructor.
        super(TransactionType.Unknown, invoiceNumber, orderNumber, customerReference, null, null, null, ticketNumber);
        this.originalClientTransactionID = originalClientTransactionID;
    }

    public String getOriginalClientTransactionID() {
        return originalClientTransactionID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeString accepts null, and readString returns it as null.
        dest.writeString(originalClientTransactionID);
    }

    /**
     * Base fields are read first, then the ID, matching writeToParcel.
     */
    protected StoreAndForwardVoidTransactionRequest(Parcel in) {
        super(in);
        this.originalClientTransactionID = in.readString();
    }

    public static final Creator<StoreAndForwardVoidTransactionRequest> CREATOR = new Creator<StoreAndForwardVoidTransactionRequest>() {
        public StoreAndForwardVoidTransactionRequest createFromParcel(Parcel source) {
            return new StoreAndForwardVoidTransactionRequest(source);
        }

        public StoreAndForwardVoidTransactionRequest[] newArray(int size) {
            return new StoreAndForwardVoidTransactionRequest[size];
        }
    };
}

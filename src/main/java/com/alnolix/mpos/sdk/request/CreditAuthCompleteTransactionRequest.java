/*
 * Builds a completion request for an earlier authorization: a sale request typed
 * CreditAuthCompletion that carries the original sale's id. Four constructors chain, adding
 * transactionGroupId, then notes, then completed. No constructor here can set orderNumber,
 * invoiceNumber or showNotesAndInvoiceOnReceipt, because they always reach the superclass as null.
 * The id is appended to the parcel after the superclass data and read back at the same point.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class CreditAuthCompleteTransactionRequest extends SaleTransactionRequest {
    private final String originalSaleTransactionId;

    /**
     * Passes transactionGroupId as null, so the request belongs to no group.
     */
    public CreditAuthCompleteTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude) {
        this(originalSaleTransactionId, amount, products, null, clientTransactionId, gpsLatitude, gpsLongitude);
    }

    public CreditAuthCompleteTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String transactionGroupId, String clientTransactionId, String gpsLatitude, String gpsLongitude) {
        this(originalSaleTransactionId, amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, null);
    }

    /**
     * Leaves completed null, not false.
     */
    public CreditAuthCompleteTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String transactionGroupId, String clientTransactionId, String gpsLatitude, String gpsLongitude, String notes) {
        this(originalSaleTransactionId, amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, notes, null);
    }

    public CreditAuthCompleteTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String transactionGroupId, String clientTransactionId, String gpsLatitude, String gpsLongitude, String notes, Boolean completed) {
        // The three nulls fill orderNumber, invoiceNumber and showNotesAndInvoiceOnReceipt in the
        // superclass's order, and notes and completed follow them.
        super(TransactionType.CreditAuthCompletion, amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, null, null, null, notes, completed);
        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    public String getOriginalSaleTransactionId() {
        return originalSaleTransactionId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the superclass fields, so the Parcel constructor must read it last.
        dest.writeString(originalSaleTransactionId);
    }

    protected CreditAuthCompleteTransactionRequest(Parcel in) {
        super(in);
        // Read only after super(in), so it picks up the value written last.
        originalSaleTransactionId = in.readString();
    }

    /**
     * Rebuilds the request, including the original sale id, through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CreditAuthCompleteTransactionRequest> CREATOR = new Parcelable.Creator<CreditAuthCompleteTransactionRequest>() {
        @Override
        public CreditAuthCompleteTransactionRequest createFromParcel(Parcel in) {
            return new CreditAuthCompleteTransactionRequest(in);
        }

        @Override
        public CreditAuthCompleteTransactionRequest[] newArray(int size) {
            return new CreditAuthCompleteTransactionRequest[size];
        }
    };

    /**
     * Returns 0 because nothing written needs special marshalling.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}

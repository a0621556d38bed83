/*
 * Builds a cash sale request on SaleTransactionRequest with the type fixed to CashSale. Five
 * public constructors form a chain: each adds one or more optional fields and passes null for the
 * rest, until the eleven-argument one calls the superclass. Parceling writes nothing of its own,
 * so all state travels through SaleTransactionRequest's write and read.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class CashSaleTransactionRequest extends SaleTransactionRequest {
    /**
     * Shortest form: only amount and completed are set, and the other eight optional fields reach
     * the superclass as null. For example, an amount with completed = true gives a request with no
     * products, ids, coordinates, order or invoice data, or notes.
     */
    public CashSaleTransactionRequest(@NonNull Amount amount, @Nullable Boolean completed) {
        this(amount, null, null, null, null, null, null, null, null, completed);
    }

    /**
     * Passes transactionGroupId as null in the next overload, so a request built here belongs to
     * no group.
     */
    public CashSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude) {
        this(amount, products, null, clientTransactionId, gpsLatitude, gpsLongitude);
    }

    public CashSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String transactionGroupId, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude) {
        this(amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, null, null, null, null);
    }

    /**
     * Here completed stays null rather than false, so every shorter overload that chains through
     * this one also leaves completed null.
     */
    public CashSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String transactionGroupId, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude, @Nullable String orderNumber, @Nullable String invoiceNumber, @Nullable Boolean showNotesAndInvoiceOnReceipt) {
        this(amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, null);
    }

    /**
     * Takes notes as the last parameter even though the superclass expects notes before completed,
     * so the final constructor reorders them.
     */
    public CashSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String transactionGroupId, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude, @Nullable String orderNumber, @Nullable String invoiceNumber, @Nullable Boolean showNotesAndInvoiceOnReceipt, @Nullable Boolean completed) {
        this(amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, completed, null);
    }

    public CashSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String transactionGroupId, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude, @Nullable String orderNumber, @Nullable String invoiceNumber, @Nullable Boolean showNotesAndInvoiceOnReceipt, @Nullable Boolean completed, @Nullable String notes) {
        // Passes notes before completed to match the superclass parameter order. This reverses the
        // order of this constructor's own last two parameters.
        super(TransactionType.CashSale, amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, notes, completed);
    }

    /**
     * Only delegates, so the Parcel constructor reads exactly what SaleTransactionRequest reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected CashSaleTransactionRequest(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds the request through the protected Parcel constructor, as Android's Parcelable
     * contract requires.
     */
    public static final Parcelable.Creator<CashSaleTransactionRequest> CREATOR = new Parcelable.Creator<CashSaleTransactionRequest>() {
        @Override
        public CashSaleTransactionRequest createFromParcel(Parcel in) {
            return new CashSaleTransactionRequest(in);
        }

        @Override
        public CashSaleTransactionRequest[] newArray(int size) {
            return new CashSaleTransactionRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}

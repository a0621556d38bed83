/*
 * Builds an adjust request for an earlier sale: a sale request typed CreditAuthAdjust that also
 * carries that sale's id. The short constructor fills everything except amount, invoiceNumber and
 * completed with null. The extra id is written after the superclass data and read back at the same
 * position, so the write and the read must stay in step.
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

public class CreditAuthAdjustTransactionRequest extends SaleTransactionRequest {
    private final String originalSaleTransactionId;

    public CreditAuthAdjustTransactionRequest(@NonNull String originalSaleTransactionId, @Nullable Amount amount, @Nullable String invoiceNumber, @Nullable Boolean completed) {
        // Passes invoiceNumber in the ninth position of the full constructor. Products, group,
        // client id, coordinates, order number, the receipt flag and notes all stay null.
        this(originalSaleTransactionId, amount, null, null, null, null, null, null, invoiceNumber, null, null, completed);
    }

    public CreditAuthAdjustTransactionRequest(@NonNull String originalSaleTransactionId, @Nullable Amount amount, @Nullable List<Product> products, @Nullable String transactionGroupId, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude, @Nullable String orderNumber, @Nullable String invoiceNumber, @Nullable Boolean showNotesAndInvoiceOnReceipt, @Nullable String notes, @Nullable Boolean completed) {
        super(TransactionType.CreditAuthAdjust, amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, notes, completed);
        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    public String getOriginalSaleTransactionId() {
        return originalSaleTransactionId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, after all superclass fields, so the Parcel constructor must read it last.
        dest.writeString(originalSaleTransactionId);
    }

    protected CreditAuthAdjustTransactionRequest(Parcel in) {
        super(in);
        // Read after super(in) has consumed the superclass fields, so the parcel position lines up
        // with where it was written.
        originalSaleTransactionId = in.readString();
    }

    /**
     * Rebuilds the request through the protected Parcel constructor, which also restores the
     * original sale id.
     */
    public static final Parcelable.Creator<CreditAuthAdjustTransactionRequest> CREATOR = new Parcelable.Creator<CreditAuthAdjustTransactionRequest>() {
        @Override
        public CreditAuthAdjustTransactionRequest createFromParcel(Parcel in) {
            return new CreditAuthAdjustTransactionRequest(in);
        }

        @Override
        public CreditAuthAdjustTransactionRequest[] newArray(int size) {
            return new CreditAuthAdjustTransactionRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}

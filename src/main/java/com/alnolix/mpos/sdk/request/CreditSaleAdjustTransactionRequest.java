/*
 * Builds a request that adjusts an earlier credit sale, named by transaction id, with an optional
 * amount and a tip. The shorter constructor sets products, contact, invoice, purchase order,
 * description, quick chip and customer number to null and forwards to the longer one. The longer
 * constructor passes all fields except the id to SaleTransactionRequest under
 * TransactionType.CreditSaleAdjust. The id is parceled after the parent's fields and read back in
 * the same order.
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

public class CreditSaleAdjustTransactionRequest extends SaleTransactionRequest {

    /**
     * The only state this class adds, marked NonNull in both constructors.
     */
    private final String originalSaleTransactionId;

    public CreditSaleAdjustTransactionRequest(@NonNull String originalSaleTransactionId, @Nullable Amount amount,
                                              @Nullable String transactionTip, @Nullable Boolean customerProfileRequested) {
        // Amount is Nullable here; only the id, amount, tip and profile flag come from the caller.
        this(originalSaleTransactionId, amount, null, null, null, null, null, null, transactionTip, null, null, customerProfileRequested);
    }

    public CreditSaleAdjustTransactionRequest(@NonNull String originalSaleTransactionId, @Nullable Amount amount,
                                              @Nullable List<Product> list, @Nullable String emailAddress, @Nullable String phoneNumber,
                                              @Nullable String invoiceNumber, @Nullable String purchaseOrder, @Nullable String invoiceDescription,
                                              @Nullable String transactionTip, @Nullable Boolean quickChipEnabled, @Nullable String customerNumber,
                                              @Nullable Boolean customerProfileRequested) {
        // transactionTip goes in the slot right after invoiceDescription, followed by
        // quickChipEnabled, customerNumber and customerProfileRequested in this class's own
        // parameter order.
        super(TransactionType.CreditSaleAdjust, amount, list, emailAddress, phoneNumber, invoiceNumber, purchaseOrder,
                invoiceDescription, transactionTip, quickChipEnabled, customerNumber, customerProfileRequested);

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
        // The id is written after the parent's fields to match the read order in the Parcel
        // constructor.
        dest.writeString(this.originalSaleTransactionId);
    }

    protected CreditSaleAdjustTransactionRequest(Parcel in) {
        super(in);
        this.originalSaleTransactionId = in.readString();
    }

    /**
     * CREATOR is required for this subclass, or unparceling would not produce a
     * CreditSaleAdjustTransactionRequest.
     */
    public static final Parcelable.Creator<CreditSaleAdjustTransactionRequest> CREATOR = new Parcelable.Creator<CreditSaleAdjustTransactionRequest>() {
        @Override
        public CreditSaleAdjustTransactionRequest createFromParcel(Parcel source) {
            return new CreditSaleAdjustTransactionRequest(source);
        }

        @Override
        public CreditSaleAdjustTransactionRequest[] newArray(int size) {
            return new CreditSaleAdjustTransactionRequest[size];
        }
    };
}

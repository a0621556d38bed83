/*
 * Builds a cash sale request for store-and-forward processing and makes it Parcelable. It adds no
 * state of its own: the shorter constructors set missing optional values to null and delegate down
 * to the full one, which passes everything to the superclass with the type fixed to CashSale.
 * Parcelling is delegated entirely to the superclass.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class StoreAndForwardCashSaleTransactionRequest extends BaseStoreAndForwardTransactionRequest {

    public StoreAndForwardCashSaleTransactionRequest(@NonNull Amount amount, @Nullable Boolean enableHeaderCheck) {
        // Only the amount and the header-check flag are kept; products, reference, customer
        // reference and invoice number become null.
        this(amount, null, null, null, null, enableHeaderCheck);
    }

    public StoreAndForwardCashSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                                     @Nullable String reference, @Nullable String customerReference,
                                                     @Nullable String invoiceNumber, @Nullable Boolean enableHeaderCheck) {
        // Defaults the description to null.
        this(amount, products, reference, customerReference, invoiceNumber, null, enableHeaderCheck);
    }

    public StoreAndForwardCashSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                                     @Nullable String reference, @Nullable String customerReference,
                                                     @Nullable String invoiceNumber, @Nullable String description,
                                                     @Nullable Boolean enableHeaderCheck) {
        // Note, comment, custom number and the server-interaction flag all default to null; no
        // false default is chosen for the flag here.
        this(amount, products, reference, customerReference, invoiceNumber, description, null, null, enableHeaderCheck,
                null, null);
    }

    public StoreAndForwardCashSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                                     @Nullable String reference, @Nullable String customerReference,
                                                     @Nullable String invoiceNumber, @Nullable String description,
                                                     @Nullable String note, @Nullable String comment, @Nullable Boolean enableHeaderCheck,
                                                     @Nullable String customNumber, @Nullable Boolean enableServerInteraction) {
        // CashSale is fixed as the type, and every other argument goes to the superclass
        // unchanged.
        super(TransactionType.CashSale, amount, products, reference, customerReference, invoiceNumber, description, note,
                comment, enableHeaderCheck, customNumber, enableServerInteraction);
    }

    @Override
    public int describeContents() {
        // Zero, since the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only superclass data because this class has no fields of its own; the Parcel
        // constructor reads the same data back through super(in).
        super.writeToParcel(dest, flags);
    }

    protected StoreAndForwardCashSaleTransactionRequest(Parcel in) {
        // Any fields added to this class later would have to be read here in the same order
        // writeToParcel writes them.
        super(in);
    }

    /**
     * Needed so that a parcel is rebuilt as this subclass rather than as its superclass; each call
     * goes through the protected Parcel constructor.
     */
    public static final Creator<StoreAndForwardCashSaleTransactionRequest> CREATOR =
            new Creator<StoreAndForwardCashSaleTransactionRequest>() {
        @Override
        public StoreAndForwardCashSaleTransactionRequest createFromParcel(Parcel source) {
            return new StoreAndForwardCashSaleTransactionRequest(source);
        }

        @Override
        public StoreAndForwardCashSaleTransactionRequest[] newArray(int size) {
            // Returns an array of the requested size whose elements are all null.
            return new StoreAndForwardCashSaleTransactionRequest[size];
        }
    };
}

/*
 * Holds a store-and-forward credit sale request for passing through Android Parcels. A chain of
 * overloads narrows down to one constructor that fixes the type as CreditSale, hands the shared
 * fields to the superclass and keeps a UCI format. writeToParcel appends the format name after the
 * superclass data, and the Parcel constructor consumes the two in the same sequence, so both sides
 * must change together.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class StoreAndForwardCreditSaleTransactionRequest extends BaseStoreAndForwardTransactionRequest {

    /**
     * Can be null if the full constructor receives null, but parcelling replaces that with
     * Unknown.
     */
    private UCIFormat uciFormat;

    public StoreAndForwardCreditSaleTransactionRequest(@NonNull Amount amount, @Nullable Boolean registerCard) {
        // Sets only amount and registerCard. Every optional text field and the product list become
        // null, and the format becomes Unknown.
        this(amount, null, null, null, null, registerCard);
    }

    public StoreAndForwardCreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products,
            @Nullable String invoiceNumber, @Nullable String orderNumber, @Nullable String customerReference,
            @Nullable Boolean registerCard) {
        this(amount, products, invoiceNumber, orderNumber, customerReference, null, registerCard);
    }

    public StoreAndForwardCreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String invoiceNumber,
            @Nullable String orderNumber, @Nullable String customerReference, @Nullable String purchaseOrderNumber,
            @Nullable Boolean registerCard) {
        // The four trailing nulls are description, descriptionExtended, recurring and
        // ticketNumber.
        this(amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, null, null, null, null, registerCard);
    }

    public StoreAndForwardCreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String invoiceNumber, @Nullable String orderNumber,
            @Nullable String customerReference, @Nullable String purchaseOrderNumber, @Nullable String description,
            @Nullable String descriptionExtended, @Nullable Boolean recurring, @Nullable String ticketNumber,
            @Nullable Boolean registerCard) {
        // Every constructor that lacks a format argument ends here with Unknown.
        this(amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, description, descriptionExtended, recurring, ticketNumber, registerCard, UCIFormat.Unknown);
    }

    public StoreAndForwardCreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String invoiceNumber, @Nullable String orderNumber,
            @Nullable String customerReference, @Nullable String purchaseOrderNumber, @Nullable String description,
            @Nullable String descriptionExtended, @Nullable Boolean recurring, @Nullable String ticketNumber,
            @Nullable Boolean registerCard,
            @Nullable UCIFormat uciFormat) {
        // Only the type constant separates this from the credit authorization request, whose
        // fields and parcel layout match.
        super(TransactionType.CreditSale, amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, description, descriptionExtended, recurring, ticketNumber, registerCard);

        this.uciFormat = uciFormat;
    }

    public UCIFormat getUCIFormat() { return this.uciFormat; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes Unknown for a null format so that name() is never called on null.
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
    }

    /**
     * Reads in write order: base fields first, then the format name. valueOf fails with an
     * exception for a string that is not one of the enum's names.
     */
    protected StoreAndForwardCreditSaleTransactionRequest(Parcel in) {
        super(in);
        this.uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * Required public static field through which Android unparcels this class.
     */
    public static final Creator<StoreAndForwardCreditSaleTransactionRequest> CREATOR = new Creator<StoreAndForwardCreditSaleTransactionRequest>() {
        public StoreAndForwardCreditSaleTransactionRequest createFromParcel(Parcel source) {
            return new StoreAndForwardCreditSaleTransactionRequest(source);
        }

        // Android uses this when it unparcels an array. All elements start as null.
        public StoreAndForwardCreditSaleTransactionRequest[] newArray(int size) {
            return new StoreAndForwardCreditSaleTransactionRequest[size];
        }
    };
}

/*
 * Holds a store-and-forward credit authorization request that can be passed between Android
 * components as a Parcelable. The public constructors form a chain. Each one passes null for the
 * fields it does not take, and the last one fixes the transaction type as CreditAuth and stores a
 * UCI format. Parcelling first writes the base fields through the superclass and then the format
 * name. The Parcel constructor reads them back in the same order.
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

public class StoreAndForwardCreditAuthTransactionRequest extends BaseStoreAndForwardTransactionRequest {

    /**
     * Only the constructors assign it. It can be null when a caller passes null, but the parcelled
     * form always carries a real constant.
     */
    private UCIFormat uciFormat;

    /**
     * Shortest form: only amount and registerCard are set. Products, invoice, order and customer
     * reference go down the chain as null, and the format ends up as Unknown.
     */
    public StoreAndForwardCreditAuthTransactionRequest(@NonNull Amount amount, @Nullable Boolean registerCard) {
        this(amount, null, null, null, null, registerCard);
    }

    public StoreAndForwardCreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                                        @Nullable String invoiceNumber, @Nullable String orderNumber, @Nullable String customerReference,
                                                        @Nullable Boolean registerCard) {
        // Adds a null purchase order number and forwards the rest unchanged.
        this(amount, products, invoiceNumber, orderNumber, customerReference, null, registerCard);
    }

    public StoreAndForwardCreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String invoiceNumber,
                                                       @Nullable String orderNumber, @Nullable String customerReference,
                                                       @Nullable String purchaseOrderNumber, Boolean registerCard) {
        // Fills description, descriptionExtended, recurring and ticketNumber with null.
        this(amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, null, null, null, null, registerCard);
    }

    public StoreAndForwardCreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String invoiceNumber, @Nullable String orderNumber,
                                                       @Nullable String customerReference, @Nullable String purchaseOrderNumber,
                                                       @Nullable String description, @Nullable String descriptionExtended, @Nullable Boolean recurring, @Nullable String ticketNumber, @Nullable Boolean registerCard) {
        // Supplies UCIFormat.Unknown, so every overload except the full one leaves the format as
        // Unknown rather than null.
        this(amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, description, descriptionExtended, recurring, ticketNumber, registerCard, UCIFormat.Unknown);
    }

    public StoreAndForwardCreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String invoiceNumber, @Nullable String orderNumber,
                                                       @Nullable String customerReference, @Nullable String purchaseOrderNumber,
                                                       @Nullable String description, @Nullable String descriptionExtended, @Nullable Boolean recurring, @Nullable String ticketNumber, @Nullable Boolean registerCard, @Nullable UCIFormat uciFormat) {
        // The superclass receives the type and all shared fields. This class keeps only the
        // format.
        super(TransactionType.CreditAuth, amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, description, descriptionExtended, recurring, ticketNumber, registerCard);

        this.uciFormat = uciFormat;
    }

    public UCIFormat getUCIFormat() { return uciFormat; }

    @Override
    public int describeContents() {
        // Zero tells Android that the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Null is written as Unknown because name() cannot be called on null. For example, a
        // request built with a null format reads back with Unknown.
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
    }

    /**
     * Must call super(in) first and then read exactly one string, mirroring writeToParcel. If the
     * order changes, base-class data reaches valueOf, and valueOf throws IllegalArgumentException
     * for any string that is not a constant name.
     */
    protected StoreAndForwardCreditAuthTransactionRequest(Parcel in) {
        super(in);
        this.uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * Android finds this public static field by name to rebuild the request from a Parcel.
     */
    public static final Creator<StoreAndForwardCreditAuthTransactionRequest> CREATOR = new Creator<StoreAndForwardCreditAuthTransactionRequest>() {
        public StoreAndForwardCreditAuthTransactionRequest createFromParcel(Parcel source) {
            return new StoreAndForwardCreditAuthTransactionRequest(source);
        }

        // Returns an array of the given size whose slots are all null.
        public StoreAndForwardCreditAuthTransactionRequest[] newArray(int size) {
            return new StoreAndForwardCreditAuthTransactionRequest[size];
        }
    };
}

/*
 * Holds a credit sale request paid with a stored token, identified by a token reference number and
 * a token identifier. It extends the sale request, which takes the amount, products and reference
 * fields with the type fixed as CreditSale. The two token strings are appended after the sale data
 * when parcelled and read back in the same order.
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

public class TokenSaleTransactionRequest extends SaleTransactionRequest {

    /**
     * Required by annotation. Nothing here checks for null, and writeString would carry a null
     * through.
     */
    private final String tokenReferenceNumber;
    private final String tokenIdentifier;

    public TokenSaleTransactionRequest(@NonNull Amount amount, @NonNull String tokenReferenceNumber, @NonNull String tokenIdentifier,
                                       @Nullable Boolean recurringCard) {
        // Only amount, the two token strings and recurringCard are given. The nine nulls cover
        // products, invoice, order, customer reference, purchase order, description, additional
        // data, recurring and ticket number.
        this(amount, tokenReferenceNumber, tokenIdentifier, null, null, null, null, null, null, null, null, null, recurringCard);
    }

    public TokenSaleTransactionRequest(@NonNull Amount amount, @NonNull String tokenReferenceNumber, @NonNull String tokenIdentifier,
                                       @Nullable List<Product> products, @Nullable String invoiceNumber, @Nullable String orderNumber, @Nullable String customerReference,
                                       @Nullable String purchaseOrderNumber, @Nullable String description, @Nullable String additionalData, @Nullable Boolean recurring,
                                       @Nullable String ticketNumber, @Nullable Boolean recurringCard) {
        // The token strings are not passed up. Only this class holds and parcels them.
        super(TransactionType.CreditSale, amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, description, additionalData, recurring,
              ticketNumber, recurringCard);

        this.tokenReferenceNumber = tokenReferenceNumber;
        this.tokenIdentifier = tokenIdentifier;
    }

    /**
     * Reads the sale data first, then the reference number and the identifier, in the order
     * writeToParcel writes them.
     */
    protected TokenSaleTransactionRequest(Parcel in) {
        super(in);
        this.tokenReferenceNumber = in.readString();
        this.tokenIdentifier = in.readString();
    }

    public String getTokenReferenceNumber() {
        return tokenReferenceNumber;
    }

    public String getTokenIdentifier() {
        return tokenIdentifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass data must come first so that the Parcel constructor's super(in) consumes
        // it before the two strings.
        super.writeToParcel(dest, flags);

        // The reference number goes before the identifier. Both are plain strings, so swapping the
        // order on either side would exchange them without error.
        dest.writeString(this.tokenReferenceNumber);
        dest.writeString(this.tokenIdentifier);
    }

    /**
     * Android reads this public static field by name to unparcel the request.
     */
    public static final Parcelable.Creator<TokenSaleTransactionRequest> CREATOR = new Parcelable.Creator<TokenSaleTransactionRequest>() {
        public TokenSaleTransactionRequest createFromParcel(Parcel source) {
            return new TokenSaleTransactionRequest(source);
        }

        public TokenSaleTransactionRequest[] newArray(int size) {
            return new TokenSaleTransactionRequest[size];
        }
    };
}

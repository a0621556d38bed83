/*
 * Carries a new sale: the amount, an optional product list, a group id and a completed flag. The
 * base fields are forwarded unchanged to the base constructor. These four extra values are
 * appended to the parcel after the base fields, in the order the Parcel constructor reads them.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.ArrayList;
import java.util.List;

abstract class SaleTransactionRequest extends BaseTransactionRequest {
    private final Amount amount;
    private final List<Product> products;
    private final String transactionGroupId;
    private final Boolean completed;

    SaleTransactionRequest(TransactionType type, @NonNull Amount amount, List<Product> products,
                           @NonNull String clerkId, @NonNull String gpsLongitude, @NonNull String gpsLatitude,
                           String transactionGroupId, String transactionNotes, String merchantInvoiceId,
                           Boolean showNotesAndInvoiceOnReceipt, String customReference, Boolean completed) {
        super(type, clerkId, gpsLongitude, gpsLatitude, transactionNotes, merchantInvoiceId,
                showNotesAndInvoiceOnReceipt, customReference);
        this.amount = amount;
        this.products = products;
        this.transactionGroupId = transactionGroupId;
        this.completed = completed;
    }

    protected SaleTransactionRequest(Parcel in) {
        super(in);
        amount = in.readParcelable(Amount.class.getClassLoader());
        // Builds each element through Product.CREATOR. Because writeToParcel never writes a null
        // list, the result here is never null.
        products = in.createTypedArrayList(Product.CREATOR);
        transactionGroupId = in.readString();
        completed = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public Amount getAmount() {
        return amount;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getTransactionGroupID() {
        return transactionGroupId;
    }

    public Boolean isCompleted() {
        return completed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(amount, flags);
        // A null list is written as an empty one. Example: a request built with products null
        // writes size 0, and createTypedArrayList then returns an empty ArrayList, so after the
        // round trip getProducts returns an empty list instead of null.
        if (products == null) {
            dest.writeTypedList(new ArrayList<Product>());
        } else {
            dest.writeTypedList(products);
        }
        dest.writeString(transactionGroupId);
        // writeValue keeps a null completed flag null after the round trip.
        dest.writeValue(completed);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

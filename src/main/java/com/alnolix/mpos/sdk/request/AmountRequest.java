/*
 * Adds a replaceable amount to a request that refers to an earlier sale, and parcels it after all
 * inherited fields.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

abstract class AmountRequest extends ReferenceTransactionRequest {
    private Amount amount;

    AmountRequest(TransactionType type, @NonNull String originalSaleTransactionId,
                  @NonNull Amount amount, @NonNull String clerkId,
                  @NonNull String gpsLongitude, @NonNull String gpsLatitude, String customReference) {
        super(type, originalSaleTransactionId, clerkId, gpsLongitude, gpsLatitude, customReference);
        this.amount = amount;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(amount, flags);
    }

    protected AmountRequest(Parcel in) {
        super(in);
        // The Amount class loader lets Parcel resolve the class name that writeParcelable recorded
        // ahead of the data.
        amount = in.readParcelable(Amount.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

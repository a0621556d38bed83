/*
 * Builds the request that voids an earlier debit sale, referring to it by the original external
 * order number. It adds no fields of its own. Construction and parceling pass straight through to
 * ReferenceTransactionRequest, with the type fixed to DebitSaleVoid.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;

@Deprecated
public class DebitSaleVoidTransactionRequest extends ReferenceTransactionRequest {

    public DebitSaleVoidTransactionRequest(String description, String extAccountNumber, String originExtOrderNumber) {
        // The shorter form passes a null merchant number.
        this(description, null, extAccountNumber, originExtOrderNumber);
    }

    public DebitSaleVoidTransactionRequest(String description, String merchantNumber, String extAccountNumber, String originExtOrderNumber) {
        super(TransactionType.DebitSaleVoid, description, merchantNumber, extAccountNumber, originExtOrderNumber);
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Nothing is appended after the parent's data, so the Parcel constructor below only needs
        // super(in) to stay in step with this writer.
        super.writeToParcel(dest, flags);
    }

    /**
     * Declared here so that unparceling recreates a DebitSaleVoidTransactionRequest rather than
     * the parent type.
     */
    public static final Parcelable.Creator<DebitSaleVoidTransactionRequest> CREATOR = new Parcelable.Creator<DebitSaleVoidTransactionRequest>() {
        @Override
        public DebitSaleVoidTransactionRequest createFromParcel(final Parcel in) {
            return new DebitSaleVoidTransactionRequest(in);
        }

        @Override
        public DebitSaleVoidTransactionRequest[] newArray(final int size) {
            return new DebitSaleVoidTransactionRequest[size];
        }
    };

    /**
     * Reads the fields in the same order as {@link #writeToParcel(Parcel, int)} writes them.
     *
     * @param in the parcel to read from
     */
    protected DebitSaleVoidTransactionRequest(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

/*
 * Builds a deprecated request that voids a credit sale identified by a reference string. Both
 * constructors end in ReferenceTransactionRequest with TransactionType.CreditSaleVoid. The class
 * keeps no fields, so writing and reading the parcel are delegated wholly to the parent.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * The whole type is deprecated, so any use of it draws a compiler deprecation warning.
 */
@Deprecated
public class CreditSaleVoidTransactionRequest extends ReferenceTransactionRequest {

    public CreditSaleVoidTransactionRequest(String reference, String emailAddress, String phoneNumber) {
        // This overload takes reference, email and phone, and fills the purchase order slot with
        // null, which the fuller overload expects second.
        this(reference, null, emailAddress, phoneNumber);
    }

    public CreditSaleVoidTransactionRequest(String reference, String purchaseOrder, String emailAddress, String phoneNumber) {
        super(TransactionType.CreditSaleVoid, reference, purchaseOrder, emailAddress, phoneNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // There is no state of its own, so only the parent's fields are written, mirroring
        // super(in) in the Parcel constructor.
        super.writeToParcel(dest, flags);
    }

    protected CreditSaleVoidTransactionRequest(Parcel in) {
        super(in);
    }

    /**
     * Lets unparceling recreate this deprecated subclass rather than its parent.
     */
    public static final Parcelable.Creator<CreditSaleVoidTransactionRequest> CREATOR = new Parcelable.Creator<CreditSaleVoidTransactionRequest>() {
        @Override
        public CreditSaleVoidTransactionRequest createFromParcel(Parcel source) {
            return new CreditSaleVoidTransactionRequest(source);
        }

        @Override
        public CreditSaleVoidTransactionRequest[] newArray(int size) {
            return new CreditSaleVoidTransactionRequest[size];
        }
    };
}

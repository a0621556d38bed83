/*
 * Builds a credit refund request for an amount against an earlier sale named by its transaction
 * id. Three constructors chain to one that passes everything to AmountRequest with
 * TransactionType.CreditRefund. AmountRequest holds all the state, since this class adds no
 * fields, so parceling is left to the parent.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

public class CreditRefundTransactionRequest extends AmountRequest {

    public CreditRefundTransactionRequest(String originalSaleTransactionId, Amount amount, String emailAddress,
                                          String phoneNumber) {
        // Purchase order defaults to null here, and customer number becomes null through the next
        // overload.
        this(originalSaleTransactionId, amount, emailAddress, phoneNumber, null);
    }

    public CreditRefundTransactionRequest(String originalSaleTransactionId, Amount amount, String emailAddress,
                                          String phoneNumber, String purchaseOrder) {
        this(originalSaleTransactionId, amount, emailAddress, phoneNumber, purchaseOrder, null);
    }

    public CreditRefundTransactionRequest(String originalSaleTransactionId, Amount amount, String emailAddress,
                                          String phoneNumber, String purchaseOrder, String customerNumber) {
        super(TransactionType.CreditRefund, originalSaleTransactionId, amount, emailAddress, phoneNumber, purchaseOrder, customerNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // There is nothing of its own to write; the Parcel constructor likewise only calls
        // super(in), so both sides stay aligned.
        super.writeToParcel(dest, flags);
    }

    protected CreditRefundTransactionRequest(Parcel in) {
        super(in);
    }

    /**
     * Needed so that unparceling recreates a CreditRefundTransactionRequest and not an instance of
     * the parent type.
     */
    public static final Parcelable.Creator<CreditRefundTransactionRequest> CREATOR = new Parcelable.Creator<CreditRefundTransactionRequest>() {
        @Override
        public CreditRefundTransactionRequest createFromParcel(Parcel source) {
            return new CreditRefundTransactionRequest(source);
        }

        @Override
        public CreditRefundTransactionRequest[] newArray(int size) {
            return new CreditRefundTransactionRequest[size];
        }
    };
}

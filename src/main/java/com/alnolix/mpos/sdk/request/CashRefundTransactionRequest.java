/*
 * Builds a cash refund request as an AmountRequest with the type fixed to CashRefund. The shorter
 * constructors chain into the six-argument one and fill the fields they lack with null. Parceling
 * adds nothing beyond what AmountRequest writes and reads back.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

public class CashRefundTransactionRequest extends AmountRequest {
    /**
     * Leaves both clientTransactionId and orderNumber null.
     */
    public CashRefundTransactionRequest(String transactionGroupId, Amount amount, String gpsLatitude, String gpsLongitude) {
        this(transactionGroupId, amount, null, gpsLatitude, gpsLongitude);
    }

    public CashRefundTransactionRequest(String transactionGroupId, Amount amount, String clientTransactionId, String gpsLatitude, String gpsLongitude) {
        this(transactionGroupId, amount, clientTransactionId, gpsLatitude, gpsLongitude, null);
    }

    /**
     * Every overload ends here, and the type is fixed, so a caller cannot choose a different
     * transaction type.
     */
    public CashRefundTransactionRequest(String transactionGroupId, Amount amount, String clientTransactionId, String gpsLatitude, String gpsLongitude, String orderNumber) {
        super(TransactionType.CashRefund, transactionGroupId, amount, clientTransactionId, gpsLongitude, gpsLatitude, orderNumber);
    }

    /**
     * Adds no fields and just delegates, so the Parcel constructor must read nothing extra either.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected CashRefundTransactionRequest(Parcel in) {
        super(in);
    }

    /**
     * Android's Parcelable contract looks up this public static CREATOR field, which rebuilds the
     * request through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<CashRefundTransactionRequest> CREATOR = new Parcelable.Creator<CashRefundTransactionRequest>() {
        @Override
        public CashRefundTransactionRequest createFromParcel(Parcel in) {
            return new CashRefundTransactionRequest(in);
        }

        @Override
        public CashRefundTransactionRequest[] newArray(int size) {
            return new CashRefundTransactionRequest[size];
        }
    };

    /**
     * Returns 0 because nothing written needs special marshalling such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}

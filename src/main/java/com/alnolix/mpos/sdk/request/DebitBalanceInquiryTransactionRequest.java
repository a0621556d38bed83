/*
 * Builds a debit balance inquiry, a request with no amount that carries contact and invoice fields
 * plus a UCIFormat. Three constructors chain to the widest, defaulting the customer number to null
 * and the format to Unknown. The widest passes TransactionType.DebitBalanceInquiry to
 * BaseTransactionRequest, with purchase order, invoice description and quick chip fixed at null.
 * The format name is parceled after the parent's fields.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;

public class DebitBalanceInquiryTransactionRequest extends BaseTransactionRequest {

    /**
     * Can be null only when a caller passes null to the widest constructor.
     */
    private UCIFormat uciFormat;

    public DebitBalanceInquiryTransactionRequest(String emailAddress, String phoneNumber, String invoiceNumber) {
        this(emailAddress, phoneNumber, invoiceNumber, null);
    }

    public DebitBalanceInquiryTransactionRequest(String emailAddress, String phoneNumber, String invoiceNumber, String customerNumber) {
        this(emailAddress, phoneNumber, invoiceNumber, customerNumber, UCIFormat.Unknown);
    }

    public DebitBalanceInquiryTransactionRequest(String emailAddress, String phoneNumber, String invoiceNumber, String customerNumber, UCIFormat uciFormat) {
        // The three nulls fill the purchase order, invoice description and quick chip slots, which
        // this request never sets.
        super(TransactionType.DebitBalanceInquiry, emailAddress, phoneNumber, invoiceNumber, null, null, null, customerNumber);
        this.uciFormat = uciFormat;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writing Unknown's name for a null format keeps the read side's valueOf call from
        // receiving null.
        UCIFormat safeValue = uciFormat != null ? uciFormat : UCIFormat.Unknown;
        dest.writeString(safeValue.name());
    }

    protected DebitBalanceInquiryTransactionRequest(Parcel in) {
        super(in);
        // Throws if the parcel holds a name that is not a UCIFormat constant.
        this.uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * The required Parcelable creator for this type.
     */
    public static final Parcelable.Creator<DebitBalanceInquiryTransactionRequest> CREATOR =
            new Parcelable.Creator<DebitBalanceInquiryTransactionRequest>() {
        @Override
        public DebitBalanceInquiryTransactionRequest createFromParcel(Parcel source) {
            return new DebitBalanceInquiryTransactionRequest(source);
        }

        @Override
        public DebitBalanceInquiryTransactionRequest[] newArray(int size) {
            return new DebitBalanceInquiryTransactionRequest[size];
        }
    };
}

/*
 * Builds a debit card refund request: an amount plus a UCIFormat on top of the contact, invoice,
 * purchase order, description and quick chip fields held by BaseTransactionRequest. Four
 * constructors telescope, filling what they omit with null and the format with UCIFormat.Unknown.
 * The widest passes TransactionType.DebitRefund to the parent. No original sale id is taken.
 * Parceling writes the parent's fields, then the amount, then the format name, and the Parcel
 * constructor reads them in that order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;

public class DebitCardRefundTransactionRequest extends BaseTransactionRequest {

    /**
     * Kept here rather than in the parent, so this class must parcel it itself.
     */
    private final Amount amount;
    private UCIFormat uciFormat;

    public DebitCardRefundTransactionRequest(Amount amount, String emailAddress, String phoneNumber, String invoiceNumber) {
        // Trace: purchase order, description and quick chip become null here, customer number
        // becomes null next, and the format becomes Unknown last.
        this(amount, emailAddress, phoneNumber, invoiceNumber, null, null, null);
    }

    public DebitCardRefundTransactionRequest(Amount amount, String emailAddress, String phoneNumber, String invoiceNumber,
                                             String purchaseOrder, String invoiceDescription, Boolean quickChip) {
        this(amount, emailAddress, phoneNumber, invoiceNumber, purchaseOrder, invoiceDescription, quickChip, null);
    }

    public DebitCardRefundTransactionRequest(Amount amount, String emailAddress, String phoneNumber, String invoiceNumber,
                                             String purchaseOrder, String invoiceDescription, Boolean quickChip, String customerNumber) {
        this(amount, emailAddress, phoneNumber, invoiceNumber, purchaseOrder, invoiceDescription, quickChip, customerNumber, UCIFormat.Unknown);
    }

    public DebitCardRefundTransactionRequest(Amount amount, String emailAddress, String phoneNumber, String invoiceNumber,
                                             String purchaseOrder, String invoiceDescription, Boolean quickChip, String customerNumber, UCIFormat uciFormat) {
        super(TransactionType.DebitRefund, emailAddress, phoneNumber, invoiceNumber, purchaseOrder, invoiceDescription, quickChip, customerNumber);
        this.amount = amount;
        this.uciFormat = uciFormat;
    }

    public Amount getAmount() {
        return amount;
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
        // The amount is written right after the parent's fields; the Parcel constructor reads it
        // at the same point, before the format.
        dest.writeParcelable(this.amount, flags);
        // Maps a null format to Unknown so the reader's valueOf always gets a constant name.
        UCIFormat safeUciFormat = uciFormat != null ? uciFormat : UCIFormat.Unknown;
        dest.writeString(safeUciFormat.name());
    }

    protected DebitCardRefundTransactionRequest(Parcel in) {
        super(in);
        // Amount's class loader lets readParcelable resolve the class recorded by writeParcelable.
        this.amount = in.readParcelable(Amount.class.getClassLoader());
        this.uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * Required by Parcelable so unparceling rebuilds this type through the protected constructor.
     */
    public static final Parcelable.Creator<DebitCardRefundTransactionRequest> CREATOR = new Parcelable.Creator<DebitCardRefundTransactionRequest>() {
        @Override
        public DebitCardRefundTransactionRequest createFromParcel(Parcel source) {
            return new DebitCardRefundTransactionRequest(source);
        }

        @Override
        public DebitCardRefundTransactionRequest[] newArray(int size) {
            return new DebitCardRefundTransactionRequest[size];
        }
    };
}

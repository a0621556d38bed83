/*
 * Builds a card refund request typed CreditRefund on TokenizableRefundTransactionRequest. It adds
 * its own Amount and a UCIFormat, because the superclass constructor is given no amount. Five
 * constructors chain, filling missing fields with null and defaulting the format to Unknown.
 * Parceling appends the amount and then the format's enum name after the superclass data, and the
 * Parcel constructor reads them back in that order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class CreditCardRefundTransactionRequest extends TokenizableRefundTransactionRequest {
    /**
     * Kept here because the superclass receives no amount. It is final, so it cannot change after
     * construction.
     */
    private final Amount amount;
    /**
     * Unknown for all constructors except the last, which stores whatever the caller passes,
     * including null.
     */
    private UCIFormat uciFormat;

    public CreditCardRefundTransactionRequest(Amount amount, String gpsLatitude, String gpsLongitude) {
        this(amount, null, gpsLatitude, gpsLongitude);
    }

    public CreditCardRefundTransactionRequest(Amount amount, String clientTransactionId, String gpsLatitude, String gpsLongitude) {
        // Sets orderNumber, invoiceNumber and showNotesAndInvoiceOnReceipt to null. Notes and
        // tokenParameters become null further down the chain.
        this(amount, clientTransactionId, gpsLatitude, gpsLongitude, null, null, null);
    }

    public CreditCardRefundTransactionRequest(Amount amount, String clientTransactionId, String gpsLatitude, String gpsLongitude, String orderNumber, String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt) {
        this(amount, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, null);
    }

    public CreditCardRefundTransactionRequest(Amount amount, String clientTransactionId, String gpsLatitude, String gpsLongitude, String orderNumber, String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt, String notes) {
        this(amount, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, notes, null);
    }

    public CreditCardRefundTransactionRequest(Amount amount, String clientTransactionId, String gpsLatitude, String gpsLongitude, String orderNumber, String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt, String notes, TokenRequestParameters tokenParameters) {
        // Passes tokenParameters through and defaults the format to Unknown, so only the
        // ten-argument form can choose a format.
        this(amount, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, notes, tokenParameters, UCIFormat.Unknown);
    }

    public CreditCardRefundTransactionRequest(Amount amount, String clientTransactionId, String gpsLatitude, String gpsLongitude, String orderNumber, String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt, String notes, TokenRequestParameters tokenParameters, UCIFormat uciFormat) {
        // The superclass receives every field except amount and format, which are stored below.
        super(TransactionType.CreditRefund, clientTransactionId, gpsLongitude, gpsLatitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, notes, tokenParameters);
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
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written right after the superclass fields. writeParcelable records the Amount class so
        // it can be rebuilt on read.
        dest.writeParcelable(amount, flags);
        // Mapping null to Unknown means UCIFormat.valueOf on the reading side always gets a valid
        // name.
        final UCIFormat uciFormat = this.uciFormat != null ? this.uciFormat : UCIFormat.Unknown;
        dest.writeString(uciFormat.name());
    }

    protected CreditCardRefundTransactionRequest(Parcel in) {
        super(in);
        // Passes Amount's class loader so the Parcel can rebuild the Amount during unmarshalling.
        amount = in.readParcelable(Amount.class.getClassLoader());
        // Reads the format name that writeToParcel wrote last.
        uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * Rebuilds the request, including amount and format, through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<CreditCardRefundTransactionRequest> CREATOR = new Parcelable.Creator<CreditCardRefundTransactionRequest>() {
        @Override
        public CreditCardRefundTransactionRequest createFromParcel(Parcel in) {
            return new CreditCardRefundTransactionRequest(in);
        }

        @Override
        public CreditCardRefundTransactionRequest[] newArray(int size) {
            return new CreditCardRefundTransactionRequest[size];
        }
    };

    /**
     * Returns 0 because nothing written needs special marshalling.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}

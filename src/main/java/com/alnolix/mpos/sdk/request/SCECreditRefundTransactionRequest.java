/*
 * Builds a credit refund request for the SCE flow and parcels it for transfer between Android
 * components. Its public constructors form a chain: each overload supplies defaults for its
 * missing trailing parameters and delegates onward, ending in the full constructor, which fixes
 * the type to CreditRefund. The reference, sequence numbers, header check, certificate and token
 * parameters go to the superclass, while the amount, UCI format and card-present flag are kept in
 * this class. Writing and reading the parcel must follow the same order: superclass data, then
 * amount, then UCI format name, then the card-present flag.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class SCECreditRefundTransactionRequest extends TokenizableRefundTransactionRequest implements SCETransactionRequest {

    /**
     * Kept here rather than passed to the superclass constructor, so getAmount and the parcel code
     * both read this field.
     */
    private final Amount amount;
    /**
     * Can be null when passed explicitly to one of the two longest constructors.
     */
    private final UCIFormat uciFormat;
    private final Boolean cardPresent;

    public SCECreditRefundTransactionRequest(Amount amount, String customerReference, String invoiceNumber) {
        // Inserts a null reference in second position and keeps the other arguments in order.
        this(amount, null, customerReference, invoiceNumber);
    }

    public SCECreditRefundTransactionRequest(Amount amount, String reference, String customerReference, String invoiceNumber) {
        // Fills null for the merchant sequence number, the custom sequence number and the
        // header-check flag.
        this(amount, reference, customerReference, invoiceNumber, null, null, null);
    }

    public SCECreditRefundTransactionRequest(Amount amount, String reference, String customerReference, String invoiceNumber,
                                             String merchantSequenceNumber, String customMerchantSequenceNumber, Boolean enableHeaderCheck) {
        // Defaults the transaction certificate to null; arguments match by position, so the sixth
        // value reaches the next overload's customerSequenceNumber parameter.
        this(amount, reference, customerReference, invoiceNumber, merchantSequenceNumber, customMerchantSequenceNumber,
                enableHeaderCheck, null);
    }

    public SCECreditRefundTransactionRequest(Amount amount, String reference, String customerReference, String invoiceNumber,
                                             String merchantSequenceNumber, String customerSequenceNumber, Boolean enableHeaderCheck,
                                             String transactionCertificate) {
        // Defaults the token request parameters to null.
        this(amount, reference, customerReference, invoiceNumber, merchantSequenceNumber, customerSequenceNumber,
                enableHeaderCheck, transactionCertificate, null);
    }

    public SCECreditRefundTransactionRequest(@NonNull Amount amount, @Nullable String reference, @Nullable String customerReference,
                                             @Nullable String invoiceNumber, @Nullable String merchantSequenceNumber,
                                             @Nullable String customerSequenceNumber, @Nullable Boolean enableHeaderCheck,
                                             @Nullable String transactionCertificate,
                                             @Nullable TokenRequestParameters tokenRequestParameters) {
        // Defaults the UCI format to UCIFormat.Unknown.
        this(amount, reference, customerReference, invoiceNumber, merchantSequenceNumber, customerSequenceNumber,
                enableHeaderCheck, transactionCertificate, tokenRequestParameters, UCIFormat.Unknown);
    }

    public SCECreditRefundTransactionRequest(@NonNull Amount amount, @Nullable String reference, @Nullable String customerReference,
                                             @Nullable String invoiceNumber, @Nullable String merchantSequenceNumber,
                                             @Nullable String customerSequenceNumber, @Nullable Boolean enableHeaderCheck,
                                             @Nullable String transactionCertificate,
                                             @Nullable TokenRequestParameters tokenRequestParameters, @Nullable UCIFormat uciFormat) {
        // Defaults card presence to false, so every overload shorter than the full one yields
        // false rather than null.
        this(amount, reference, customerReference, invoiceNumber, merchantSequenceNumber, customerSequenceNumber,
                enableHeaderCheck, transactionCertificate, tokenRequestParameters, uciFormat, false);
    }

    public SCECreditRefundTransactionRequest(@NonNull Amount amount, @Nullable String reference, @Nullable String customerReference,
                                             @Nullable String invoiceNumber, @Nullable String merchantSequenceNumber,
                                             @Nullable String customerSequenceNumber, @Nullable Boolean enableHeaderCheck,
                                             @Nullable String transactionCertificate,
                                             @Nullable TokenRequestParameters tokenRequestParameters, @Nullable UCIFormat uciFormat,
                                             @Nullable Boolean cardPresent) {
        // The transaction type is fixed at CreditRefund and cannot be chosen by callers.
        super(TransactionType.CreditRefund, reference, customerReference, invoiceNumber, merchantSequenceNumber,
                customerSequenceNumber, enableHeaderCheck, transactionCertificate, tokenRequestParameters);
        this.amount = amount;
        this.uciFormat = uciFormat;
        this.cardPresent = cardPresent;
    }

    /**
     * @return amount that used in transaction
     */
    public Amount getAmount() {
        // Returns the amount given to the constructor, or the one rebuilt from the parcel.
        return amount;
    }

    /**
     * @return UCIFormat which indicates the Credit Refund UCI format regarding CPU/Store-and-Forward transaction of SCE.
     */
    public UCIFormat getUCIFormat() {
        // Returns null if null was passed in explicitly; the Unknown substitution happens only
        // while parcelling.
        return uciFormat;
    }


    /**
     * @return Indicates whether card is present (true) or not (false). Default is false.
     */
    public Boolean isCardPresent() {
        // Null is possible when the full constructor receives null.
        return cardPresent;
    }

    @Override
    public int describeContents() {
        // Zero signals that no file descriptors are part of the parcelled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data goes first, because the Parcel constructor calls super(in) before
        // reading the fields below.
        super.writeToParcel(dest, flags);
        // The amount is written as a nested Parcelable using the same flags.
        dest.writeParcelable(this.amount, flags);
        // A null format is sent as Unknown's name, so a request built with a null UCI format reads
        // back as Unknown after a round trip.
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
        // writeValue records the type, which keeps null distinct from false.
        dest.writeValue(this.cardPresent);
    }

    protected SCECreditRefundTransactionRequest(Parcel in) {
        super(in);
        // Uses Amount's class loader so the nested Parcelable's creator can be found.
        this.amount = in.readParcelable(Amount.class.getClassLoader());
        // The string must name a UCIFormat constant, otherwise valueOf throws
        // IllegalArgumentException.
        this.uciFormat = UCIFormat.valueOf(in.readString());
        // Restores null, true or false exactly as writeValue stored it.
        this.cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android's Parcel machinery uses this creator to rebuild this exact class, going through the
     * protected Parcel constructor.
     */
    public static final Creator<SCECreditRefundTransactionRequest> CREATOR = new Creator<SCECreditRefundTransactionRequest>() {
        @Override
        public SCECreditRefundTransactionRequest createFromParcel(Parcel source) {
            return new SCECreditRefundTransactionRequest(source);
        }

        @Override
        public SCECreditRefundTransactionRequest[] newArray(int size) {
            // Creates an array of the requested size with every element null.
            return new SCECreditRefundTransactionRequest[size];
        }
    };
}

/*
 * Builds a credit resale request that names an earlier sale by transaction id and charges a new
 * amount, on top of a tokenizable sale request. Six public constructors telescope into the widest
 * one. Each narrower one defaults what it omits: null for objects and strings, false for the
 * tokenize and quick chip flags. The widest constructor passes everything but the original sale id
 * to the parent with TransactionType.CreditSale. Parceling appends the id after the parent's
 * fields, and the Parcel constructor reads it back in that position.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

public class CreditResaleTransactionRequest extends TokenizableSaleTransactionRequest {

    /**
     * Held here rather than in the parent, so this class is responsible for parceling it.
     */
    private final String originalSaleTransactionId;

    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, boolean tokenizeRequested) {
        // Trace for the minimal form: only the id, amount and tokenize flag come from the caller,
        // quick chip is false, and the remaining nine arguments, token parameters included, are
        // null.
        this(originalSaleTransactionId, amount, null, null, null, null, null, null, null, tokenizeRequested, null, false);
    }

    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> list, String emailAddress,
                                          String phoneNumber, String purchaseOrder) {
        // Takes contact fields with no invoice number and inserts a null one ahead of them,
        // matching the next overload's order.
        this(originalSaleTransactionId, amount, list, null, emailAddress, phoneNumber, purchaseOrder);
    }

    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> list, String invoiceNumber,
                                          String emailAddress, String phoneNumber, String purchaseOrder) {
        // Description and note become null, and tokenization is off.
        this(originalSaleTransactionId, amount, list, invoiceNumber, emailAddress, phoneNumber, purchaseOrder, null, null, false);
    }

    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> list, String invoiceNumber,
                                          String emailAddress, String phoneNumber, String purchaseOrder, String invoiceDescription,
                                          String invoiceNote, boolean tokenizeTransaction) {
        this(originalSaleTransactionId, amount, list, invoiceNumber, emailAddress, phoneNumber, purchaseOrder, invoiceDescription, invoiceNote, tokenizeTransaction, null, false);
    }

    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> list, String invoiceNumber,
                                          String emailAddress, String phoneNumber, String purchaseOrder, String invoiceDescription,
                                          String invoiceNote, boolean tokenizeTransaction, String customerNumber, boolean quickChipEnabled) {
        // Token parameters become null; only the widest constructor accepts them.
        this(originalSaleTransactionId, amount, list, invoiceNumber, emailAddress, phoneNumber, purchaseOrder, invoiceDescription, invoiceNote, tokenizeTransaction, customerNumber, quickChipEnabled, null);
    }

    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> list, String invoiceNumber,
                                          String emailAddress, String phoneNumber, String purchaseOrder, String invoiceDescription,
                                          String invoiceNote, boolean tokenizeTransaction, String customerNumber, boolean quickChipEnabled,
                                          TokenRequestParameters tokenRequestParameters) {
        // The transaction type passed here is CreditSale, the same constant a plain credit sale
        // uses.
        super(TransactionType.CreditSale, amount, list, invoiceNumber, emailAddress, phoneNumber, purchaseOrder, invoiceDescription,
                invoiceNote, tokenizeTransaction, tokenRequestParameters, customerNumber, quickChipEnabled);
        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    public String getOriginalSaleTransactionId() {
        return originalSaleTransactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after super.writeToParcel, since the Parcel constructor reads it only after
        // super(in).
        dest.writeString(this.originalSaleTransactionId);
    }

    protected CreditResaleTransactionRequest(Parcel in) {
        super(in);
        this.originalSaleTransactionId = in.readString();
    }

    /**
     * The required Parcelable creator, which delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<CreditResaleTransactionRequest> CREATOR = new Parcelable.Creator<CreditResaleTransactionRequest>() {
        @Override
        public CreditResaleTransactionRequest createFromParcel(Parcel source) {
            return new CreditResaleTransactionRequest(source);
        }

        @Override
        public CreditResaleTransactionRequest[] newArray(int size) {
            return new CreditResaleTransactionRequest[size];
        }
    };
}

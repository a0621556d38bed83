/*
 * Builds a credit sale request on top of a tokenizable sale request, adding an optional Card and a
 * UCIFormat. Eight public constructors telescope into the widest one. Each narrower one fills what
 * it omits with null, sets quick chip to false and sets the format to UCIFormat.Unknown. The
 * widest passes everything but the format to the parent under TransactionType.CreditSale. No
 * constructor sets the card, so it travels in the parcel only if setCard runs before
 * writeToParcel. writeToParcel appends the card and then the format name after the parent's
 * fields, and the Parcel constructor reads them in that order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

public class CreditSaleTransactionRequest extends TokenizableSaleTransactionRequest {

    /**
     * Null until setCard is called or the object is rebuilt from a parcel.
     */
    private Card card;
    /**
     * Null only when a caller passes null to the widest constructor, since every narrower one
     * supplies Unknown.
     */
    private UCIFormat uciFormat;

    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable Boolean customerProfileRequested) {
        // Trace for this form: list, invoice number, email, phone, purchase order, description,
        // note, token parameters and customer number are null, quick chip becomes false two steps
        // down, and the format becomes Unknown.
        this(amount, null, null, null, null, null, null, null, customerProfileRequested, null, null);
    }

    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> list, @Nullable String emailAddress,
                                        @Nullable String phoneNumber, @Nullable String purchaseOrder) {
        // This overload has no invoice number, so it inserts a null one before the contact fields,
        // as the next overload orders them.
        this(amount, list, null, emailAddress, phoneNumber, purchaseOrder);
    }

    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> list, @Nullable String invoiceNumber,
                                        @Nullable String emailAddress, @Nullable String phoneNumber, @Nullable String purchaseOrder) {
        // Description, note and profile flag become null.
        this(amount, list, invoiceNumber, emailAddress, phoneNumber, purchaseOrder, null, null, null);
    }

    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> list, @Nullable String invoiceNumber,
                                        @Nullable String emailAddress, @Nullable String phoneNumber, @Nullable String purchaseOrder,
                                        @Nullable String invoiceDescription, @Nullable String invoiceNote,
                                        @Nullable Boolean customerProfileRequested) {
        this(amount, list, invoiceNumber, emailAddress, phoneNumber, purchaseOrder, invoiceDescription, invoiceNote, customerProfileRequested, null);
    }

    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> list, @Nullable String invoiceNumber,
                                        @Nullable String emailAddress, @Nullable String phoneNumber, @Nullable String purchaseOrder,
                                        @Nullable String invoiceDescription, @Nullable String invoiceNote,
                                        @Nullable Boolean customerProfileRequested, @Nullable TokenRequestParameters tokenRequestParameters) {
        // Customer number becomes null; the next overload adds quick chip as false.
        this(amount, list, invoiceNumber, emailAddress, phoneNumber, purchaseOrder, invoiceDescription,
                invoiceNote, customerProfileRequested, tokenRequestParameters, null);
    }

    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> list, @Nullable String invoiceNumber,
                                        @Nullable String emailAddress, @Nullable String phoneNumber, @Nullable String purchaseOrder,
                                        @Nullable String invoiceDescription, @Nullable String invoiceNote,
                                        @Nullable Boolean customerProfileRequested, @Nullable TokenRequestParameters tokenRequestParameters,
                                        @Nullable String customerNumber) {
        this(amount, list, invoiceNumber, emailAddress, phoneNumber, purchaseOrder, invoiceDescription, invoiceNote,
                customerProfileRequested, tokenRequestParameters, customerNumber, false);
    }

    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> list, @Nullable String invoiceNumber,
                                        @Nullable String emailAddress, @Nullable String phoneNumber, @Nullable String purchaseOrder,
                                        @Nullable String invoiceDescription, @Nullable String invoiceNote,
                                        @Nullable Boolean customerProfileRequested, @Nullable TokenRequestParameters tokenRequestParameters,
                                        @Nullable String customerNumber, @Nullable Boolean quickChipEnabled) {
        this(amount, list, invoiceNumber, emailAddress, phoneNumber, purchaseOrder, invoiceDescription, invoiceNote,
                customerProfileRequested, tokenRequestParameters, customerNumber, quickChipEnabled, UCIFormat.Unknown);
    }

    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> list, @Nullable String invoiceNumber,
                                        @Nullable String emailAddress, @Nullable String phoneNumber, @Nullable String purchaseOrder,
                                        @Nullable String invoiceDescription, @Nullable String invoiceNote,
                                        @Nullable Boolean customerProfileRequested, @Nullable TokenRequestParameters tokenRequestParameters,
                                        @Nullable String customerNumber, @Nullable Boolean quickChipEnabled, @Nullable UCIFormat uciFormat) {
        // customerProfileRequested is passed after invoiceNote, and token parameters, customer
        // number and quick chip follow it.
        super(TransactionType.CreditSale, amount, list, invoiceNumber, emailAddress, phoneNumber, purchaseOrder, invoiceDescription,
                invoiceNote, customerProfileRequested, tokenRequestParameters, customerNumber, quickChipEnabled);

        this.uciFormat = uciFormat;
    }

    public Card getCard() {
        return card;
    }

    /**
     * Replaces any earlier card; no check is made on the value.
     */
    public void setCard(Card card) {
        this.card = card;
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
        // writeParcelable records the card's class name before its contents, so a null card is
        // written as a null marker and readParcelable returns null for it.
        dest.writeParcelable(this.card, flags);
        UCIFormat safeUciFormat = uciFormat != null ? uciFormat : UCIFormat.Unknown;
        dest.writeString(safeUciFormat.name());
    }

    protected CreditSaleTransactionRequest(Parcel in) {
        super(in);
        // The Card class loader lets readParcelable resolve the class name stored in the parcel.
        this.card = in.readParcelable(Card.class.getClassLoader());
        // This works because writeToParcel always writes a constant name; a foreign or renamed
        // name makes valueOf throw IllegalArgumentException.
        this.uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * The Parcelable creator for this exact type, built on the protected Parcel constructor.
     */
    public static final Parcelable.Creator<CreditSaleTransactionRequest> CREATOR = new Parcelable.Creator<CreditSaleTransactionRequest>() {
        @Override
        public CreditSaleTransactionRequest createFromParcel(Parcel source) {
            return new CreditSaleTransactionRequest(source);
        }

        @Override
        public CreditSaleTransactionRequest[] newArray(int size) {
            return new CreditSaleTransactionRequest[size];
        }
    };
}

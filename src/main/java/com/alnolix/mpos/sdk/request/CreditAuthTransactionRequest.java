/*
 * Builds a credit authorization request typed CreditAuth on TokenizableSaleTransactionRequest,
 * adding a Card and a UCIFormat. Seven public constructors chain, each adding optional fields,
 * down to the thirteen-argument one, which calls the superclass and stores uciFormat. No
 * constructor sets the card: it comes only from setCard or from a parcel. Parceling writes the
 * superclass data, then the card, then the format's enum name, and the Parcel constructor reads
 * them back in that same order.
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

public class CreditAuthTransactionRequest extends TokenizableSaleTransactionRequest {
    /**
     * Mutable, and null unless setCard was called or a parcel supplied a card.
     */
    private Card card;
    /**
     * Null for every constructor except the last, because the chain passes null. writeToParcel
     * maps null to Unknown, so a request sent through a Parcel comes back with Unknown instead of
     * null.
     */
    private UCIFormat uciFormat;

    public CreditAuthTransactionRequest(@NonNull Amount amount, @Nullable Boolean completed) {
        // Jumps straight to the twelve-argument constructor, so completed keeps the caller's
        // value, which may be null. All eleven optional fields before completed are null.
        this(amount, null, null, null, null, null, null, null, null, null, null, completed);
    }

    public CreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude) {
        this(amount, products, null, clientTransactionId, gpsLatitude, gpsLongitude);
    }

    public CreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String transactionGroupId, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude) {
        this(amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, null, null, null);
    }

    public CreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String transactionGroupId, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude, @Nullable String orderNumber, @Nullable String invoiceNumber, @Nullable Boolean showNotesAndInvoiceOnReceipt) {
        this(amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, null);
    }

    public CreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String transactionGroupId, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude, @Nullable String orderNumber, @Nullable String invoiceNumber, @Nullable Boolean showNotesAndInvoiceOnReceipt, @Nullable TokenRequestParameters tokenParameters) {
        this(amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, tokenParameters, null);
    }

    public CreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String transactionGroupId, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude, @Nullable String orderNumber, @Nullable String invoiceNumber, @Nullable Boolean showNotesAndInvoiceOnReceipt, @Nullable TokenRequestParameters tokenParameters, @Nullable String notes) {
        // Fixes completed to false rather than null. Every overload that chains through here
        // therefore yields completed = false; for example, the five-argument form passes through
        // the six-, nine- and ten-argument ones and ends here.
        this(amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, tokenParameters, notes, false);
    }

    public CreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String transactionGroupId, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude, @Nullable String orderNumber, @Nullable String invoiceNumber, @Nullable Boolean showNotesAndInvoiceOnReceipt, @Nullable TokenRequestParameters tokenParameters, @Nullable String notes, @Nullable Boolean completed) {
        // Passes uciFormat as null, so getUCIFormat returns null until the request goes through a
        // Parcel.
        this(amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, tokenParameters, notes, completed, null);
    }

    public CreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String transactionGroupId, @Nullable String clientTransactionId, @Nullable String gpsLatitude, @Nullable String gpsLongitude, @Nullable String orderNumber, @Nullable String invoiceNumber, @Nullable Boolean showNotesAndInvoiceOnReceipt, @Nullable TokenRequestParameters tokenParameters, @Nullable String notes, @Nullable Boolean completed, @Nullable UCIFormat uciFormat) {
        super(TransactionType.CreditAuth, amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, tokenParameters, notes, completed);
        this.uciFormat = uciFormat;
    }

    public Card getCard() {
        return card;
    }

    /**
     * The card set here is included whenever writeToParcel runs afterwards, so it must be set
     * before parceling to travel with the request.
     */
    public void setCard(Card card) {
        this.card = card;
    }

    /**
     * Returns null for requests built with any constructor except the last, but Unknown after a
     * parcel round trip.
     */
    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeParcelable records the card's class so readParcelable can rebuild it, and a null
        // card is written as a null marker that reads back as null.
        dest.writeParcelable(card, flags);
        // This local shadows the field. Substituting Unknown for null ensures a valid enum name is
        // written, which UCIFormat.valueOf on the reading side can parse.
        final UCIFormat uciFormat = this.uciFormat != null ? this.uciFormat : UCIFormat.Unknown;
        dest.writeString(uciFormat.name());

    }

    protected CreditAuthTransactionRequest(Parcel in) {
        super(in);
        // Passes Card's class loader so the Parcel can find the Card class while unmarshalling.
        card = in.readParcelable(Card.class.getClassLoader());
        // Read after the card, matching the write order. The writer never stores null, so valueOf
        // always gets a name.
        uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * Rebuilds the request, including the card and format, through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CreditAuthTransactionRequest> CREATOR = new Parcelable.Creator<CreditAuthTransactionRequest>() {
        @Override
        public CreditAuthTransactionRequest createFromParcel(Parcel in) {
            return new CreditAuthTransactionRequest(in);
        }

        @Override
        public CreditAuthTransactionRequest[] newArray(int size) {
            return new CreditAuthTransactionRequest[size];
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

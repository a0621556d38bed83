/*
 * Builds a credit authorization request for card data entered by hand. It carries a Card, a UCI
 * format and a card-present flag on top of the tokenizable sale fields, and its full constructor
 * fixes the type to CreditAuth. Each shorter constructor fills the trailing arguments with
 * defaults and calls the next longer overload. Parceling writes the parent's data, then the card,
 * the format name and the card-present flag, and the Parcel constructor reads them back in that
 * order through CREATOR.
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

/**
 * Request for a credit authorization transaction with keyed card data.
 */
public class KeyedCreditAuthTransactionRequest extends TokenizableSaleTransactionRequest {
    private final Card card;
    /**
     * Assigned only in the constructors; no method here changes it afterwards. It is Unknown by
     * default, and a null passed explicitly is parceled as Unknown.
     */
    private UCIFormat uciFormat;
    /**
     * Boxed so it can hold null. The shorter overloads default it to false, and
     * writeValue/readValue keep a null as null across a parcel.
     */
    private final Boolean cardPresent;

    /**
     * Creates a request from the card and the amount; the other fields are left empty.
     *
     * @param card     the card information
     * @param amount   of the transaction
     * @param gratuity the gratuity flag
     */
    public KeyedCreditAuthTransactionRequest(@NonNull final Card card, @NonNull final Amount amount,
                                             @Nullable final Boolean gratuity) {
        // Ten nulls fill products through customerCountry, which lands on the overload taking
        // gratuity; the chain then adds UCIFormat.Unknown and cardPresent false. For example,
        // (card, amount, null) passes a null gratuity to the parent, with format Unknown and
        // cardPresent false.
        this(card, amount, null, null, null, null, null, null, null, null, null, null, gratuity);
    }

    public KeyedCreditAuthTransactionRequest(@NonNull final Card card, @NonNull final Amount amount, @Nullable final List<Product> products,
                                             @Nullable final String merchantNumber, @Nullable final String description,
                                             @Nullable final String extAccountNumber, @Nullable final String extOrderNumber) {
        // Customer mail, customer number and the AVS flag default to null.
        this(card, amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, null, null, null);
    }

    public KeyedCreditAuthTransactionRequest(@NonNull final Card card, @NonNull final Amount amount, @Nullable final List<Product> products,
                                             @Nullable final String merchantNumber, @Nullable final String description,
                                             @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                             @Nullable final String customerMail,
                                             @Nullable final String customerNumber, @Nullable final Boolean cardAVSRequested) {
        // Passes no tokenization parameters; the cast only gives the null literal its parameter
        // type.
        this(card, amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, cardAVSRequested
                , (TokenRequestParameters) null);
    }

    public KeyedCreditAuthTransactionRequest(@NonNull final Card card, @NonNull final Amount amount, @Nullable final List<Product> products,
                                             @Nullable final String merchantNumber, @Nullable final String description,
                                             @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                             @Nullable final String customerMail,
                                             @Nullable final String customerNumber, @Nullable final Boolean cardAVSRequested,
                                             @Nullable final TokenRequestParameters tokenRequestParams) {
        // The customer country defaults to null.
        this(card, amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, cardAVSRequested
                , tokenRequestParams, null);
    }

    public KeyedCreditAuthTransactionRequest(@NonNull final Card card, @NonNull final Amount amount, @Nullable final List<Product> products,
                                             @Nullable final String merchantNumber, @Nullable final String description,
                                             @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                             @Nullable final String customerMail,
                                             @Nullable final String customerNumber, @Nullable final Boolean cardAVSRequested,
                                             @Nullable final TokenRequestParameters tokenRequestParams,
                                             @Nullable final String customerCountry) {
        // Gratuity defaults to false, autoboxed to Boolean.FALSE for the next overload.
        this(card, amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, cardAVSRequested
                , tokenRequestParams, customerCountry, false);
    }

    public KeyedCreditAuthTransactionRequest(@NonNull final Card card, @NonNull final Amount amount, @Nullable final List<Product> products,
                                             @Nullable final String merchantNumber, @Nullable final String description,
                                             @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                             @Nullable final String customerMail,
                                             @Nullable final String customerNumber, @Nullable final Boolean cardAVSRequested,
                                             @Nullable final TokenRequestParameters tokenRequestParams,
                                             @Nullable final String customerCountry, @Nullable final Boolean gratuity) {
        // The format defaults to UCIFormat.Unknown rather than null.
        this(card, amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, cardAVSRequested
                , tokenRequestParams, customerCountry, gratuity, UCIFormat.Unknown);
    }

    public KeyedCreditAuthTransactionRequest(@NonNull final Card card, @NonNull final Amount amount, @Nullable final List<Product> products,
                                             @Nullable final String merchantNumber, @Nullable final String description,
                                             @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                             @Nullable final String customerMail,
                                             @Nullable final String customerNumber, @Nullable final Boolean cardAVSRequested,
                                             @Nullable final TokenRequestParameters tokenRequestParams,
                                             @Nullable final String customerCountry, @Nullable final Boolean gratuity, @Nullable final UCIFormat uciFormat) {
        // cardPresent defaults to false; only the full constructor can leave it null or set it
        // true.
        this(card, amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, cardAVSRequested
                , tokenRequestParams, customerCountry, gratuity, uciFormat, false);
    }

    /**
     * Creates a request with all the fields.
     *
     * @param card                the card information
     * @param amount              of the transaction
     * @param products            the products of the transaction
     * @param merchantNumber      merchant number
     * @param description         a short text describing the transaction
     * @param extAccountNumber    the external account number
     * @param extOrderNumber      the external order number
     * @param customerMail        customer's mail
     * @param customerNumber      customer's number
     * @param cardAVSRequested    the AVS flag
     * @param tokenRequestParams  tokenization parameters, may be null
     * @param customerCountry     customer's country
     * @param gratuity            the gratuity flag
     * @param uciFormat           the UCI format
     * @param cardPresent         whether the card is present
     */
    public KeyedCreditAuthTransactionRequest(@NonNull final Card card, @NonNull final Amount amount, @Nullable final List<Product> products,
                                             @Nullable final String merchantNumber, @Nullable final String description,
                                             @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                             @Nullable final String customerMail,
                                             @Nullable final String customerNumber, @Nullable final Boolean cardAVSRequested,
                                             @Nullable final TokenRequestParameters tokenRequestParams,
                                             @Nullable final String customerCountry, @Nullable final Boolean gratuity, @Nullable final UCIFormat uciFormat
            , @Nullable final Boolean cardPresent) {
        // The type is always CreditAuth for this class. The AVS flag, the tokenization parameters
        // and gratuity reach the parent as given, nulls included.
        super(TransactionType.CreditAuth, amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail,
                customerNumber, cardAVSRequested, tokenRequestParams, customerCountry, gratuity);
        this.card = card;
        this.uciFormat = uciFormat;
        this.cardPresent = cardPresent;
    }

    public Card getCard() {
        return card;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    /**
     * Returns the boxed value as stored; it is null only if the full constructor was given null.
     */
    public Boolean isCardPresent() { return cardPresent; }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no CONTENTS_FILE_DESCRIPTOR bit is reported.
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The parent's data goes first because the Parcel constructor calls super(in) before
        // reading the three fields below; changing the order on either side misaligns the reads.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(card, flags);
        // Null is written as Unknown, so the reader's valueOf always gets a constant name, and a
        // null format comes back as Unknown after a round trip.
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
        // writeValue stores a type tag with the value, so a null flag is restored as null rather
        // than false.
        dest.writeValue(cardPresent);
    }

    /**
     * Android looks up this static CREATOR to rebuild instances; having one here makes unparceling
     * produce this subclass with its card and flags.
     */
    public static final Parcelable.Creator<KeyedCreditAuthTransactionRequest> CREATOR = new Parcelable.Creator<KeyedCreditAuthTransactionRequest>() {
        @Override
        public KeyedCreditAuthTransactionRequest createFromParcel(final Parcel in) {
            return new KeyedCreditAuthTransactionRequest(in);
        }

        @Override
        public KeyedCreditAuthTransactionRequest[] newArray(final int size) {
            return new KeyedCreditAuthTransactionRequest[size];
        }
    };

    /**
     * Reads the fields in the same order as {@link #writeToParcel(Parcel, int)} writes them.
     *
     * @param in the parcel to read from
     */
    protected KeyedCreditAuthTransactionRequest(Parcel in) {
        super(in);
        // Uses the Card class loader so the nested object's creator can be found; a null card is
        // restored as null.
        card = in.readParcelable(Card.class.getClassLoader());
        // Enum.valueOf throws for a name that is not a constant; the writer never stores one
        // because it replaces null with Unknown.
        uciFormat = UCIFormat.valueOf(in.readString());
        // Read last, matching the writer. The cast holds for the values stored here, which are a
        // Boolean or null.
        cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }
}

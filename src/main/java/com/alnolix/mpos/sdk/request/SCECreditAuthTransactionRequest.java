/*
 * Builds a credit authorisation request for the SCE flow and carries it between Android components
 * as a Parcelable. The public constructors form a chain: each shorter overload fills one default
 * and delegates to the next, ending in the full constructor. That constructor fixes the
 * transaction type to CreditAuth and hands the shared sale, product and token fields to the
 * superclass. The class itself keeps only a locale, a UCI format and a card-present flag.
 * writeToParcel and the Parcel constructor must stay in step, handling superclass data first and
 * then the locale, the UCI format name and the card-present flag, in that order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;
import java.util.Locale;

public class SCECreditAuthTransactionRequest extends TokenizableSaleTransactionRequest implements SCETransactionRequest {

    /**
     * Null unless supplied, because the first overload, which has no locale parameter, passes
     * null.
     */
    private final Locale locale;
    /**
     * Can hold null if a caller passes null explicitly; only the overloads that omit this
     * parameter substitute UCIFormat.Unknown.
     */
    private final UCIFormat uciFormat;
    /**
     * Boxed, so null is possible; overloads without this parameter pass false.
     */
    private final Boolean cardPresent;

    public SCECreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                           @Nullable String reference, @Nullable String customerReference,
                                           @Nullable String invoiceNumber, @Nullable String description,
                                           @Nullable String note, @Nullable String comment, @Nullable Boolean enableHeaderCheck,
                                           @Nullable TokenRequestParameters tokenRequestParameters, @Nullable String customNumber,
                                           @Nullable Boolean enableServerInteraction) {
        // Inserts a null locale in sixth position, which shifts description and every later
        // argument one place right to match the next overload's signature.
        this(amount, products, reference, customerReference, invoiceNumber, null, description, note, comment,
                enableHeaderCheck, tokenRequestParameters, customNumber, enableServerInteraction);
    }

    public SCECreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                           @Nullable String reference, @Nullable String customerReference,
                                           @Nullable String invoiceNumber, @Nullable Locale locale,
                                           @Nullable String description, @Nullable String note, @Nullable String comment,
                                           @Nullable Boolean enableHeaderCheck, @Nullable TokenRequestParameters tokenRequestParameters,
                                           @Nullable String customNumber, @Nullable Boolean enableServerInteraction) {
        // Supplies UCIFormat.Unknown as the default UCI format.
        this(amount, products, reference, customerReference, invoiceNumber, locale, description, note, comment,
                enableHeaderCheck, tokenRequestParameters, customNumber, enableServerInteraction, UCIFormat.Unknown);
    }

    public SCECreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                           @Nullable String reference, @Nullable String customerReference,
                                           @Nullable String invoiceNumber, @Nullable Locale locale,
                                           @Nullable String description, @Nullable String note, @Nullable String comment,
                                           @Nullable Boolean enableHeaderCheck, @Nullable TokenRequestParameters tokenRequestParameters,
                                           @Nullable String customNumber, @Nullable Boolean enableServerInteraction,
                                           @Nullable UCIFormat uciFormat) {
        // Supplies false as the card-present default, so every shorter overload produces a request
        // whose isCardPresent returns false rather than null.
        this(amount, products, reference, customerReference, invoiceNumber, locale, description, note, comment,
                enableHeaderCheck, tokenRequestParameters, customNumber, enableServerInteraction, uciFormat, false);
    }

    public SCECreditAuthTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                           @Nullable String reference, @Nullable String customerReference,
                                           @Nullable String invoiceNumber, @Nullable Locale locale,
                                           @Nullable String description, @Nullable String note, @Nullable String comment,
                                           @Nullable Boolean enableHeaderCheck, @Nullable TokenRequestParameters tokenRequestParameters,
                                           @Nullable String customNumber, @Nullable Boolean enableServerInteraction,
                                           @Nullable UCIFormat uciFormat, @Nullable Boolean cardPresent) {
        // The transaction type is fixed here and callers cannot choose it; amount, products and
        // token parameters are stored by the superclass, not by this class.
        super(TransactionType.CreditAuth, amount, products, reference, customerReference, invoiceNumber, description, note, comment,
                enableHeaderCheck, tokenRequestParameters, customNumber, enableServerInteraction);
        this.locale = locale;
        this.uciFormat = uciFormat;
        this.cardPresent = cardPresent;
    }

    /**
     * @return The user locale (defaults to {@code null}).
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @return UCIFormat which indicates the Credit Auth UCI format regarding CPU/Store-and-Forward transaction of SCE.
     */
    public UCIFormat getUCIFormat() {
        // Returns the stored value unchanged, so it can be null here even though a copy recreated
        // from a parcel would report Unknown.
        return uciFormat;
    }


    /**
     * @return Indicates whether card is present (true) or not (false). Default is false.
     */
    public Boolean isCardPresent() {
        // Returns null when the full constructor received null; the false default applies only
        // through the shorter overloads.
        return cardPresent;
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data must be written first, because the Parcel constructor reads it back
        // through super(in) before reading this class's fields.
        super.writeToParcel(dest, flags);
        // The locale travels as a Serializable; a null locale from the shorter overloads is
        // written as null and reads back as null.
        dest.writeSerializable(this.locale);
        // A null UCI format is written as Unknown's name, so for example a request built with
        // uciFormat null returns null from getUCIFormat but Unknown once recreated from the
        // parcel.
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
        // writeValue tags the value with its type, so null, true and false all survive the round
        // trip.
        dest.writeValue(this.cardPresent);
    }

    protected SCECreditAuthTransactionRequest(Parcel in) {
        super(in);
        // The cast depends on writeToParcel having put a Locale or null at exactly this position.
        this.locale = (Locale) in.readSerializable();
        // valueOf throws IllegalArgumentException for a name that is not a UCIFormat constant, so
        // the string read here must be one that writeToParcel produced.
        this.uciFormat = UCIFormat.valueOf(in.readString());
        this.cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android uses this field to recreate instances of this exact class from a parcel; each
     * instance is built through the protected Parcel constructor.
     */
    public static final Creator<SCECreditAuthTransactionRequest> CREATOR = new Creator<SCECreditAuthTransactionRequest>() {
        @Override
        public SCECreditAuthTransactionRequest createFromParcel(Parcel source) {
            return new SCECreditAuthTransactionRequest(source);
        }

        @Override
        public SCECreditAuthTransactionRequest[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, as the Creator contract
            // expects.
            return new SCECreditAuthTransactionRequest[size];
        }
    };
}

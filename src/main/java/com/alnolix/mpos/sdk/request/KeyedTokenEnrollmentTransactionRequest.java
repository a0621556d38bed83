package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

/**
 * DTO encapsulating a token enrollment transaction request for keyed-in transactions containing a card and the token
 * request parameters to use.
 */
public class KeyedTokenEnrollmentTransactionRequest extends BaseTransactionRequest {

    private TokenRequestParameters tokenRequestParameters;
    private Card card;
    private UCIFormat uciFormat;


    /**
     * Creates a new {@link KeyedTokenEnrollmentTransactionRequest} instance.
     *
     * @param tokenRequestParameters Token request parameters in a token enrollment transaction, not {@code null}.
     * @param card                   Card to use in a token enrollment transaction, not {@code null}.
     * @param reference              A custom reference value (optional).
     * @param customerReference      a custom customer reference value (optional).
     * @param invoiceNumber          a custom invoice number (optional)
     */
    public KeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters,
                                                  Card card, String reference, String customerReference, String invoiceNumber) {
        this(tokenRequestParameters, card, reference, customerReference, invoiceNumber, UCIFormat.Unknown);
    }

    /**
     * Creates a new {@link KeyedTokenEnrollmentTransactionRequest} instance
     *
     * @param tokenRequestParameters Token request parameters in a token enrollment transaction, not {@code null}.
     * @param card                   Card to use in a token enrollment transaction, not {@code null}.
     * @param reference              A custom reference value (optional).
     * @param customerReference      A custom customer reference value (optional).
     * @param invoiceNumber          A custom invoice number (optional)
     * @param uciFormat              uci format
     */
    public KeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, Card card, String reference, String customerReference,
                                                  String invoiceNumber, UCIFormat uciFormat) {
        super(TransactionType.TokenEnrollment, reference, customerReference, invoiceNumber);
        this.card = card;
        this.tokenRequestParameters = tokenRequestParameters;
        this.uciFormat = uciFormat;
    }

    /**
     * @return the token request parameters to be used in a token enrollment transaction
     */
    public TokenRequestParameters getTokenRequestParameters() {
        return tokenRequestParameters;
    }

    /**
     * @return the card to be used in a token enrollment transaction
     */
    public Card getCard() {
        return card;
    }

    /**
     * @return UCIFormat which indicates the Token Enrollment UCI format regarding CPU/Store-and-Forward transaction of SCE.
     */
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
        dest.writeParcelable(this.card, flags);
        dest.writeParcelable(this.tokenRequestParameters, flags);
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
    }

    protected KeyedTokenEnrollmentTransactionRequest(Parcel in) {
        super(in);
        this.card = in.readParcelable(Card.class.getClassLoader());
        this.tokenRequestParameters = in.readParcelable(TokenRequestParameters.class.getClassLoader());
        this.uciFormat = UCIFormat.valueOf(in.readString());
    }

    public static final Creator<KeyedTokenEnrollmentTransactionRequest> CREATOR = new Creator<KeyedTokenEnrollmentTransactionRequest>() {
        @Override
        public KeyedTokenEnrollmentTransactionRequest createFromParcel(Parcel source) {
            return new KeyedTokenEnrollmentTransactionRequest(source);
        }

        @Override
        public KeyedTokenEnrollmentTransactionRequest[] newArray(int size) {
            return new KeyedTokenEnrollmentTransactionRequest[size];
        }
    };
}

package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * DTO encapsulating a credit forced sale transaction request for keyed-in transactions containing a card and the force
 * sale authorisation code to use.
 */
public class KeyedCreditForceSaleTransactionRequest extends SaleTransactionRequest {

    private Card card;
    private final String authorizationCode;
    private final Integer systemTraceAuditNumber;
    private UCIFormat uciFormat;
    private final Boolean cardPresent;

    /**
     * Creates a new {@link KeyedCreditForceSaleTransactionRequest} instance.
     *
     * @param card                   Card to use in a credit forced sale transaction, not {@code null}.
     * @param amount                 Amount object with newPrice to charge, not {@code null}.
     * @param products               A list of products for a transaction (optional).
     * @param reference              A custom reference value (optional).
     * @param customerReference      A custom customer reference value (optional).
     * @param invoiceNumber          A custom invoice number (optional)
     * @param authorizationCode      Authorisation code for a credit forced transaction, not {@code null}.
     * @param systemTraceAuditNumber STAN to be used for a credit forced transaction, not {@code null}.
     */
    public KeyedCreditForceSaleTransactionRequest(@NonNull Card card, @NonNull Amount amount,
                                                  @Nullable List<Product> products, @Nullable String reference,
                                                  @Nullable String customerReference, @Nullable String invoiceNumber,
                                                  @Nullable String description, @NonNull String authorizationCode,
                                                  @NonNull Integer systemTraceAuditNumber) {
        this(card, amount, products, reference, customerReference, invoiceNumber, description, authorizationCode,
                systemTraceAuditNumber, null, null, null);
    }

    /**
     * @param card                   Card to use in a credit forced sale transaction, not {@code null}.
     * @param amount                 Amount object with newPrice to charge, not {@code null}.
     * @param products               A list of products for a transaction (optional).
     * @param reference              A custom reference value (optional).
     * @param customerReference      A custom customer reference value (optional).
     * @param invoiceNumber          A custom invoice number (optional)
     * @param authorizationCode      Authorisation code for a credit forced transaction, not {@code null}.
     * @param systemTraceAuditNumber STAN to be used for a credit forced transaction, not {@code null}.
     * @param note                   Identifier for the seller.
     * @param comment                Textual description of the transaction.
     * @param enableHeaderCheck      Flag that determines whether or not stop the transaction if the header check fails.
     */
    public KeyedCreditForceSaleTransactionRequest(@NonNull Card card, @NonNull Amount amount,
                                                  @Nullable List<Product> products, @Nullable String reference,
                                                  @Nullable String customerReference, @Nullable String invoiceNumber,
                                                  @Nullable String description, @NonNull String authorizationCode,
                                                  @NonNull Integer systemTraceAuditNumber, @Nullable String note,
                                                  @Nullable String comment, @Nullable Boolean enableHeaderCheck) {
        this(card, amount, products, reference, customerReference, invoiceNumber, description, authorizationCode,
                systemTraceAuditNumber, note, comment, enableHeaderCheck, null);
    }

    /**
     * @param card                   Card to use in a credit forced sale transaction, not {@code null}.
     * @param amount                 Amount object with newPrice to charge, not {@code null}.
     * @param products               A list of products for a transaction (optional).
     * @param reference              A custom reference value (optional).
     * @param customerReference      A custom customer reference value (optional).
     * @param invoiceNumber          A custom invoice number (optional)
     * @param authorizationCode      Authorisation code for a credit forced transaction, not {@code null}.
     * @param systemTraceAuditNumber STAN to be used for a credit forced transaction, not {@code null}.
     * @param note                   Identifier for the seller.
     * @param comment                Textual description of the transaction.
     * @param enableHeaderCheck      Flag that determines whether or not stop the transaction if the header check fails.
     * @param customNumber           A custom number (optional).
     */
    public KeyedCreditForceSaleTransactionRequest(@NonNull Card card, @NonNull Amount amount,
                                                  @Nullable List<Product> products, @Nullable String reference,
                                                  @Nullable String customerReference, @Nullable String invoiceNumber,
                                                  @Nullable String description, @NonNull String authorizationCode,
                                                  @NonNull Integer systemTraceAuditNumber, @Nullable String note,
                                                  @Nullable String comment, @Nullable Boolean enableHeaderCheck,
                                                  @Nullable String customNumber) {
        this(card, amount, products, reference, customerReference, invoiceNumber, description, authorizationCode,
                systemTraceAuditNumber, note, comment, enableHeaderCheck, customNumber, false);
    }

    /**
     * @param card                   Card to use in a credit forced sale transaction, not {@code null}.
     * @param amount                 Amount object with newPrice to charge, not {@code null}.
     * @param products               A list of products for a transaction (optional).
     * @param reference              A custom reference value (optional).
     * @param customerReference      A custom customer reference value (optional).
     * @param invoiceNumber          A custom invoice number (optional)
     * @param authorizationCode      Authorisation code for a credit forced transaction, not {@code null}.
     * @param systemTraceAuditNumber STAN to be used for a credit forced transaction, not {@code null}.
     * @param note                   Identifier for the seller.
     * @param comment                Textual description of the transaction.
     * @param enableHeaderCheck      Flag that determines whether or not stop the transaction if the header check fails.
     * @param customNumber           A custom number (optional).
     * @param enableServerInteraction Flag that identifies if the host interaction has been enabled.
     */
    public KeyedCreditForceSaleTransactionRequest(@NonNull Card card, @NonNull Amount amount,
                                                  @Nullable List<Product> products, @Nullable String reference,
                                                  @Nullable String customerReference, @Nullable String invoiceNumber,
                                                  @Nullable String description, @NonNull String authorizationCode,
                                                  @NonNull Integer systemTraceAuditNumber, @Nullable String note,
                                                  @Nullable String comment, @Nullable Boolean enableHeaderCheck,
                                                  @Nullable String customNumber, @Nullable Boolean enableServerInteraction) {
        this(card, amount, products, reference, customerReference, invoiceNumber, description, authorizationCode,
                systemTraceAuditNumber, note, comment, enableHeaderCheck, customNumber, enableServerInteraction,
                UCIFormat.Unknown);
    }

    /**
     * @param card                   Card to use in a credit forced sale transaction, not {@code null}.
     * @param amount                 Amount object with newPrice to charge, not {@code null}.
     * @param products               A list of products for a transaction (optional).
     * @param reference              A custom reference value (optional).
     * @param customerReference      A custom customer reference value (optional).
     * @param invoiceNumber          A custom invoice number (optional)
     * @param authorizationCode      Authorisation code for a credit forced transaction, not {@code null}.
     * @param systemTraceAuditNumber STAN to be used for a credit forced transaction, not {@code null}.
     * @param note                   Identifier for the seller.
     * @param comment                Textual description of the transaction.
     * @param enableHeaderCheck      Flag that determines whether or not stop the transaction if the header check fails.
     * @param customNumber           A custom number (optional).
     * @param enableServerInteraction Flag that identifies if the host interaction has been enabled.
     * @param uciFormat              Define UCI for SCE_TRANSACTION
     */
    public KeyedCreditForceSaleTransactionRequest(@NonNull Card card, @NonNull Amount amount, @Nullable List<Product> products,
                                                  @Nullable String reference, @Nullable String customerReference, @Nullable String invoiceNumber,
                                                  @Nullable String description, @NonNull String authorizationCode,
                                                  @NonNull Integer systemTraceAuditNumber, @Nullable String note,
                                                  @Nullable String comment, @Nullable Boolean enableHeaderCheck,
                                                  @Nullable String customNumber, @Nullable Boolean enableServerInteraction,
                                                  @Nullable UCIFormat uciFormat) {
        this(card, amount, products, reference, customerReference, invoiceNumber, description, authorizationCode,
                systemTraceAuditNumber, note, comment, enableHeaderCheck, customNumber, enableServerInteraction, uciFormat, false);
    }

    /**
     * @param card                   Card to use in a credit forced sale transaction, not {@code null}.
     * @param amount                 Amount object with newPrice to charge, not {@code null}.
     * @param products               A list of products for a transaction (optional).
     * @param reference              A custom reference value (optional).
     * @param customerReference      A custom customer reference value (optional).
     * @param invoiceNumber          A custom invoice number (optional)
     * @param authorizationCode      Authorisation code for a credit forced transaction, not {@code null}.
     * @param systemTraceAuditNumber STAN to be used for a credit forced transaction, not {@code null}.
     * @param note                   Identifier for the seller.
     * @param comment                Textual description of the transaction.
     * @param enableHeaderCheck      Flag that determines whether or not stop the transaction if the header check fails.
     * @param customNumber           A custom number (optional).
     * @param enableServerInteraction Flag that identifies if the host interaction has been enabled.
     * @param uciFormat              Define UCI for SCE_TRANSACTION
     * @param cardPresent            Define whether card is present or not, false by default
     */
    public KeyedCreditForceSaleTransactionRequest(@NonNull Card card, @NonNull Amount amount, @Nullable List<Product> products,
                                                  @Nullable String reference, @Nullable String customerReference, @Nullable String invoiceNumber,
                                                  @Nullable String description, @NonNull String authorizationCode,
                                                  @NonNull Integer systemTraceAuditNumber, @Nullable String note,
                                                  @Nullable String comment, @Nullable Boolean enableHeaderCheck,
                                                  @Nullable String customNumber, @Nullable Boolean enableServerInteraction,
                                                  @Nullable UCIFormat uciFormat, @Nullable Boolean cardPresent) {

        super(TransactionType.CreditForceSale, amount, products, reference, customerReference, invoiceNumber, description, note,
                comment, enableHeaderCheck, customNumber, enableServerInteraction);
        this.authorizationCode = authorizationCode;
        this.card = card;
        this.systemTraceAuditNumber = systemTraceAuditNumber;
        this.uciFormat = uciFormat;
        this.cardPresent = cardPresent;
    }

    /**
     * @return Card to be used for a credit forced sale transaction
     */
    public Card getCard() {
        return card;
    }

    /**
     * @return Authorisation code for a credit forced sale transaction
     */
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    /**
     * @return STAN to be used for a credit forced sale transaction
     */
    public Integer getSystemTraceAuditNumber() {
        return systemTraceAuditNumber;
    }

    /**
     * @return UCIFormat which indicates the Credit Forced Sale UCI format regarding CPU/Store-and-Forward transaction of SCE.
     */
    public UCIFormat getUCIFormat() {
        return uciFormat;
    }


    /**
     * @return Indicates whether card is present (true) or not (false). Default is false.
     */
    public Boolean isCardPresent() {
        return cardPresent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.card, flags);
        dest.writeString(this.authorizationCode);
        dest.writeValue(this.systemTraceAuditNumber);
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
        dest.writeValue(this.cardPresent);
    }

    protected KeyedCreditForceSaleTransactionRequest(Parcel in) {
        super(in);
        this.card = in.readParcelable(Card.class.getClassLoader());
        this.authorizationCode = in.readString();
        this.systemTraceAuditNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        this.uciFormat = UCIFormat.valueOf(in.readString());
        this.cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Creator<KeyedCreditForceSaleTransactionRequest> CREATOR = new Creator<KeyedCreditForceSaleTransactionRequest>() {
        @Override
        public KeyedCreditForceSaleTransactionRequest createFromParcel(Parcel source) {
            return new KeyedCreditForceSaleTransactionRequest(source);
        }

        @Override
        public KeyedCreditForceSaleTransactionRequest[] newArray(int size) {
            return new KeyedCreditForceSaleTransactionRequest[size];
        }
    };
}

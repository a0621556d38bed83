/*
 * Records a transaction whose outcome is still unknown: client id, amount parts, currency,
 * discount label, entry mode, transaction type, creation time and reversal reason. All fields are
 * final, and the getters return the stored wrapper or enum values unchanged, so nulls pass through
 * to callers. The two constructors differ only in surcharge: one takes it as a parameter, the
 * other fixes it at zero.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.ReversalReason;
import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Transaction that is still in progress and has unknown status.
 */
public class PendingTransaction {
    private final String            clientTransactionId;
    /**
     * The amount parts are kept separately and are never recomputed or cross-checked, so each
     * getter returns only what was supplied, including null.
     */
    private final Integer           totalAmount;
    private final Integer           subtotalAmount;
    private final Integer           tipAmount;
    private final Integer           taxAmount;
    private final Integer           discountAmount;
    private final Integer           surchargeAmount;
    private final String            currency;
    private final String            discountDescription;
    private final POSEntryMode      posEntryMode;
    private final TransactionType   transactionType;
    /**
     * createdTime is held as a String in whatever format the caller supplied, and the class does
     * not parse it.
     */
    private final String            createdTime;
    /**
     * reversalReason may be null, and this class gives it no default.
     */
    private final ReversalReason    reversalReason;


    /**
     * surchargeAmount sits between discountAmount and currency. Because many Integer parameters
     * are adjacent, a shifted argument still compiles, and the two overloads are told apart only
     * by argument count.
     */
    public PendingTransaction(String clientTransactionId, Integer totalAmount, Integer subtotalAmount,
                              Integer tipAmount, Integer taxAmount, Integer discountAmount,
                              Integer surchargeAmount, String currency,
                              String discountDescription, POSEntryMode posEntryMode,
                              TransactionType transactionType, String createdTime,
                              ReversalReason reversalReason) {
        this.clientTransactionId = clientTransactionId;
        this.totalAmount = totalAmount;
        this.subtotalAmount = subtotalAmount;
        this.tipAmount = tipAmount;
        this.taxAmount = taxAmount;
        this.discountAmount = discountAmount;
        this.surchargeAmount = surchargeAmount;
        this.currency = currency;
        this.discountDescription = discountDescription;
        this.posEntryMode = posEntryMode;
        this.transactionType = transactionType;
        this.createdTime = createdTime;
        this.reversalReason = reversalReason;
    }

    public PendingTransaction(String clientTransactionId, Integer totalAmount, Integer subtotalAmount,
                              Integer tipAmount, Integer taxAmount, Integer discountAmount,
                              String currency, String discountDescription, POSEntryMode posEntryMode,
                              TransactionType transactionType, String createdTime,
                              ReversalReason reversalReason) {
        this.clientTransactionId = clientTransactionId;
        this.totalAmount = totalAmount;
        this.subtotalAmount = subtotalAmount;
        this.tipAmount = tipAmount;
        this.taxAmount = taxAmount;
        this.discountAmount = discountAmount;
        this.currency = currency;
        this.discountDescription = discountDescription;
        this.posEntryMode = posEntryMode;
        this.transactionType = transactionType;
        this.createdTime = createdTime;
        this.reversalReason = reversalReason;
        // Surcharge is set to 0 rather than left null, so getSurchargeAmount returns 0 for objects
        // from this constructor. For example, a 1000 total built here reports surcharge 0, while
        // the other constructor given null would report null.
        this.surchargeAmount = 0;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public Integer getTotalAmount() {
        return totalAmount;
    }

    public Integer getSubtotalAmount() {
        return subtotalAmount;
    }

    public Integer getTipAmount() {
        return tipAmount;
    }

    public Integer getTaxAmount() {
        return taxAmount;
    }

    public Integer getDiscountAmount() {
        return discountAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDiscountDescription() {
        return discountDescription;
    }

    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public ReversalReason getReversalReason() {
        return reversalReason;
    }

    /**
     * Returns the value set by whichever constructor was used: the caller's surcharge, or the
     * fixed 0.
     */
    public Integer getSurchargeAmount() {
        return surchargeAmount;
    }

    @Override
    public String toString() {
        // Strings are printed without quotes, so a null currency and the text "null" look the same
        // in this output.
        return "PendingTransaction{" +
                "clientTransactionId=" + clientTransactionId +
                ", totalAmount=" + totalAmount +
                ", subtotalAmount=" + subtotalAmount +
                ", tipAmount=" + tipAmount +
                ", taxAmount=" + taxAmount +
                ", discountAmount=" + discountAmount +
                ", surchargeAmount=" + surchargeAmount +
                ", currency=" + currency +
                ", discountDescription=" + discountDescription +
                ", posEntryMode=" + posEntryMode +
                ", transactionType=" + transactionType +
                ", createdTime=" + createdTime +
                ", reversalReason=" + reversalReason +
                '}';
    }
}

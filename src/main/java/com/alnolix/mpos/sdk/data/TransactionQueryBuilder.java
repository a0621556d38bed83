/*
 * Collects transaction history criteria one setter at a time and turns them into a
 * TransactionQuery. Every setter stores its argument as given and returns this for chaining, and a
 * second call overwrites the earlier value. Anything never set stays null. createQueryCriteria
 * resolves one conflict, pastDays against an explicit date range, then passes all 24 values
 * positionally to the full TransactionQuery constructor.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntrySource;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

/**
 * Fields are mutable and persist across builds, so one builder can produce several queries, each
 * reflecting the state at the moment it is built.
 */
public class TransactionQueryBuilder {
    private List<TransactionType> transactionTypes;
    private Integer pastDays;
    private Integer pageSize;
    private Integer pageNumber;
    private String startDate;
    private String endDate;
    private String clerkId;
    private String invoiceId;
    private String transactionID;
    private String transactionGuid;
    private String customerName;
    private String cardholderName;
    private String customerEmail;
    private Integer authAmountInCents;
    private String lastFourDigitsOfCard;
    private Integer invoiceAmountInCents;
    private String transactionNote;
    private List<CardType> cardTypes;
    private String merchantInvoiceId;
    private String transactedBy;
    private String authCode;
    private List<TransactionStatus> transactionStatuses;
    private List<TransactionQuery.OptionalTransactionHistoryField> optionalFields;
    private List<POSEntrySource> posEntrySources;

    public TransactionQueryBuilder setTransactionTypes(List<TransactionType> transactionTypes) {
        this.transactionTypes = transactionTypes;
        return this;
    }

    /**
     * Any non-null value here makes createQueryCriteria discard startDate and endDate.
     */
    public TransactionQueryBuilder setPastDays(Integer pastDays) {
        this.pastDays = pastDays;
        return this;
    }

    /**
     * Ignored at build time whenever pastDays is non-null; setEndDate is treated the same way.
     */
    public TransactionQueryBuilder setStartDate(String startDate) {
        this.startDate = startDate;
        return this;
    }

    public TransactionQueryBuilder setEndDate(String endDate) {
        this.endDate = endDate;
        return this;
    }

    public TransactionQueryBuilder setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public TransactionQueryBuilder setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }


    public TransactionQueryBuilder setClerkId(String clerkId) {
        this.clerkId = clerkId;
        return this;
    }


    public TransactionQueryBuilder setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
        return this;
    }

    public TransactionQueryBuilder setTransactionStatuses(List<TransactionStatus> transactionStatuses) {
        this.transactionStatuses = transactionStatuses;
        return this;
    }

    /**
     * Despite the name, this replaces any earlier list rather than adding to it, like the other
     * setters.
     */
    public TransactionQueryBuilder includeOptionalFields(List<TransactionQuery.OptionalTransactionHistoryField> optionalFields) {
        this.optionalFields = optionalFields;
        return this;
    }

    public TransactionQueryBuilder setTransactionID(String transactionID) {
        this.transactionID = transactionID;
        return this;
    }

    public TransactionQueryBuilder setTransactionGuid(String transactionGuid) {
        this.transactionGuid = transactionGuid;
        return this;
    }

    public TransactionQueryBuilder setCustomerName(String customerName) {
        this.customerName = customerName;
        return this;
    }

    public TransactionQueryBuilder setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
        return this;
    }

    public TransactionQueryBuilder setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
        return this;
    }

    public TransactionQueryBuilder setAuthAmountInCents(Integer authAmountInCents) {
        this.authAmountInCents = authAmountInCents;
        return this;
    }

    public TransactionQueryBuilder setLastFourDigitsOfCard(String lastFourDigitsOfCard) {
        this.lastFourDigitsOfCard = lastFourDigitsOfCard;
        return this;
    }

    public TransactionQueryBuilder setInvoiceAmountInCents(Integer invoiceAmountInCents) {
        this.invoiceAmountInCents = invoiceAmountInCents;
        return this;
    }

    public TransactionQueryBuilder setTransactionNote(String transactionNote) {
        this.transactionNote = transactionNote;
        return this;
    }

    public TransactionQueryBuilder setCardTypes(List<CardType> cardTypes) {
        this.cardTypes = cardTypes;
        return this;
    }

    public TransactionQueryBuilder setMerchantInvoiceId(String merchantInvoiceId) {
        this.merchantInvoiceId = merchantInvoiceId;
        return this;
    }

    public TransactionQueryBuilder setTransactedBy(String transactedBy) {
        this.transactedBy = transactedBy;
        return this;
    }

    public TransactionQueryBuilder setAuthCode(String authCode) {
        this.authCode = authCode;
        return this;
    }

    public TransactionQueryBuilder setPosEntrySources(List<POSEntrySource> posEntrySources) {
        this.posEntrySources = posEntrySources;
        return this;
    }




    /**
     * Example: setPastDays(7) combined with setStartDate and setEndDate yields a query with
     * pastDays 7 and both dates null. With pastDays left null, both dates pass through unchanged.
     */
    public TransactionQuery createQueryCriteria() {
        // pastDays takes precedence over an explicit date range
        String queryStartDate = startDate;
        String queryEndDate = endDate;
        if (pastDays != null) {
            // Only this query drops the dates; the builder's own fields keep them for later builds.
            queryStartDate = null;
            queryEndDate = null;
        } else {
            pastDays = null;
        }

        // The argument order must match the full TransactionQuery constructor. Many adjacent
        // parameters are Strings, so swapping two of them would still compile and would put values
        // in the wrong fields.
        return new TransactionQuery(transactionTypes, pastDays, pageSize, pageNumber, queryStartDate, queryEndDate, clerkId, invoiceId, transactionStatuses, optionalFields,
                transactionID, transactionGuid, customerName, cardholderName, customerEmail,
                authAmountInCents, lastFourDigitsOfCard, invoiceAmountInCents, transactionNote,
                cardTypes, merchantInvoiceId, transactedBy, authCode,
                posEntrySources);
    }
}

/*
 * Groups the TransactionHistorySummary entries recorded under one invoice id. Both values are set
 * in the constructor and only read back.
 */
package com.alnolix.mpos.sdk.data;

import java.util.List;

/**
 * The type Invoice history summary.
 */
public class InvoiceHistorySummary {
    private String invoiceId;
    /**
     * The constructor keeps the caller's list reference, and getTransactions returns that same
     * object, so later changes to the list show up here. An empty or null list is stored as given.
     */
    private List<TransactionHistorySummary> transactions;


    /**
     * Instantiates a new Invoice history summary.
     *
     * @param invoiceId         the invoice id
     * @param transactions      the transactions
     */
    public InvoiceHistorySummary(String invoiceId, List<TransactionHistorySummary> transactions) {
        this.invoiceId = invoiceId;
        this.transactions = transactions;
    }


    /**
     * Gets invoice id.
     *
     * @return the invoice id
     */
    public String getInvoiceId() {
        return invoiceId;
    }

    /**
     * Gets transactions.
     *
     * @return the transactions
     */
    public List<TransactionHistorySummary> getTransactions() {
        return transactions;
    }


    @Override
    public String toString() {
        return "InvoiceHistorySummary{" +
                "invoiceId='" + invoiceId + '\'' +
                ", transactions=" + transactions +
                '}';
    }
}

/*
 * Pairs a count of transactions with their net amount in a read-only result. Both values are
 * boxed, may be null exactly as passed to the constructor, and are returned unchanged; no
 * arithmetic or checking happens here.
 */
package com.alnolix.mpos.sdk.data;

/**
 * This class describes a summary of transactions.  It contains both the number of transactions,
 * as well as the net amount of the transactions.
 */
public class TransactionsSummary {
    private final Integer totalNumberOfTransactions;
    /**
     * Held as a Long, so totals beyond the int range fit; this class does not fix the unit.
     */
    private final Long netTransactionAmount;

    public TransactionsSummary(Integer totalNumberOfTransactions, Long netTransactionAmount) {
        this.totalNumberOfTransactions = totalNumberOfTransactions;
        this.netTransactionAmount = netTransactionAmount;
    }

    /**
     * Returns the total number of transactions.
     *
     * @return    The total number of transactions
     */
    public Integer getTotalNumberOfTransactions() {
        return totalNumberOfTransactions;
    }

    /**
     * Returns the net amount of the transactions.
     *
     * @return    The net amount of the transactions
     */
    public Long getNetTransactionAmount() {
        return netTransactionAmount;
    }
}

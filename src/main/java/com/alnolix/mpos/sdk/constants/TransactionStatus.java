package com.alnolix.mpos.sdk.constants;

/**
 * State of a transaction kept in the transaction history.
 */
public enum TransactionStatus {
    Active,
    Voided,
    Refunded
}

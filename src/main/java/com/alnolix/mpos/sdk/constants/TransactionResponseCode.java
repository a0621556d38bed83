package com.alnolix.mpos.sdk.constants;

/**
 * Answer of the gateway to a transaction.
 */
public enum TransactionResponseCode {
    Unknown,
    Approved,
    Declined
}

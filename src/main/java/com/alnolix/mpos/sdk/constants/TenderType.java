package com.alnolix.mpos.sdk.constants;

/**
 * Means of payment an account accepts.
 */
public enum TenderType {
    Cash,
    Credit,
    Debit
}

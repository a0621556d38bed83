/*
 * Lists the kinds of transaction a request or response can carry: cash sales and refunds, credit
 * auth steps and voids, debit sales, balance inquiries and token enrollment.
 */
package com.alnolix.mpos.sdk.constants;

/**
 * Kind of a transaction request or response.
 */
public enum TransactionType {
    Unknown,
    CashSale,
    CashRefund,
    CreditSale,
    CreditAuth,
    CreditAuthAdjust,
    CreditAuthCompletion,
    CreditAuthCompletionVoid,
    CreditAuthVoid,
    CreditBalanceInquiry,
    CreditForceSale,
    CreditRefund,
    CreditSaleAdjust,
    CreditSaleVoid,
    DebitBalanceInquiry,
    DebitRefund,
    DebitSale,
    DebitSaleVoid,
    TokenEnrollment
}

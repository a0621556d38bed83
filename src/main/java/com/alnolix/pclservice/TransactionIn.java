package com.alnolix.pclservice;

/**
 * The input of a transaction on the PCL terminal: what the app fills in before
 * PclService.doTransactionEx; the amounts travel in the extended TLV data.
 */
public class TransactionIn {

    private String currencyCode = "";

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}

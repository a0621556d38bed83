package com.alnolix.pclservice;

/**
 * The output of a transaction on the PCL terminal, filled by PclService.doTransactionEx.
 * getC3Error holds the name of an ErrorCode.
 */
public class TransactionOut {

    /** Result of a transaction as the terminal reports it. */
    public enum ErrorCode {
        SUCCESS, REFUSED
    }

    private String amount = "";
    private String currencyCode = "";
    private String c3Error = "";
    private String terminalNumber = "";
    private String userData = "";
    private String FFU = "";

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getC3Error() {
        return c3Error;
    }

    public void setC3Error(String c3Error) {
        this.c3Error = c3Error;
    }

    public String getTerminalNumber() {
        return terminalNumber;
    }

    public void setTerminalNumber(String terminalNumber) {
        this.terminalNumber = terminalNumber;
    }

    public String getUserData() {
        return userData;
    }

    public String getFFU() {
        return FFU;
    }
}

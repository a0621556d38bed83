/*
 * Describes the merchant's currency by an alphabetic code, a numeric code and a display symbol.
 * All three can be changed after construction through plain setters.
 */
package com.alnolix.mpos.sdk.data;

/**
 * API Credentials currency object. Specifies the currency that the merchant has.
 */
public class Currency {
    private String codeAlpha;
    /**
     * Stored boxed so it may be null, but getCodeNumeric returns int, so reading a null numeric
     * code throws NullPointerException.
     */
    private Integer codeNumeric;
    private String symbol;


    /**
     * Currency object constructor arranges defined fields
     *
     * @param codeAlpha     the code alpha
     * @param codeNumeric   the code numeric
     * @param symbol        the symbol
     */
    public Currency(String codeAlpha, Integer codeNumeric, String symbol) {
        // Nothing is validated, so any string or number is accepted, including null and empty
        // values.
        this.codeAlpha = codeAlpha;
        this.codeNumeric = codeNumeric;
        this.symbol = symbol;
    }


    /**
     * Gets currency alpha code.
     *
     * @return the currency alpha code
     */
    public String getCodeAlpha() {
        return codeAlpha;
    }

    /**
     * Sets currency alpha code.
     *
     * @param codeAlpha the currency alpha code.
     */
    public void setCodeAlpha(String codeAlpha) {
        this.codeAlpha = codeAlpha;
    }

    /**
     * Gets currency numeric code.
     *
     * @return the currency numeric code
     */
    public int getCodeNumeric() {
        return codeNumeric;
    }

    /**
     * Sets currency numeric code.
     *
     * @param codeNumeric the currency numeric code
     */
    public void setCodeNumeric(Integer codeNumeric) {
        // Accepts null, which only fails later when getCodeNumeric unboxes it.
        this.codeNumeric = codeNumeric;
    }

    /**
     * Gets symbol.
     *
     * @return the symbol
     */
    public String getSymbol() {
        return symbol;
    }

    /**
     * Sets symbol.
     *
     * @param symbol the symbol
     */
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }


    @Override
    public String toString() {
        // The labels differ from the field names: codeAlpha prints as code and codeNumeric as iso.
        return "Currency{" +
                "code='" + codeAlpha + '\'' +
                ", iso=" + codeNumeric +
                ", symbol='" + symbol + '\'' +
                '}';
    }
}

/*
 * Holds a shorter record of one past transaction than TransactionHistoryDetail, sharing many of
 * its fields and adding a POSEntrySource that the detail record lacks. The constructor takes 25
 * positional arguments and stores each in a final field of the same name, the getters return those
 * references unchanged, and toString prints them on one comma-separated line. Nothing is
 * validated, parsed or defaulted, and with no equals override two summaries of the same
 * transaction compare unequal.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.POSEntrySource;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Contains summary information regarding a particular transaction
 */
public class TransactionHistorySummary {

    private final TransactionType transactionType;
    private final POSEntryMode posEntryMode;
    private final TransactionResponseCode transactionResponseCode;
    private final TransactionStatus transactionStatus;
    /**
     * Unlike TransactionHistoryDetail, this class has no fields for card expiry, cardholder name,
     * cardholder info, EMV data or products; cardType and redactedCardNumber are the card details
     * it keeps.
     */
    private final CardType cardType;
    private final Amount amount;
    /**
     * approvedAmount is a boxed Integer separate from amount and may be null, since nothing checks
     * it; unboxing it into an int, as in int a = getApprovedAmount(), throws NullPointerException.
     */
    private final Integer approvedAmount;
    private final String clerkId;
    private final String invoiceId;
    private final String merchantInvoiceId;
    /**
     * transactionId, clientTransactionId, originalTransactionId and transactionGUID are
     * independent Strings; the class does not check that any is present or that they agree, so
     * lookups keyed on one of them must handle null.
     */
    private final String transactionId;
    private final String clientTransactionId;

    /**
     * The ID of the original transaction.
     */
    private final String originalTransactionId;
    private final String clerkDisplay;
    private final String redactedCardNumber;
    private final String transactionNote;
    /**
     * Three timestamp and timezone pairs, for the processor, the device and the payment service,
     * are kept as unparsed Strings with the zone held separately, so ordering summaries by time
     * needs each timestamp and its zone together.
     */
    private final String processorTimestamp;
    private final String processorTimezone;
    private final String deviceTimestamp;
    private final String deviceTimezone;
    private final String paymentServiceTimestamp;
    private final String paymentServiceTimezone;
    /**
     * TokenResponseParameters.toString contains newline characters, so whenever tokenResponse is
     * not null the otherwise single-line output of this class's toString spills across several
     * lines.
     */
    private final TokenResponseParameters tokenResponse;
    private final String transactionGUID;
    /**
     * posEntrySource is stored next to posEntryMode, and the constructor derives neither from the
     * other, so the pair holds whatever combination the caller passed.
     */
    private final POSEntrySource posEntrySource;

    /**
     * Arguments are positional with long runs of String parameters, so swapping neighbours such as
     * processorTimestamp and processorTimezone compiles and silently stores each value in the
     * other's field. The final modifier on posEntrySource only stops the constructor body from
     * reassigning that parameter; callers see no difference.
     */
    public TransactionHistorySummary(TransactionType transactionType,
                                     POSEntryMode posEntryMode,
                                     TransactionResponseCode transactionResponseCode,
                                     TransactionStatus transactionStatus,
                                     CardType cardType,
                                     Amount amount,
                                     Integer approvedAmount,
                                     String clerkId,
                                     String invoiceId,
                                     String merchantInvoiceId,
                                     String transactionId,
                                     String clientTransactionId,
                                     String originalTransactionId,
                                     String clerkDisplay,
                                     String redactedCardNumber,
                                     String transactionNote,
                                     String processorTimestamp,
                                     String processorTimezone,
                                     String deviceTimestamp,
                                     String deviceTimezone,
                                     String paymentServiceTimestamp,
                                     String paymentServiceTimezone,
                                     TokenResponseParameters tokenResponse,
                                     String transactionGUID,
                                     final POSEntrySource posEntrySource) {
        // Each line copies one argument into the matching field with no null check or default, so
        // an omitted value stays null.
        this.transactionType = transactionType;
        this.posEntryMode = posEntryMode;
        this.transactionResponseCode = transactionResponseCode;
        this.transactionStatus = transactionStatus;
        this.cardType = cardType;
        this.amount = amount;
        this.approvedAmount = approvedAmount;
        this.clerkId = clerkId;
        this.invoiceId = invoiceId;
        this.merchantInvoiceId = merchantInvoiceId;
        this.transactionId = transactionId;
        this.clientTransactionId = clientTransactionId;
        this.originalTransactionId = originalTransactionId;
        this.clerkDisplay = clerkDisplay;
        this.redactedCardNumber = redactedCardNumber;
        this.transactionNote = transactionNote;
        this.processorTimestamp = processorTimestamp;
        this.processorTimezone = processorTimezone;
        this.deviceTimestamp = deviceTimestamp;
        this.deviceTimezone = deviceTimezone;
        this.paymentServiceTimestamp = paymentServiceTimestamp;
        this.paymentServiceTimezone = paymentServiceTimezone;
        this.tokenResponse = tokenResponse;
        this.transactionGUID = transactionGUID;
        this.posEntrySource = posEntrySource;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public TransactionResponseCode getTransactionResponseCode() {
        return transactionResponseCode;
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    public CardType getCardType() {
        return cardType;
    }

    public Amount getAmount() {
        return amount;
    }

    public Integer getApprovedAmount() {
        return approvedAmount;
    }

    public String getClerkId() {
        return clerkId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public String getOriginalTransactionId() {
        return originalTransactionId;
    }

    public String getClerkDisplay() {
        return clerkDisplay;
    }

    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    public String getTransactionNote() {
        return transactionNote;
    }

    public String getProcessorTimestamp() {
        return processorTimestamp;
    }

    public String getProcessorTimezone() {
        return processorTimezone;
    }

    public String getDeviceTimestamp() {
        return deviceTimestamp;
    }

    public String getDeviceTimezone() {
        return deviceTimezone;
    }

    public String getPaymentServiceTimestamp() {
        return paymentServiceTimestamp;
    }

    public String getPaymentServiceTimezone() {
        return paymentServiceTimezone;
    }

    public TokenResponseParameters getTokenResponse() {
        return tokenResponse;
    }

    public String getTransactionGUID() {
        return transactionGUID;
    }

    public POSEntrySource getPosEntrySource() {
        return posEntrySource;
    }

    @Override
    public String toString() {
        // Builds one line with ', ' between fields. Enums and numbers print bare, while Strings
        // and the posEntrySource and tokenResponse values print inside single quotes, and a null
        // field appears as null or 'null'. The payment-service pair is labelled mcmTimestamp and
        // mcmTimezone, and the redacted card number is included in the text.
        return "TransactionHistorySummary{" +
                "transactionType=" + transactionType +
                ", posEntryMode=" + posEntryMode +
                ", transactionResponseCode=" + transactionResponseCode +
                ", transactionStatus=" + transactionStatus +
                ", cardType=" + cardType +
                ", amount=" + amount +
                ", approvedAmount=" + approvedAmount +
                ", clerkId='" + clerkId + '\'' +
                ", invoiceId='" + invoiceId + '\'' +
                ", merchantInvoiceId='" + merchantInvoiceId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", clientTransactionId='" + clientTransactionId + '\'' +
                ", originalTransactionId='" + originalTransactionId + '\'' +
                ", clerkDisplay='" + clerkDisplay + '\'' +
                ", redactedCardNumber='" + redactedCardNumber + '\'' +
                ", transactionNote='" + transactionNote + '\'' +
                ", processorTimestamp='" + processorTimestamp + '\'' +
                ", processorTimezone='" + processorTimezone + '\'' +
                ", deviceTimestamp='" + deviceTimestamp + '\'' +
                ", deviceTimezone='" + deviceTimezone + '\'' +
                ", mcmTimestamp='" + paymentServiceTimestamp + '\'' +
                ", mcmTimezone='" + paymentServiceTimezone + '\'' +
                ", tokenResponse='" + tokenResponse + '\'' +
                ", transactionGUID='" + transactionGUID + '\'' +
                ", posEntrySource='" + posEntrySource + '\'' +
                '}';
    }
}

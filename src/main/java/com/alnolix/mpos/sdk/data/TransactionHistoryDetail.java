/*
 * Holds the full record of one past transaction. The constructor takes 36 positional arguments and
 * assigns each to a final field of the same name, and each getter hands back the reference it
 * holds. toString renders every field on its own line. Nothing here validates, parses, defaults or
 * copies a value, so whatever the caller passes, null included, is exactly what a reader gets. The
 * class defines no equals or hashCode, so two instances built from identical arguments still
 * compare unequal and act as distinct keys in a HashMap.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.CardPresentment;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

/**
 * Provides detailed information regarding the result of a given transaction
 */
public class TransactionHistoryDetail {

    /**
     * Fields are declared in the same order as the constructor parameters, the assignments and the
     * toString lines; keeping those four orders aligned makes it easy to confirm that a newly
     * added field has been wired through each of them.
     */
    private final TransactionType transactionType;
    private final POSEntryMode posEntryMode;
    private final TransactionResponseCode transactionResponseCode;
    private final TransactionStatus transactionStatus;
    private final CardVerificationMethod cardVerificationMethod;
    private final String authCode;
    /**
     * transactionId, transactionGUID, clientTransactionId and originalTransactionId are four
     * independent Strings; nothing here checks that they are present, distinct or consistent, so
     * any lookup keyed on one of them must handle null.
     */
    private final String transactionId;
    private final String transactionGUID;
    private final String clientTransactionId;
    private final String originalTransactionId;
    /**
     * Three timestamp and timezone pairs follow, for the processor, the device and the payment
     * service. Each timestamp stays an unparsed String with its zone in a separate String, and no
     * format is enforced here, so comparing times from two sources needs both halves of each pair.
     */
    private final String processorTimestamp;
    private final String processorTimezone;
    private final String deviceTimestamp;
    private final String deviceTimezone;
    private final String paymentServiceTimestamp;
    private final String paymentServiceTimezone;
    /**
     * amount is an Amount object, while approvedAmount, refundableAmount and availableBalance are
     * boxed Integers held apart from it; the class does no arithmetic between them, so no relation
     * such as approvedAmount not exceeding amount is guaranteed here.
     */
    private final Amount amount;
    private final Integer approvedAmount;
    private final String clerkId;
    private final CardType cardType;
    private final String redactedCardNumber;
    private final String cardExpirationDate;
    private final Integer refundableAmount;
    private final String clerkDisplay;
    private final String invoiceId;
    private final String transactionNote;
    private final String merchantInvoiceId;
    private final CardholderInfo cardholderInfo;
    private final String customData;
    private final String cardHolderName;
    /**
     * The list reference is stored exactly as passed and getProducts returns that same object, so
     * the final modifier only fixes which list is held. Adding to the caller's list after
     * construction, or to the returned list, changes what this record reports, and a null list
     * stays null rather than becoming empty.
     */
    private final List<Product> products;
    private final Integer availableBalance;
    /**
     * The nested TokenResponseParameters brings its own response code and fee; its toString
     * contains newline characters, and that text is pasted unchanged into this class's output.
     */
    private final TokenResponseParameters tokenResponse;
    private final EmvData emvData;
    private final CardPresentment cardPresentment;
    private final String customReference;

    /**
     * Parameters are positional and many share the type String. Swapping two neighbours, such as
     * processorTimestamp and processorTimezone or authCode and transactionId, compiles without
     * complaint and silently stores each value in the other's field, so callers must follow this
     * exact order.
     */
    public TransactionHistoryDetail(TransactionType transactionType,
                                    POSEntryMode posEntryMode,
                                    TransactionResponseCode transactionResponseCode,
                                    TransactionStatus transactionStatus,
                                    CardVerificationMethod cardVerificationMethod,
                                    String authCode,
                                    String transactionId,
                                    String transactionGUID,
                                    String clientTransactionId,
                                    String originalTransactionId,
                                    String processorTimestamp,
                                    String processorTimezone,
                                    String deviceTimestamp,
                                    String deviceTimezone,
                                    String paymentServiceTimestamp,
                                    String paymentServiceTimezone,
                                    Amount amount,
                                    Integer approvedAmount,
                                    String clerkId,
                                    CardType cardType,
                                    String redactedCardNumber,
                                    String cardExpirationDate,
                                    Integer refundableAmount,
                                    String clerkDisplay,
                                    String invoiceId,
                                    String transactionNote,
                                    String merchantInvoiceId,
                                    CardholderInfo cardholderInfo,
                                    String customData,
                                    String cardHolderName,
                                    List<Product> products,
                                    Integer availableBalance,
                                    TokenResponseParameters tokenResponse,
                                    EmvData emvData,
                                    CardPresentment cardPresentment,
                                    String customReference) {
        // Each line copies one argument straight into the field of the same name, with no null
        // check or default, so a value the caller left out stays null until a getter returns it.
        this.transactionType = transactionType;
        this.posEntryMode = posEntryMode;
        this.transactionResponseCode = transactionResponseCode;
        this.transactionStatus = transactionStatus;
        this.cardVerificationMethod = cardVerificationMethod;
        this.authCode = authCode;
        this.transactionId = transactionId;
        this.transactionGUID = transactionGUID;
        this.clientTransactionId = clientTransactionId;
        this.originalTransactionId = originalTransactionId;
        this.processorTimestamp = processorTimestamp;
        this.processorTimezone = processorTimezone;
        this.deviceTimestamp = deviceTimestamp;
        this.deviceTimezone = deviceTimezone;
        this.paymentServiceTimestamp = paymentServiceTimestamp;
        this.paymentServiceTimezone = paymentServiceTimezone;
        this.amount = amount;
        this.approvedAmount = approvedAmount;
        this.clerkId = clerkId;
        this.cardType = cardType;
        this.redactedCardNumber = redactedCardNumber;
        this.cardExpirationDate = cardExpirationDate;
        this.refundableAmount = refundableAmount;
        this.clerkDisplay = clerkDisplay;
        this.invoiceId = invoiceId;
        this.transactionNote = transactionNote;
        this.merchantInvoiceId = merchantInvoiceId;
        this.cardholderInfo = cardholderInfo;
        this.customData = customData;
        this.cardHolderName = cardHolderName;
        this.products = products;
        this.availableBalance = availableBalance;
        this.tokenResponse = tokenResponse;
        this.emvData = emvData;
        this.cardPresentment = cardPresentment;
        this.customReference = customReference;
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

    public CardVerificationMethod getCardVerificationMethod() {
        return cardVerificationMethod;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionGUID() {
        return transactionGUID;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public String getOriginalTransactionId() {
        return originalTransactionId;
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

    public Amount getAmount() {
        return amount;
    }

    /**
     * Returns the boxed value as stored; assigning it to an int, as in int approved =
     * getApprovedAmount(), throws NullPointerException when the constructor received null, and the
     * same holds for getRefundableAmount and getAvailableBalance.
     */
    public Integer getApprovedAmount() {
        return approvedAmount;
    }

    public String getClerkId() {
        return clerkId;
    }

    public CardType getCardType() {
        return cardType;
    }

    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    public Integer getRefundableAmount() {
        return refundableAmount;
    }

    public String getClerkDisplay() {
        return clerkDisplay;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getTransactionNote() {
        return transactionNote;
    }

    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    public CardholderInfo getCardholderInfo() {
        return cardholderInfo;
    }

    public String getCustomData() {
        return customData;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public Integer getAvailableBalance() {
        return availableBalance;
    }

    public TokenResponseParameters getTokenResponse() {
        return tokenResponse;
    }

    public EmvData getEmvData() {
        return emvData;
    }

    public CardPresentment getCardPresentment() {
        return cardPresentment;
    }

    public String getCustomReference() {
        return customReference;
    }

    @Override
    public String toString() {
        // Each field goes on its own line after a newline, with Strings inside single quotes; a
        // null field prints as the text null, or as 'null' when quoted. The payment-service pair
        // is labelled mcmTimestamp and mcmTimezone rather than by field name, so searches of
        // logged output must use those keys. The output also includes redactedCardNumber,
        // cardExpirationDate, cardHolderName, cardholderInfo and emvData, so anything that logs
        // this string records those values as well.
        return "TransactionHistoryDetail{" +
                "\ntransactionType=" + transactionType +
                "\n posEntryMode=" + posEntryMode +
                "\n transactionResponseCode=" + transactionResponseCode +
                "\n transactionStatus=" + transactionStatus +
                "\n cardVerificationMethod=" + cardVerificationMethod +
                "\n authCode='" + authCode + '\'' +
                "\n transactionId='" + transactionId + '\'' +
                "\n transactionGUID='" + transactionGUID + '\'' +
                "\n clientTransactionId='" + clientTransactionId + '\'' +
                "\n originalTransactionId='" + originalTransactionId + '\'' +
                "\n processorTimestamp='" + processorTimestamp + '\'' +
                "\n processorTimezone='" + processorTimezone + '\'' +
                "\n deviceTimestamp='" + deviceTimestamp + '\'' +
                "\n deviceTimezone='" + deviceTimezone + '\'' +
                "\n mcmTimestamp='" + paymentServiceTimestamp + '\'' +
                "\n mcmTimezone='" + paymentServiceTimezone + '\'' +
                "\n amount=" + amount +
                "\n approvedAmount=" + approvedAmount +
                "\n clerkId='" + clerkId + '\'' +
                "\n cardType=" + cardType +
                "\n redactedCardNumber='" + redactedCardNumber + '\'' +
                "\n cardExpirationDate='" + cardExpirationDate + '\'' +
                "\n refundableAmount=" + refundableAmount +
                "\n clerkDisplay='" + clerkDisplay + '\'' +
                "\n invoiceId='" + invoiceId + '\'' +
                "\n transactionNote='" + transactionNote + '\'' +
                "\n merchantInvoiceId='" + merchantInvoiceId + '\'' +
                "\n cardholderInfo=" + cardholderInfo +
                "\n customData='" + customData + '\'' +
                "\n cardHolderName='" + cardHolderName + '\'' +
                "\n products='" + products + '\'' +
                "\n availableBalance='" + availableBalance + '\'' +
                "\n tokenResponse='" + tokenResponse + '\'' +
                "\n emvData='" + emvData + '\'' +
                "\n cardPresentment='" + cardPresentment + '\'' +
                "\n customReference='" + customReference + '}';
    }
}

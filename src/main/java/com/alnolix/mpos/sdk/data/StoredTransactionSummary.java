package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;

import java.util.List;

/**
 * Provides summary details of a stored (retriable) transaction.
 */
public class StoredTransactionSummary {

    private final String clientTransactionId;
    private final String clerkId;
    private final TransactionType transactionType;
    private final String gpsLongitude;
    private final String gpsLatitude;
    private final String customData;
    private final String transactionNotes;
    private final String merchantInvoiceId;
    private final Boolean showNotesAndInvoiceOnReceipt;
    private final List<Product> products;
    private final String transactionGroupId;
    private final Amount amount;
    private final String customReference;
    private final POSEntryMode posEntryMode;
    private final String transactionDate;
    private final String transactionTime;
    private final String transactionTimezone;
    private final String originalClientTransactionId;
    private final String signatureImage;
    private final CardholderInfo cardholderInfo;
    private final String responseCode;
    private final Integer retryCount;
    private final Boolean completed;
    private final UCIFormat uciFormat;
    private final String lastStoredEmailAddressForReceipt;
    private final Boolean  hasStoredVoid;

    /**
     * Constructor
     * <p>
     * Provides summary details of a stored (retriable) transaction.
     *
     * @param clientTransactionId              The client transaction id of the transaction
     * @param clerkId                          The id of the clerk performing the operation
     * @param transactionType                  The type of transaction
     * @param gpsLongitude                     The GPS longitude from the merchant's device
     * @param gpsLatitude                      The GPS latitude from the merchant's device
     * @param customData                       Merchant specified custom data (may be <code>null</code>)
     * @param transactionNotes                 Notes added to the transaction
     * @param merchantInvoiceId                An invoice number provided by the merchant
     * @param showNotesAndInvoiceOnReceipt     If <code>true</code>, the invoice number and transaction notes are included in the receipt
     * @param products                         The product items
     * @param transactionGroupID               An id grouping several transactions
     * @param amount                           The transaction amount (may be <code>null</code>)
     * @param customReference                  A reference string provided by the merchant to identify the transaction
     * @param posEntryMode                     The source of the card data used to perform the transaction
     * @param transactionDate                  Date string of the transaction recorded time
     * @param transactionTime                  Time string of the transaction recorded time
     * @param transactionTimezone              Timezone of the transaction recorded time
     * @param originalClientTransactionId      The client transaction id of the original transaction (may be <code>null</code>)
     * @param signatureImage                   The signature image captured for the transaction
     * @param cardholderInfo                   Provides details regarding the card owner.
     * @param responseCode                     The last result response code
     * @param retryCount                       The number of times this transaction has been retried
     * @param completed                        If <code>true</code>, this transaction is completed
     * @param uciFormat                        The UCI message format
     * @param lastStoredEmailAddressForReceipt The last applied email address for transaction receipts
     * @param hasStoredVoid                    If <code>true</code>, a stored void exists for this transaction
     */
    public StoredTransactionSummary(String clientTransactionId,
                                    String clerkId,
                                    TransactionType transactionType,
                                    String gpsLongitude,
                                    String gpsLatitude,
                                    String customData,
                                    String transactionNotes,
                                    String merchantInvoiceId,
                                    Boolean showNotesAndInvoiceOnReceipt,
                                    List<Product> products,
                                    String transactionGroupID,
                                    Amount amount,
                                    String customReference,
                                    POSEntryMode posEntryMode,
                                    String transactionDate,
                                    String transactionTime,
                                    String transactionTimezone,
                                    String originalClientTransactionId,
                                    String signatureImage,
                                    CardholderInfo cardholderInfo,
                                    String responseCode,
                                    Integer retryCount,
                                    Boolean completed,
                                    UCIFormat uciFormat,
                                    String lastStoredEmailAddressForReceipt,
                                    Boolean hasStoredVoid) {
        this.clientTransactionId = clientTransactionId;
        this.clerkId = clerkId;
        this.transactionType = transactionType;
        this.gpsLatitude = gpsLatitude;
        this.gpsLongitude = gpsLongitude;
        this.customData = customData;
        this.transactionNotes = transactionNotes;
        this.merchantInvoiceId = merchantInvoiceId;
        this.showNotesAndInvoiceOnReceipt = showNotesAndInvoiceOnReceipt;
        this.products = products;
        this.transactionGroupId = transactionGroupID;
        this.amount = amount;
        this.customReference = customReference;
        this.posEntryMode = posEntryMode;
        this.transactionDate = transactionDate;
        this.transactionTime = transactionTime;
        this.transactionTimezone = transactionTimezone;
        this.originalClientTransactionId = originalClientTransactionId;
        this.signatureImage = signatureImage;
        this.cardholderInfo = cardholderInfo;
        this.responseCode = responseCode;
        this.retryCount = retryCount;
        this.completed = completed;
        this.uciFormat = uciFormat;
        this.lastStoredEmailAddressForReceipt = lastStoredEmailAddressForReceipt;
        this.hasStoredVoid = hasStoredVoid;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public String getClerkId() {
        return clerkId;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public String getGpsLongitude() {
        return gpsLongitude;
    }

    public String getGpsLatitude() {
        return gpsLatitude;
    }

    public String getCustomData() {
        return customData;
    }

    public String getTransactionNotes() {
        return transactionNotes;
    }

    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    public Boolean getShowNotesAndInvoiceOnReceipt() {
        return showNotesAndInvoiceOnReceipt;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getTransactionGroupID() {
        return transactionGroupId;
    }

    public Amount getAmount() {
        return amount;
    }

    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public String getTransactionTimezone() {
        return transactionTimezone;
    }

    public String getCustomReference() {
        return customReference;
    }

    public String getOriginalClientTransactionId() {
        return originalClientTransactionId;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public String getSignatureImage() {
        return signatureImage;
    }

    public CardholderInfo getCardholderInfo() {
        return cardholderInfo;
    }

    public Boolean isCompleted() {
        return completed;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    public String lastStoredEmailAddressForReceipt() {
        return lastStoredEmailAddressForReceipt;
    }

    public Boolean hasStoredVoid() {
        return hasStoredVoid;
    }

    @Override
    public String toString() {
        return "StoredTransactionSummary{" +
                "clientTransactionId=" + clientTransactionId +
                ", clerkId=" + clerkId +
                ", transactionType=" + transactionType +
                ", gpsLongitude='" + gpsLongitude + '\'' +
                ", gpsLatitude='" + gpsLatitude + '\'' +
                ", customData='" + customData + '\'' +
                ", transactionNotes='" + transactionNotes + '\'' +
                ", merchantInvoiceId='" + merchantInvoiceId + '\'' +
                ", showNotesAndInvoiceOnReceipt='" + showNotesAndInvoiceOnReceipt + '\'' +
                ", products='" + products + '\'' +
                ", transactionGroupID='" + transactionGroupId + '\'' +
                ", amount='" + amount + '\'' +
                ", customReference='" + customReference + '\'' +
                ", posEntryMode='" + posEntryMode + '\'' +
                ", transactionDate='" + transactionDate + '\'' +
                ", transactionTime='" + transactionTime + '\'' +
                ", transactionTimezone='" + transactionTimezone + '\'' +
                ", originalClientTransactionId='" + originalClientTransactionId + '\'' +
                ", signatureImage='" + signatureImage + '\'' +
                ", cardholderInfo='" + cardholderInfo + '\'' +
                ", responseCode='" + responseCode + '\'' +
                ", retryCount='" + retryCount + '\'' +
                ", isCompleted='" + completed + '\'' +
                ", uciFormat='" + uciFormat + '\'' +
                ", lastStoredEmailAddressForReceipt='" + lastStoredEmailAddressForReceipt + '\'' +
                ", hasStoredVoid='" + hasStoredVoid + '\'' +
                '}';
    }
}

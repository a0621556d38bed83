/*
 * Describes the outcome of a processed transaction: authorization data, identifiers, card details,
 * EMV and address-verification results, and display texts, none of which change once built. A
 * chain of public constructors lets callers supply only the leading arguments. Each shorter form
 * forwards to a longer one, filling null for optional objects and an Unknown constant for enums,
 * until the 26-argument constructor assigns every field. The object can move between Android
 * components through a Parcel, where writeToParcel and the Parcel constructor must agree on field
 * order, and it is also Serializable through BaseResponse.
 */
package com.alnolix.mpos.sdk.response;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.AVSResponse;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.EmvData;
import com.alnolix.mpos.sdk.data.TokenResponseParameters;

import java.io.Serializable;

public class TransactionResponse extends BaseResponse implements Parcelable, Serializable {

    /**
     * The Parcelable contract requires a public static field named CREATOR. createFromParcel
     * delegates to the Parcel constructor, while newArray only allocates, leaving every slot null.
     */
    public static final Parcelable.Creator<TransactionResponse> CREATOR = new Parcelable.Creator<TransactionResponse>() {
        @Override
        public TransactionResponse createFromParcel(Parcel in) {
            return new TransactionResponse(in);
        }

        @Override
        public TransactionResponse[] newArray(int size) {
            return new TransactionResponse[size];
        }
    };
    /**
     * A boxed Integer, so it can hold null. It is parceled with writeValue, which keeps null
     * distinct from zero.
     */
    private final Integer authorizedAmount;
    private final String authCode;
    private final String transactionId;
    private final String invoiceId;
    private final String clerkDisplay;
    private final String clientTransactionId;
    private final String transactionGroupId;
    private final String sequenceNumber;
    private final POSEntryMode posEntryMode;
    private final CardVerificationMethod cardVerificationMethod;
    private final String redactedCardNumber;
    private final String cardExpirationDate;
    private final Integer availableBalance;
    /**
     * Optional. It is null unless the 12-argument or a longer constructor supplies it.
     */
    private final Amount submittedAmount;
    private final TokenResponseParameters tokenResponseParameters;
    private final String transactionGUID;
    /**
     * This and the other enum fields default to their Unknown constant when a shorter constructor
     * is used, and each is parceled by its constant name.
     */
    private final TransactionResponseCode transactionResponseCode;
    private final CardType cardType;
    private final EmvData emvData;
    private final AVSResponse avsResponse;
    private final UCIFormat uciFormat;
    private final String uniqueCardIdentifier;
    private final String cardholderName;
    private final String customerDisplay;
    private final String batchNumber;
    /**
     * TransactionType.Unknown for every constructor except the 26-argument one.
     */
    private final TransactionType transactionType;

    public TransactionResponse(@NonNull Integer authorizedAmount,
                               @NonNull String authCode,
                               @NonNull String transactionId,
                               @NonNull String invoiceId,
                               @NonNull String transactionGroupID,
                               @NonNull String clientTransactionId,
                               @NonNull String clerkDisplay,
                               @NonNull String sequenceNumber,
                               @NonNull POSEntryMode posEntryMode,
                               @NonNull CardVerificationMethod cardVerificationMethod) {
        // Forwards with availableBalance null.
        this(authorizedAmount, authCode, transactionId, invoiceId, transactionGroupID,
                clientTransactionId, clerkDisplay, sequenceNumber, posEntryMode,
                cardVerificationMethod, null);
    }

    public TransactionResponse(@NonNull Integer authorizedAmount,
                               @NonNull String authCode,
                               @NonNull String transactionId,
                               @NonNull String invoiceId,
                               @NonNull String transactionGroupID,
                               @NonNull String clientTransactionId,
                               @NonNull String clerkDisplay,
                               @NonNull String sequenceNumber,
                               @NonNull POSEntryMode posEntryMode,
                               @NonNull CardVerificationMethod cardVerificationMethod,
                               Integer availableBalance) {
        // Forwards with submittedAmount null.
        this(authorizedAmount, authCode, transactionId, invoiceId, transactionGroupID,
                clientTransactionId, clerkDisplay, sequenceNumber, posEntryMode,
                cardVerificationMethod, availableBalance, null);
    }

    public TransactionResponse(@NonNull Integer authorizedAmount,
                               @NonNull String authCode,
                               @NonNull String transactionId,
                               @NonNull String invoiceId,
                               @NonNull String transactionGroupID,
                               @NonNull String clientTransactionId,
                               @NonNull String clerkDisplay,
                               @NonNull String sequenceNumber,
                               @NonNull POSEntryMode posEntryMode,
                               @NonNull CardVerificationMethod cardVerificationMethod,
                               Integer availableBalance,
                               Amount submittedAmount) {
        // Skips ahead to the 18-argument form, passing null for the card number, expiry date,
        // token parameters and GUID, and Unknown for the response code and card type. Example:
        // after the whole chain, a response built with these 12 arguments has a null emvData;
        // avsResponse, uciFormat and transactionType are Unknown; and uniqueCardIdentifier,
        // cardholderName, customerDisplay and batchNumber are null.
        this(authorizedAmount, authCode, transactionId, invoiceId, transactionGroupID,
                clientTransactionId, clerkDisplay, sequenceNumber, posEntryMode,
                cardVerificationMethod, null, null, availableBalance, submittedAmount,
                null, null, TransactionResponseCode.Unknown, CardType.Unknown);
    }

    public TransactionResponse(@NonNull Integer authorizedAmount,
                               @NonNull String authCode,
                               @NonNull String transactionId,
                               @NonNull String invoiceId,
                               @NonNull String transactionGroupID,
                               @NonNull String clientTransactionId,
                               @NonNull String clerkDisplay,
                               @NonNull String sequenceNumber,
                               @NonNull POSEntryMode posEntryMode,
                               @NonNull CardVerificationMethod cardVerificationMethod,
                               String redactedCardNumber,
                               String cardExpirationDate,
                               Integer availableBalance,
                               Amount submittedAmount,
                               TokenResponseParameters tokenResponseParameters,
                               String transactionGUID,
                               @NonNull TransactionResponseCode transactionResponseCode,
                               @NonNull CardType cardType) {
        // Passes null for emvData, so a response built through this or any shorter constructor
        // holds no EMV data.
        this(authorizedAmount, authCode, transactionId, invoiceId, transactionGroupID,
                clientTransactionId, clerkDisplay, sequenceNumber, posEntryMode,
                cardVerificationMethod, redactedCardNumber, cardExpirationDate,
                availableBalance, submittedAmount, tokenResponseParameters, transactionGUID,
                transactionResponseCode, cardType, null);
    }

    public TransactionResponse(@NonNull Integer authorizedAmount,
                               @NonNull String authCode,
                               @NonNull String transactionId,
                               @NonNull String invoiceId,
                               @NonNull String transactionGroupID,
                               @NonNull String clientTransactionId,
                               @NonNull String clerkDisplay,
                               @NonNull String sequenceNumber,
                               @NonNull POSEntryMode posEntryMode,
                               @NonNull CardVerificationMethod cardVerificationMethod,
                               String redactedCardNumber,
                               String cardExpirationDate,
                               Integer availableBalance,
                               Amount submittedAmount,
                               TokenResponseParameters tokenResponseParameters,
                               String transactionGUID,
                               @NonNull TransactionResponseCode transactionResponseCode,
                               @NonNull CardType cardType,
                               @NonNull EmvData emvData) {
        // Supplies AVSResponse.Unknown as the address-verification result.
        this(authorizedAmount, authCode, transactionId, invoiceId, transactionGroupID,
                clientTransactionId, clerkDisplay, sequenceNumber, posEntryMode,
                cardVerificationMethod, redactedCardNumber, cardExpirationDate,
                availableBalance, submittedAmount, tokenResponseParameters, transactionGUID,
                transactionResponseCode, cardType, emvData, AVSResponse.Unknown);
    }

    public TransactionResponse(@NonNull Integer authorizedAmount,
                               @NonNull String authCode,
                               @NonNull String transactionId,
                               @NonNull String invoiceId,
                               @NonNull String transactionGroupID,
                               @NonNull String clientTransactionId,
                               @NonNull String clerkDisplay,
                               @NonNull String sequenceNumber,
                               @NonNull POSEntryMode posEntryMode,
                               @NonNull CardVerificationMethod cardVerificationMethod,
                               String redactedCardNumber,
                               String cardExpirationDate,
                               Integer availableBalance,
                               Amount submittedAmount,
                               TokenResponseParameters tokenResponseParameters,
                               String transactionGUID,
                               @NonNull TransactionResponseCode transactionResponseCode,
                               @NonNull CardType cardType,
                               @NonNull EmvData emvData,
                               @NonNull AVSResponse avsResponse) {
        // Supplies UCIFormat.Unknown and a null unique card identifier.
        this(authorizedAmount, authCode, transactionId, invoiceId, transactionGroupID,
                clientTransactionId, clerkDisplay, sequenceNumber, posEntryMode,
                cardVerificationMethod, redactedCardNumber, cardExpirationDate,
                availableBalance, submittedAmount, tokenResponseParameters, transactionGUID,
                transactionResponseCode, cardType, emvData, avsResponse,
                UCIFormat.Unknown, null);
    }

    public TransactionResponse(@NonNull Integer authorizedAmount,
                               @NonNull String authCode,
                               @NonNull String transactionId,
                               @NonNull String invoiceId,
                               @NonNull String transactionGroupID,
                               @NonNull String clientTransactionId,
                               @NonNull String clerkDisplay,
                               @NonNull String sequenceNumber,
                               @NonNull POSEntryMode posEntryMode,
                               @NonNull CardVerificationMethod cardVerificationMethod,
                               String redactedCardNumber,
                               String cardExpirationDate,
                               Integer availableBalance,
                               Amount submittedAmount,
                               TokenResponseParameters tokenResponseParameters,
                               String transactionGUID,
                               @NonNull TransactionResponseCode transactionResponseCode,
                               @NonNull CardType cardType,
                               @NonNull EmvData emvData,
                               @NonNull AVSResponse avsResponse,
                               @NonNull UCIFormat uciFormat,
                               String uniqueCardIdentifier) {
        // Supplies a null cardholder name.
        this(authorizedAmount, authCode, transactionId, invoiceId, transactionGroupID,
                clientTransactionId, clerkDisplay, sequenceNumber, posEntryMode,
                cardVerificationMethod, redactedCardNumber, cardExpirationDate,
                availableBalance, submittedAmount, tokenResponseParameters, transactionGUID,
                transactionResponseCode, cardType, emvData, avsResponse,
                uciFormat, uniqueCardIdentifier, null);
    }

    public TransactionResponse(@NonNull Integer authorizedAmount,
                               @NonNull String authCode,
                               @NonNull String transactionId,
                               @NonNull String invoiceId,
                               @NonNull String transactionGroupID,
                               @NonNull String clientTransactionId,
                               @NonNull String clerkDisplay,
                               @NonNull String sequenceNumber,
                               @NonNull POSEntryMode posEntryMode,
                               @NonNull CardVerificationMethod cardVerificationMethod,
                               String redactedCardNumber,
                               String cardExpirationDate,
                               Integer availableBalance,
                               Amount submittedAmount,
                               TokenResponseParameters tokenResponseParameters,
                               String transactionGUID,
                               @NonNull TransactionResponseCode transactionResponseCode,
                               @NonNull CardType cardType,
                               @NonNull EmvData emvData,
                               @NonNull AVSResponse avsResponse,
                               @NonNull UCIFormat uciFormat,
                               String uniqueCardIdentifier,
                               String cardholderName) {
        // The last step of the chain: customer display and batch number are null, and the
        // transaction type is Unknown.
        this(authorizedAmount, authCode, transactionId, invoiceId, transactionGroupID,
                clientTransactionId, clerkDisplay, sequenceNumber, posEntryMode,
                cardVerificationMethod, redactedCardNumber, cardExpirationDate,
                availableBalance, submittedAmount, tokenResponseParameters, transactionGUID,
                transactionResponseCode, cardType, emvData, avsResponse,
                uciFormat, uniqueCardIdentifier, cardholderName, null, null, TransactionType.Unknown);
    }

    public TransactionResponse(@NonNull Integer authorizedAmount,
                               @NonNull String authCode,
                               @NonNull String transactionId,
                               @NonNull String invoiceId,
                               @NonNull String transactionGroupID,
                               @NonNull String clientTransactionId,
                               @NonNull String clerkDisplay,
                               @NonNull String sequenceNumber,
                               @NonNull POSEntryMode posEntryMode,
                               @NonNull CardVerificationMethod cardVerificationMethod,
                               String redactedCardNumber,
                               String cardExpirationDate,
                               Integer availableBalance,
                               Amount submittedAmount,
                               TokenResponseParameters tokenResponseParameters,
                               String transactionGUID,
                               @NonNull TransactionResponseCode transactionResponseCode,
                               @NonNull CardType cardType,
                               @NonNull EmvData emvData,
                               @NonNull AVSResponse avsResponse,
                               @NonNull UCIFormat uciFormat,
                               String uniqueCardIdentifier,
                               String cardholderName,
                               String customerDisplay,
                               String batchNumber,
                               TransactionType transactionType) {
        // Assigns every field as given, without checks. The @NonNull annotations are lint hints,
        // so a null passed in is stored as is. The transactionGroupID parameter lands in the
        // transactionGroupId field.
        this.authorizedAmount = authorizedAmount;
        this.authCode = authCode;
        this.sequenceNumber = sequenceNumber;
        this.transactionId = transactionId;
        this.invoiceId = invoiceId;
        this.transactionGroupId = transactionGroupID;
        this.clientTransactionId = clientTransactionId;
        this.clerkDisplay = clerkDisplay;
        this.cardVerificationMethod = cardVerificationMethod;
        this.posEntryMode = posEntryMode;
        this.redactedCardNumber = redactedCardNumber;
        this.cardExpirationDate = cardExpirationDate;
        this.availableBalance = availableBalance;
        this.submittedAmount = submittedAmount;
        this.tokenResponseParameters = tokenResponseParameters;
        this.transactionGUID = transactionGUID;
        this.transactionResponseCode = transactionResponseCode;
        this.cardType = cardType;
        this.emvData = emvData;
        this.avsResponse = avsResponse;
        this.uciFormat = uciFormat;
        this.uniqueCardIdentifier = uniqueCardIdentifier;
        this.cardholderName = cardholderName;
        this.customerDisplay = customerDisplay;
        this.batchNumber = batchNumber;
        this.transactionType = transactionType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. That order differs from the
     * constructors' parameter order: here clerkDisplay comes before clientTransactionId and
     * transactionGroupId, while the constructors take transactionGroupID, clientTransactionId,
     * then clerkDisplay.
     */
    protected TransactionResponse(Parcel in) {
        // readValue returns null when a null was written, so the cast yields a null Integer
        // instead of failing.
        authorizedAmount = (Integer) in.readValue(Integer.class.getClassLoader());
        authCode = in.readString();
        transactionId = in.readString();
        invoiceId = in.readString();
        clerkDisplay = in.readString();
        clientTransactionId = in.readString();
        transactionGroupId = in.readString();
        sequenceNumber = in.readString();
        // Each enum is rebuilt from its name by valueOf, which throws if the name read matches no
        // constant. Renaming a constant therefore stops parcels written under the old name from
        // being read.
        posEntryMode = POSEntryMode.valueOf(in.readString());
        cardVerificationMethod = CardVerificationMethod.valueOf(in.readString());
        redactedCardNumber = in.readString();
        cardExpirationDate = in.readString();
        availableBalance = (Integer) in.readValue(Integer.class.getClassLoader());
        // readParcelable builds the nested object through its own CREATOR using the given class
        // loader, and returns null when a null was written.
        submittedAmount = in.readParcelable(Amount.class.getClassLoader());
        tokenResponseParameters = in.readParcelable(TokenResponseParameters.class.getClassLoader());
        transactionGUID = in.readString();
        transactionResponseCode = TransactionResponseCode.valueOf(in.readString());
        cardType = CardType.valueOf(in.readString());
        // Comes back null when the response was built through a constructor that leaves emvData
        // null.
        emvData = in.readParcelable(EmvData.class.getClassLoader());
        avsResponse = AVSResponse.valueOf(in.readString());
        uciFormat = UCIFormat.valueOf(in.readString());
        uniqueCardIdentifier = in.readString();
        cardholderName = in.readString();
        customerDisplay = in.readString();
        batchNumber = in.readString();
        // The last value in the parcel. Any new field must be appended after it here and in
        // writeToParcel.
        String transactionTypeName = in.readString();
        transactionType = transactionTypeName == null ? null : TransactionType.valueOf(transactionTypeName);
    }

    public Integer getAuthorizedAmount() {
        return authorizedAmount;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getClerkDisplay() {
        return clerkDisplay;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public String getTransactionGroupId() {
        return transactionGroupId;
    }

    public CardVerificationMethod getCardVerificationMethod() {
        return cardVerificationMethod;
    }

    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Null for a response built with the 10-argument constructor, or whenever null was passed.
     */
    @Nullable
    public Integer getAvailableBalance() {
        return availableBalance;
    }

    /**
     * Null for responses built with 11 or fewer arguments.
     */
    public Amount getSubmittedAmount() {
        return submittedAmount;
    }

    public TokenResponseParameters getTokenResponseParameters() {
        return tokenResponseParameters;
    }

    public String getTransactionGUID() {
        return transactionGUID;
    }

    /**
     * Unknown for any response built with 12 or fewer arguments.
     */
    public TransactionResponseCode getTransactionResponseCode() {
        return transactionResponseCode;
    }

    /**
     * Unknown for any response built with 12 or fewer arguments.
     */
    public CardType getCardType() {
        return cardType;
    }

    /**
     * Null for responses built with fewer than 19 arguments, and it stays null after a parcel
     * round trip.
     */
    public EmvData getEmvData() {
        return emvData;
    }

    /**
     * Unknown for responses built with fewer than 20 arguments.
     */
    public AVSResponse getAvsResponse() {
        return avsResponse;
    }

    /**
     * Unknown for responses built with fewer than 22 arguments.
     */
    public UCIFormat getUciFormat() {
        return uciFormat;
    }

    /**
     * Null unless one of the two longest constructors supplied it.
     */
    public String getUniqueCardIdentifier() {
        return uniqueCardIdentifier;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    /**
     * Null unless the 26-argument constructor supplied it.
     */
    public String getCustomerDisplay() {
        return customerDisplay;
    }

    /**
     * Null unless the 26-argument constructor supplied it.
     */
    public String getBatchNumber() {
        return batchNumber;
    }

    /**
     * Unknown unless the 26-argument constructor supplied another value.
     */
    public TransactionType getTransactionType() {
        return transactionType;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump that starts with the responseCode from BaseResponse, followed
        // by every field on its own line. Nested objects print through their own toString, and
        // null fields print as the text null.
        return "TransactionResponse{\n" +
                " responseCode='" + getResponseCode() + '\n' +
                " authorizedAmount=" + authorizedAmount + '\'' +
                '\n' +
                " authCode='" + authCode + '\'' +
                '\n' +
                " transactionId='" + transactionId + '\'' +
                '\n' +
                " invoiceId='" + invoiceId + '\'' +
                '\n' +
                " clerkDisplay='" + clerkDisplay + '\'' +
                '\n' +
                " clientTransactionId='" + clientTransactionId + '\'' +
                '\n' +
                " transactionGroupId='" + transactionGroupId + '\'' +
                '\n' +
                " sequenceNumber='" + sequenceNumber + '\'' +
                '\n' +
                " posEntryMode=" + posEntryMode +
                '\n' +
                " cardVerificationMethod=" + cardVerificationMethod +
                '\n' +
                " redactedCardNumber=" + redactedCardNumber +
                '\n' +
                " cardExpirationDate=" + cardExpirationDate +
                '\n' +
                " availableBalance=" + availableBalance +
                '\n' +
                " submittedAmount=" + submittedAmount +
                '\n' +
                " tokenResponseParameters=" + tokenResponseParameters +
                '\n' +
                " transactionGUID=" + transactionGUID +
                '\n' +
                " transactionResponseCode=" + transactionResponseCode +
                '\n' +
                " cardType=" + cardType +
                '\n' +
                " emvData=" + emvData +
                '\n' +
                " avsResponse=" + avsResponse +
                '\n' +
                " uciFormat=" + uciFormat +
                '\n' +
                " uniqueCardIdentifier=" + uniqueCardIdentifier +
                '\n' +
                " cardholderName=" + cardholderName +
                '\n' +
                " customerDisplay=" + customerDisplay +
                '\n' +
                " batchNumber=" + batchNumber +
                '\n' +
                " transactionType=" + transactionType +
                '}';
    }

    /**
     * The responseCode from BaseResponse is not written, so an instance rebuilt through CREATOR
     * reports the int default of 0 from getResponseCode.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order below must match the Parcel constructor field by field.
        dest.writeValue(authorizedAmount);
        dest.writeString(authCode);
        dest.writeString(transactionId);
        dest.writeString(invoiceId);
        dest.writeString(clerkDisplay);
        dest.writeString(clientTransactionId);
        dest.writeString(transactionGroupId);
        dest.writeString(sequenceNumber);
        // name() is called on each of the six enum fields, so all must be non-null when the
        // response is parceled.
        dest.writeString(posEntryMode.name());
        dest.writeString(cardVerificationMethod.name());
        dest.writeString(redactedCardNumber);
        dest.writeString(cardExpirationDate);
        dest.writeValue(availableBalance);
        // writeParcelable records the class name before the object's data, which is why the reader
        // supplies a class loader. A null value is written as a null marker.
        dest.writeParcelable(submittedAmount, flags);
        dest.writeParcelable(tokenResponseParameters, flags);
        dest.writeString(transactionGUID);
        dest.writeString(transactionResponseCode.name());
        dest.writeString(cardType.name());
        dest.writeParcelable(emvData, flags);
        dest.writeString(avsResponse.name());
        dest.writeString(uciFormat.name());
        dest.writeString(uniqueCardIdentifier);
        dest.writeString(cardholderName);
        dest.writeString(customerDisplay);
        dest.writeString(batchNumber);
        dest.writeString(transactionType == null ? null : transactionType.name());
    }

    /**
     * No file descriptors are placed in the parcel, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}

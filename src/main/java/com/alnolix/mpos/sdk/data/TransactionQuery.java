/*
 * Holds the search criteria for a transaction history lookup as a value object that can be passed
 * between Android components through a Parcel. Instances come from either public constructor,
 * usually through TransactionQueryBuilder, or are rebuilt by CREATOR from a Parcel that
 * writeToParcel produced. The private Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so the two must always change together. Every field is final and set
 * once. The getters hand back the stored references, including the caller's own lists, so later
 * changes to those lists show through the query.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntrySource;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

/**
 * Fields fall into two groups. The first holds paging, date range, clerk, invoice, type, status
 * and optional-field criteria, which both public constructors set. The second holds
 * per-transaction match criteria, which only the full constructor can set.
 */
public class TransactionQuery implements Parcelable {
    /**
     * List fields hold enum constants from the constants package and stay null when the criterion
     * was not supplied to a constructor.
     */
    private final List<TransactionType> transactionTypes;
    /**
     * Kept as a boxed Integer so it can be null. TransactionQueryBuilder leaves startDate and
     * endDate out of the query whenever this is non-null.
     */
    private final Integer pastDays;
    private final Integer pageSize;
    private final Integer pageNumber;
    /**
     * Dates are kept as the caller's strings; nothing in this class parses them or checks their
     * format.
     */
    private final String startDate;
    private final String endDate;
    private final String clerkId;
    private final String invoiceId;
    private final List<TransactionStatus> transactionStatuses;
    /**
     * Selects extra data to include in the result; TokenData is the only value the nested enum
     * defines.
     */
    private final List<OptionalTransactionHistoryField> optionalFields;

    /**
     * Everything from here down stays null unless the full constructor is used.
     */
    private final String transactionID;
    private final String transactionGuid;
    private final String customerName;
    private final String cardholderName;
    private final String customerEmail;
    /**
     * Amounts are whole cents in a boxed Integer, so null can mean no amount criterion.
     */
    private final Integer authAmountInCents;
    private final String lastFourDigitsOfCard;
    private final Integer invoiceAmountInCents;
    private final String transactionNote;
    private final List<CardType> cardTypes;
    private final String merchantInvoiceId;
    private final String transactedBy;
    private final String authCode;
    private final List<POSEntrySource> posEntrySources;

    /**
     * Create a TransactionQuery object with the basic query criteria.  All other criteria are left null.
     *
     * @param transactionTypes    A list of TransactionType to match
     * @param pastDays            Number of past days to query
     * @param pageSize            Number of transactions on each page
     * @param pageNumber          Which page to return
     * @param startDate           The oldest date for which to return data
     * @param endDate             The most recent date for which to return data
     * @param clerkId             If provided, limits the result to the given clerk id
     * @param invoiceId           If provided, limits the result to the given invoice id
     * @param transactionStatuses A list of TransactionStatus to match
     * @param optionalFields      Specifies which optional fields to include
     */
    public TransactionQuery(List<TransactionType> transactionTypes,
                            Integer pastDays,
                            Integer pageSize,
                            Integer pageNumber,
                            String startDate,
                            String endDate,
                            String clerkId,
                            String invoiceId,
                            List<TransactionStatus> transactionStatuses,
                            List<OptionalTransactionHistoryField> optionalFields) {
        // Lists are assigned, not copied, so the query shares them with the caller.
        this.transactionTypes = transactionTypes;
        this.startDate = startDate;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.pastDays = pastDays;
        this.endDate = endDate;
        this.clerkId = clerkId;
        this.invoiceId = invoiceId;
        this.transactionStatuses = transactionStatuses;
        this.optionalFields = optionalFields;
        // Nulls every per-transaction criterion, so a query made here filters only on the first
        // group of fields.
        this.transactionID = null;
        this.transactionGuid = null;
        this.customerName = null;
        this.cardholderName = null;
        this.customerEmail = null;
        this.authAmountInCents = null;
        this.lastFourDigitsOfCard = null;
        this.invoiceAmountInCents = null;
        this.transactionNote = null;
        this.cardTypes = null;
        this.merchantInvoiceId = null;
        this.transactedBy = null;
        this.authCode = null;
        this.posEntrySources = null;
    }


    /**
     * TransactionQueryBuilder.createQueryCriteria calls this constructor. Parameters are stored as
     * given with no validation, so pastDays together with a start and end date are both kept here
     * unless the builder has already left the dates out.
     */
    public TransactionQuery(List<TransactionType> transactionTypes,
                     Integer pastDays,
                     Integer pageSize,
                     Integer pageNumber,
                     String startDate,
                     String endDate,
                     String clerkId,
                     String invoiceId,
                     List<TransactionStatus> transactionStatuses,
                     List<OptionalTransactionHistoryField> optionalFields,

                     String transactionID,
                     String transactionGuid,
                     String customerName,
                     String cardholderName,
                     String customerEmail,
                     Integer authAmountInCents,
                     String lastFourDigitsOfCard,
                     Integer invoiceAmountInCents,
                     String transactionNote,
                     List<CardType> cardTypes,
                     String merchantInvoiceId,
                     String transactedBy,
                     String authCode,
                     List<POSEntrySource> posEntrySources
    )
    {
        this.transactionTypes = transactionTypes;
        this.startDate = startDate;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.pastDays = pastDays;
        this.endDate = endDate;
        this.clerkId = clerkId;
        this.invoiceId = invoiceId;
        this.transactionID = transactionID;
        this.transactionStatuses = transactionStatuses;
        this.optionalFields = optionalFields;

        this.transactionGuid = transactionGuid;
        this.customerName = customerName;
        this.cardholderName = cardholderName;
        this.customerEmail = customerEmail;
        this.authAmountInCents = authAmountInCents;
        this.lastFourDigitsOfCard = lastFourDigitsOfCard;
        this.invoiceAmountInCents = invoiceAmountInCents;
        this.transactionNote = transactionNote;
        this.cardTypes = cardTypes;
        this.merchantInvoiceId = merchantInvoiceId;
        this.transactedBy = transactedBy;
        this.authCode = authCode;
        this.posEntrySources = posEntrySources;
    }


    /**
     * Android's Parcelable contract requires this. The framework calls createFromParcel to rebuild
     * a query and newArray to allocate typed arrays of the given size.
     */
    public static final Parcelable.Creator<TransactionQuery> CREATOR
            = new Parcelable.Creator<TransactionQuery>() {
        public TransactionQuery createFromParcel(Parcel in) {
            return new TransactionQuery(in);
        }

        public TransactionQuery[] newArray(int size) {
            return new TransactionQuery[size];
        }
    };

    /**
     * Reads values back in the exact order writeToParcel writes them. Inserting, removing or
     * reordering one read here without the same change there shifts every later value onto the
     * wrong field.
     */
    private TransactionQuery(Parcel in) {
        // readArrayList needs the enum's class loader to resolve the stored elements, and it
        // returns a new ArrayList rather than the sender's list.
        this.transactionTypes = in.<TransactionType>readArrayList(TransactionType.class.getClassLoader());
        // Each numeric field is preceded by a presence flag, so a null Integer is read back as
        // null.
        this.pastDays = in.readInt() != 0 ? Integer.valueOf(in.readInt()) : null;
        this.pageSize = in.readInt() != 0 ? Integer.valueOf(in.readInt()) : null;
        this.pageNumber = in.readInt() != 0 ? Integer.valueOf(in.readInt()) : null;
        this.startDate = in.readString();
        this.endDate = in.readString();
        this.clerkId = in.readString();
        this.invoiceId = in.readString();
        this.transactionStatuses = in.<TransactionStatus>readArrayList(TransactionStatus.class.getClassLoader());
        this.optionalFields = in.<OptionalTransactionHistoryField>readArrayList(OptionalTransactionHistoryField.class.getClassLoader());


        // The second group is read in the same order as the full constructor's extra parameters.
        this.transactionID = in.readString();
        this.transactionGuid = in.readString();
        this.customerName = in.readString();
        this.cardholderName = in.readString();
        this.customerEmail = in.readString();
        this.authAmountInCents = in.readInt() != 0 ? Integer.valueOf(in.readInt()) : null;
        this.lastFourDigitsOfCard = in.readString();
        this.invoiceAmountInCents = in.readInt() != 0 ? Integer.valueOf(in.readInt()) : null;
        this.transactionNote = in.readString();
        this.cardTypes = in.<CardType>readArrayList(CardType.class.getClassLoader());
        this.merchantInvoiceId = in.readString();
        this.transactedBy = in.readString();
        this.authCode = in.readString();
        this.posEntrySources = in.<POSEntrySource>readArrayList(POSEntrySource.class.getClassLoader());

    }

    public List<TransactionType> getTransactionTypes() {
        return transactionTypes;
    }

    /**
     * Unboxes the stored Integer, so it throws NullPointerException when pastDays is null, as it
     * is for a query that the builder made from a start and end date.
     */
    public int getPastDays() {
        return pastDays;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Also unboxes, with the same NullPointerException when pageSize is null; getPageNumber
     * behaves the same way.
     */
    public int getPageSize() {
        return pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getClerkId() {
        return clerkId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public List<TransactionStatus> getTransactionStatuses() {
        return transactionStatuses;
    }

    public List<OptionalTransactionHistoryField> getOptionalFields() {
        return optionalFields;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getTransactionGuid() {
        return transactionGuid;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getLastFourDigitsOfCard() { return lastFourDigitsOfCard; }

    public String getTransactionNote() {
        return transactionNote;
    }

    public String getAuthCode() { return authCode; }

    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    public String getTransactedBy() {
        return transactedBy;
    }

    /**
     * Returned boxed, unlike the paging getters, so a null amount reaches the caller unchanged.
     */
    public Integer getAuthAmountInCents() {
        return authAmountInCents;
    }

    public Integer getInvoiceAmountInCents() {
        return invoiceAmountInCents;
    }

    public List<CardType> getCardTypes() {
        return cardTypes;
    }

    public List<POSEntrySource> getPosEntrySources() {
        return posEntrySources;
    }

    /**
     * Returns 0 to tell Android that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the first group, then the second, each in the order the Parcel constructor reads
     * them. Lists go out as Object arrays through toArray, and readArrayList turns them back into
     * ArrayLists. The flags argument is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if(transactionTypes != null) {
            dest.writeArray(transactionTypes.toArray());
        } else {
            dest.writeArray(null);
        }
        if(pastDays != null) {
            dest.writeInt(1);
            dest.writeInt(pastDays);
        } else {
            dest.writeInt(0);
        }
        if(pageSize != null) {
            dest.writeInt(1);
            dest.writeInt(pageSize);
        } else {
            dest.writeInt(0);
        }
        if(pageNumber != null) {
            dest.writeInt(1);
            dest.writeInt(pageNumber);
        } else {
            dest.writeInt(0);
        }
        if(startDate != null) {
            dest.writeString(startDate);
        } else {
            dest.writeString(null);
        }
        if(endDate != null) {
            dest.writeString(endDate);
        } else {
            dest.writeString(null);
        }
        if(clerkId != null) {
            dest.writeString(clerkId);
        } else {
            dest.writeString(null);
        }
        if(invoiceId != null) {
            dest.writeString(invoiceId);
        } else {
            dest.writeString(null);
        }
        if(transactionStatuses != null) {
            dest.writeArray(transactionStatuses.toArray());
        } else {
            dest.writeArray(null);
        }
        if(optionalFields != null) {
            dest.writeArray(optionalFields.toArray());
        } else {
            dest.writeArray(null);
        }

        // The second group starts here, and its order must match the reads that begin with
        // transactionID in the Parcel constructor.
        if(transactionID != null) {
            dest.writeString(transactionID);
        } else {
            dest.writeString(null);
        }
        if(transactionGuid != null) {
            dest.writeString(transactionGuid);
        } else {
            dest.writeString(null);
        }
        if(customerName != null) {
            dest.writeString(customerName);
        } else {
            dest.writeString(null);
        }
        if(cardholderName != null) {
            dest.writeString(cardholderName);
        } else {
            dest.writeString(null);
        }
        if(customerEmail != null) {
            dest.writeString(customerEmail);
        } else {
            dest.writeString(null);
        }
        if(authAmountInCents != null) {
            dest.writeInt(1);
            dest.writeInt(authAmountInCents);
        } else {
            dest.writeInt(0);
        }
        if(lastFourDigitsOfCard != null) {
            dest.writeString(lastFourDigitsOfCard);
        } else {
            dest.writeString(null);
        }
        if(invoiceAmountInCents != null) {
            dest.writeInt(1);
            dest.writeInt(invoiceAmountInCents);
        } else {
            dest.writeInt(0);
        }
        if(transactionNote != null) {
            dest.writeString(transactionNote);
        } else {
            dest.writeString(null);
        }
        if(cardTypes != null) {
            dest.writeArray(cardTypes.toArray());
        } else {
            dest.writeArray(null);
        }
        if(merchantInvoiceId != null) {
            dest.writeString(merchantInvoiceId);
        } else {
            dest.writeString(null);
        }
        if(transactedBy != null) {
            dest.writeString(transactedBy);
        } else {
            dest.writeString(null);
        }
        if(authCode != null) {
            dest.writeString(authCode);
        } else {
            dest.writeString(null);
        }
        if(posEntrySources != null) {
            dest.writeArray(posEntrySources.toArray());
        } else {
            dest.writeArray(null);
        }
    }

    /**
     * Builds a debug string of every field. Nulls print as the text null, and the list fields
     * print through their own toString. The output includes customer, cardholder, email and
     * card-digit fields as plain text.
     */
    @Override
    public String toString() {
        return "TransactionQuery{" +
                "transactionTypes=" + transactionTypes +
                ", pastDays=" + pastDays +
                ", pageSize=" + pageSize +
                ", pageNumber=" + pageNumber +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", clerkId='" + clerkId + '\'' +
                ", invoiceId='" + invoiceId + '\'' +
                ", transactionStatuses='" + transactionStatuses + '\'' +
                ", optionalFields='" + optionalFields + '\'' +
                ", transactionID'" + transactionID + '\'' +
                ", transactionGUID='" + transactionGuid + '\'' +
                ", customerName='" + customerName + '\'' +
                ", cardholderName='" + cardholderName + '\'' +
                ", customerEmail='" + customerEmail + '\'' +
                ", authAmountInCents='" + authAmountInCents + '\'' +
                ", lastFourDigitsOfCard='" + lastFourDigitsOfCard + '\'' +
                ", invoiceAmountInCents='" + invoiceAmountInCents + '\'' +
                ", transactionNote='" + transactionNote + '\'' +
                ", cardTypes='" + cardTypes + '\'' +
                ", merchantInvoiceId='" + merchantInvoiceId + '\'' +
                ", transactedBy='" + transactedBy + '\'' +
                ", authCode='" + authCode + '\'' +
                ", posEntrySources='" + posEntrySources + '\'' +
                '}';
    }

    /**
     * Names the optional extra data a query can request. TokenData is the only choice, and it
     * travels in the Parcel inside the optionalFields list.
     */
    public static enum OptionalTransactionHistoryField {
        TokenData
    }
}

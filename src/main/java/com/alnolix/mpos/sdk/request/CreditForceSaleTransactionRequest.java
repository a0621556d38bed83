/*
 * Builds the request for a credit force sale, which carries a caller-supplied authorization code
 * and system trace audit number on top of the fields SaleTransactionRequest already holds. Five
 * public constructors telescope into the widest one. Each narrower one fills the trailing
 * arguments it omits with defaults: null for invoice description, note, profile flag and customer
 * number, false for quick chip, and UCIFormat.Unknown for the format. As a Parcelable,
 * writeToParcel appends this class's three fields after the parent's, and the Parcel constructor
 * reads them back in that same order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class CreditForceSaleTransactionRequest extends SaleTransactionRequest {

    /**
     * Set once in the widest constructor and parceled as a string, so a null value is written and
     * read back as null.
     */
    private final String authorizationCode;

    /**
     * Boxed Integer so writeValue and readValue can carry it, null included; readValue returns an
     * Object, hence the cast when reading.
     */
    private final Integer systemTraceAuditNumber;

    /**
     * Every narrower constructor passes UCIFormat.Unknown, so this is null only when a caller
     * passes null to the widest constructor.
     */
    private UCIFormat uciFormat;

    public CreditForceSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> list, @Nullable String emailAddress,
                                             @Nullable String phoneNumber, @Nullable String invoiceNumber, @Nullable String purchaseOrder,
                                             @NonNull String authorizationCode, @NonNull Integer systemTraceAuditNumber) {
        // Shortest form, which sets invoiceDescription, invoiceNote and customerProfileRequested
        // to null; the next overload then adds a null customer number.
        this(amount, list, emailAddress, phoneNumber, invoiceNumber, purchaseOrder, authorizationCode, systemTraceAuditNumber, null, null, null);
    }

    public CreditForceSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> list, @Nullable String emailAddress,
                                             @Nullable String phoneNumber, @Nullable String invoiceNumber, @Nullable String purchaseOrder,
                                             @NonNull String authorizationCode, @NonNull Integer systemTraceAuditNumber,
                                             @Nullable String invoiceDescription, @Nullable String invoiceNote, @Nullable Boolean customerProfileRequested) {
        this(amount, list, emailAddress, phoneNumber, invoiceNumber, purchaseOrder, authorizationCode, systemTraceAuditNumber, invoiceDescription, invoiceNote, customerProfileRequested, null);
    }

    public CreditForceSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> list, @Nullable String emailAddress,
                                             @Nullable String phoneNumber, @Nullable String invoiceNumber, @Nullable String purchaseOrder,
                                             @NonNull String authorizationCode, @NonNull Integer systemTraceAuditNumber,
                                             @Nullable String invoiceDescription, @Nullable String invoiceNote, @Nullable Boolean customerProfileRequested, @Nullable String customerNumber) {
        // Quick chip defaults to false here, not null.
        this(amount, list, emailAddress, phoneNumber, invoiceNumber, purchaseOrder, authorizationCode, systemTraceAuditNumber, invoiceDescription, invoiceNote, customerProfileRequested, customerNumber, false);
    }

    public CreditForceSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> list, @Nullable String emailAddress,
                                             @Nullable String phoneNumber, @Nullable String invoiceNumber, @Nullable String purchaseOrder,
                                             @NonNull String authorizationCode, @NonNull Integer systemTraceAuditNumber,
                                             @Nullable String invoiceDescription, @Nullable String invoiceNote, @Nullable Boolean customerProfileRequested, @Nullable String customerNumber, @Nullable Boolean quickChipEnabled) {
        // Supplies UCIFormat.Unknown, so a request built through any narrower constructor has a
        // non-null format.
        this(amount, list, emailAddress, phoneNumber, invoiceNumber, purchaseOrder, authorizationCode, systemTraceAuditNumber, invoiceDescription, invoiceNote, customerProfileRequested, customerNumber, quickChipEnabled, UCIFormat.Unknown);
    }

    public CreditForceSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> list, @Nullable String emailAddress,
                                             @Nullable String phoneNumber, @Nullable String invoiceNumber, @Nullable String purchaseOrder,
                                             @NonNull String authorizationCode, @NonNull Integer systemTraceAuditNumber,
                                             @Nullable String invoiceDescription, @Nullable String invoiceNote, @Nullable Boolean customerProfileRequested, @Nullable String customerNumber, @Nullable Boolean quickChipEnabled, @Nullable UCIFormat uciFormat) {
        // Fixes the type to CreditForceSale and hands the parent everything except the three
        // fields kept here.
        super(TransactionType.CreditForceSale, amount, list, emailAddress, phoneNumber, invoiceNumber, purchaseOrder, invoiceDescription, invoiceNote, customerProfileRequested, customerNumber, quickChipEnabled);
        this.authorizationCode = authorizationCode;
        this.systemTraceAuditNumber = systemTraceAuditNumber;
        this.uciFormat = uciFormat;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public Integer getSystemTraceAuditNumber() {
        return systemTraceAuditNumber;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first because the Parcel constructor calls super(in) before reading
        // this class's fields; changing the order on one side only would shift every later read.
        super.writeToParcel(dest, flags);
        dest.writeString(this.authorizationCode);
        dest.writeValue(this.systemTraceAuditNumber);
        // A null format is written as Unknown's name, so valueOf on the read side never gets null
        // from a parcel written here (valueOf(null) throws).
        UCIFormat safeUciFormat = uciFormat != null ? uciFormat : UCIFormat.Unknown;
        dest.writeString(safeUciFormat.name());
    }

    protected CreditForceSaleTransactionRequest(Parcel in) {
        super(in);
        this.authorizationCode = in.readString();
        this.systemTraceAuditNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        // valueOf throws IllegalArgumentException for a string that is not a UCIFormat constant
        // name, so renaming a constant makes parcels holding the former name unreadable.
        this.uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * Parcelable requires this public static field named CREATOR; createFromParcel rebuilds an
     * instance through the protected Parcel constructor, and newArray allocates typed arrays.
     */
    public static final Parcelable.Creator<CreditForceSaleTransactionRequest> CREATOR = new Parcelable.Creator<CreditForceSaleTransactionRequest>() {
        @Override
        public CreditForceSaleTransactionRequest createFromParcel(Parcel source) {
            return new CreditForceSaleTransactionRequest(source);
        }

        @Override
        public CreditForceSaleTransactionRequest[] newArray(int size) {
            return new CreditForceSaleTransactionRequest[size];
        }
    };
}

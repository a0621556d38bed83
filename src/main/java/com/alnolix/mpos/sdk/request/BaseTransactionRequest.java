/*
 * Holds the fields every transaction request shares: identity, creation time, location, clerk,
 * notes, receipt options and changeable custom data. Each new request is given a fresh random id
 * and the current UTC time, so two requests built from the same arguments still differ.
 * writeToParcel flattens the request into an Android Parcel and the Parcel constructor rebuilds
 * it. The constructor must read the fields in exactly the order they were written. Subclasses call
 * the super version first and then append their own fields.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.utils.TimeHelper;

import java.util.UUID;

abstract class BaseTransactionRequest implements Parcelable {
    private final String clientTransactionId;
    private final String createdTime;
    private final String gpsLongitude;
    private final String gpsLatitude;
    private final TransactionType type;
    private final String clerkId;
    private final String transactionNotes;
    private final String merchantInvoiceId;
    private final Boolean showNotesAndInvoiceOnReceipt;
    private final String customReference;
    /**
     * The only field that can change after construction. It starts as null for a new request but
     * is kept when the request is parceled.
     */
    private String customData;

    BaseTransactionRequest(@NonNull TransactionType type, @NonNull String clerkId,
                           @NonNull String gpsLongitude, @NonNull String gpsLatitude) {
        // Leaves the notes, invoice id, receipt flag and custom reference null.
        this(type, clerkId, gpsLongitude, gpsLatitude, null, null, null, null);
    }

    BaseTransactionRequest(@NonNull TransactionType type, @NonNull String clerkId,
                           @NonNull String gpsLongitude, @NonNull String gpsLatitude, String transactionNotes,
                           String merchantInvoiceId, Boolean showNotesAndInvoiceOnReceipt, String customReference) {
        this.type = type;
        this.clerkId = clerkId;
        // These two values are generated rather than passed in, so they reflect when this object
        // was created. A request rebuilt from a Parcel keeps the values of the one that was
        // written.
        createdTime = TimeHelper.getUTCTimestamp();
        clientTransactionId = UUID.randomUUID().toString();
        customData = null;

        this.gpsLatitude = gpsLatitude;
        this.gpsLongitude = gpsLongitude;
        this.transactionNotes = transactionNotes;
        this.merchantInvoiceId = merchantInvoiceId;
        this.showNotesAndInvoiceOnReceipt = showNotesAndInvoiceOnReceipt;
        this.customReference = customReference;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getGpsLongitude() {
        return gpsLongitude;
    }

    public String getGpsLatitude() {
        return gpsLatitude;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public String getClerkID() {
        return clerkId;
    }

    public TransactionType getType() {
        return type;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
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

    public String getCustomReference() {
        return customReference;
    }

    protected BaseTransactionRequest(Parcel in) {
        clientTransactionId = in.readString();
        createdTime = in.readString();
        gpsLongitude = in.readString();
        gpsLatitude = in.readString();
        // The enum travels as its constant name. valueOf throws if the name read matches no
        // TransactionType constant.
        type = TransactionType.valueOf(in.readString());
        clerkId = in.readString();
        transactionNotes = in.readString();
        merchantInvoiceId = in.readString();
        // Pairs with writeValue, so a null flag comes back as null instead of being forced to true
        // or false.
        showNotesAndInvoiceOnReceipt = (Boolean) in.readValue(Boolean.class.getClassLoader());
        customReference = in.readString();
        customData = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must be added at the same position in the Parcel constructor, or
        // every later read shifts.
        dest.writeString(clientTransactionId);
        dest.writeString(createdTime);
        dest.writeString(gpsLongitude);
        dest.writeString(gpsLatitude);
        // name() is called here, so type must be non-null when the request is parceled.
        dest.writeString(type.name());
        dest.writeString(clerkId);
        dest.writeString(transactionNotes);
        dest.writeString(merchantInvoiceId);
        dest.writeValue(showNotesAndInvoiceOnReceipt);
        dest.writeString(customReference);
        dest.writeString(customData);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

/*
 * Builds a balance inquiry request typed CreditBalanceInquiry directly on BaseTransactionRequest.
 * It carries no amount and adds only a UCIFormat. Three constructors chain: the shorter ones set
 * notes to null and the format to Unknown. The format is written to the parcel by enum name after
 * the superclass data and parsed back with valueOf.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;

public class CreditBalanceInquiryTransactionRequest extends BaseTransactionRequest {
    private UCIFormat uciFormat;

    /**
     * Leaves notes null and the format Unknown.
     */
    public CreditBalanceInquiryTransactionRequest(String transactionGroupId, String gpsLatitude, String gpsLongitude) {
        this(transactionGroupId, gpsLatitude, gpsLongitude, null);
    }

    public CreditBalanceInquiryTransactionRequest(String transactionGroupId, String gpsLatitude, String gpsLongitude, String notes) {
        this(transactionGroupId, gpsLatitude, gpsLongitude, notes, UCIFormat.Unknown);
    }

    public CreditBalanceInquiryTransactionRequest(String transactionGroupId, String gpsLatitude, String gpsLongitude, String notes, UCIFormat uciFormat) {
        // The three nulls between the coordinates and notes fill superclass positions that this
        // request never sets.
        super(TransactionType.CreditBalanceInquiry, transactionGroupId, gpsLongitude, gpsLatitude, null, null, null, notes);
        // Null only if the caller passes null explicitly, and writeToParcel then writes Unknown in
        // its place.
        this.uciFormat = uciFormat;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Mapping null to Unknown means the reader always receives a valid enum name.
        final UCIFormat uciFormat = this.uciFormat != null ? this.uciFormat : UCIFormat.Unknown;
        dest.writeString(uciFormat.name());
    }

    protected CreditBalanceInquiryTransactionRequest(Parcel in) {
        super(in);
        // Read after super(in) because the name was written after the superclass fields.
        uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * Rebuilds the request, including its format, through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<CreditBalanceInquiryTransactionRequest> CREATOR = new Parcelable.Creator<CreditBalanceInquiryTransactionRequest>() {
        @Override
        public CreditBalanceInquiryTransactionRequest createFromParcel(Parcel in) {
            return new CreditBalanceInquiryTransactionRequest(in);
        }

        @Override
        public CreditBalanceInquiryTransactionRequest[] newArray(int size) {
            return new CreditBalanceInquiryTransactionRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}

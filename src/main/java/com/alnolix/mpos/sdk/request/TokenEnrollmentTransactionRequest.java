/*
 * Builds a token enrollment request: the type is fixed as TokenEnrollment, and the request holds
 * token request parameters and a UCI format alongside the base reference fields. Parcelling writes
 * the base data, then the parameters as a nested Parcelable, then the format name. The Parcel
 * constructor reads these three parts in that order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class TokenEnrollmentTransactionRequest extends BaseTransactionRequest {

    /**
     * Can be null. writeParcelable and readParcelable carry a null through unchanged.
     */
    private TokenRequestParameters tokenRequestParameters;

    private UCIFormat uciFormat;

    public TokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String invoiceNumber,
            String orderNumber, String customerReference) {
        // Without a format argument, the format is Unknown.
        this(tokenRequestParameters, invoiceNumber, orderNumber, customerReference, UCIFormat.Unknown);
    }

    public TokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String invoiceNumber,
            String orderNumber, String customerReference, UCIFormat uciFormat) {
        // Uses the short base constructor, which takes only type, invoice, order and customer
        // reference.
        super(TransactionType.TokenEnrollment, invoiceNumber, orderNumber, customerReference);
        this.tokenRequestParameters = tokenRequestParameters;
        this.uciFormat = uciFormat;
    }

    public TokenRequestParameters getTokenRequestParameters() {
        return tokenRequestParameters;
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
        super.writeToParcel(dest, flags);
        // Nests the parameters with their own class name, so reading needs a class loader that can
        // find that class.
        dest.writeParcelable(tokenRequestParameters, flags);
        // A null format is written as Unknown, so it reads back as Unknown rather than null.
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
    }

    /**
     * Reads base data, then the parameters, then the format, matching the write order. valueOf
     * throws on a string that is not a constant name.
     */
    protected TokenEnrollmentTransactionRequest(Parcel in) {
        super(in);
        this.tokenRequestParameters = in.readParcelable(TokenRequestParameters.class.getClassLoader());
        this.uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * Public static field that Android uses to create this request from a Parcel.
     */
    public static final Creator<TokenEnrollmentTransactionRequest> CREATOR = new Creator<TokenEnrollmentTransactionRequest>() {
        public TokenEnrollmentTransactionRequest createFromParcel(Parcel source) {
            return new TokenEnrollmentTransactionRequest(source);
        }

        public TokenEnrollmentTransactionRequest[] newArray(int size) {
            return new TokenEnrollmentTransactionRequest[size];
        }
    };
}

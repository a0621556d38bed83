/*
 * Abstract base for refund requests that can carry token request parameters. It passes the type
 * and reference fields to the base request and keeps the parameters itself. Subclasses parcel
 * through this class, so the parameters sit between the base data and anything a subclass adds.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public abstract class TokenizableRefundTransactionRequest extends BaseTransactionRequest {

    /**
     * Can be null. writeParcelable and readParcelable keep a null as null.
     */
    private TokenRequestParameters tokenRequestParameters;

    /**
     * Package-private, so only classes in this package can build a request this way. The subclass
     * chooses the transaction type.
     */
    TokenizableRefundTransactionRequest(TransactionType transactionType, String invoiceNumber, String orderNumber,
                                        String customerReference, String purchaseOrderNumber, String description, Boolean recurring, String ticketNumber,
                                        TokenRequestParameters tokenRequestParameters) {
        super(transactionType, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, description, recurring, ticketNumber);
        this.tokenRequestParameters = tokenRequestParameters;
    }

    /**
     * A subclass's Parcel constructor must call this first so that the parameters are read right
     * after the base fields, matching writeToParcel.
     */
    protected TokenizableRefundTransactionRequest(Parcel in) {
        super(in);
        this.tokenRequestParameters = (TokenRequestParameters) in.readParcelable(TokenRequestParameters.class.getClassLoader());
    }

    public TokenRequestParameters getTokenRequestParameters() {
        return tokenRequestParameters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the base fields and then the parameters. A subclass that overrides this should call
     * it before writing its own fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.tokenRequestParameters, flags);
    }
}

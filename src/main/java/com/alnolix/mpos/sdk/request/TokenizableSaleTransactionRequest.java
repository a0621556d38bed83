/*
 * Abstract sale request that may carry token request parameters. It forwards the amount, products,
 * references and flags to the sale request and keeps only the parameters itself. In the parcel
 * form, the parameters come after the sale data and before any subclass fields, and reading
 * follows the same order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

public abstract class TokenizableSaleTransactionRequest extends SaleTransactionRequest {

    private TokenRequestParameters tokenRequestParameters;

    /**
     * Package-private. The parameters come before ticketNumber in this signature but are not
     * passed up. Only ticketNumber and recurringCard go to the superclass.
     */
    TokenizableSaleTransactionRequest(TransactionType transactionType, Amount amount, List<Product> products, String invoiceNumber,
                                      String orderNumber, String customerReference, String purchaseOrderNumber, String description, String additionalData,
                                      Boolean recurring, TokenRequestParameters tokenRequestParameters, String ticketNumber, Boolean recurringCard) {
        super(transactionType, amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, description, additionalData, recurring, ticketNumber, recurringCard);
        this.tokenRequestParameters = tokenRequestParameters;
    }

    /**
     * The cast narrows the result of readParcelable. A null written by writeToParcel comes back as
     * null.
     */
    protected TokenizableSaleTransactionRequest(Parcel in) {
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The parameters carry their class name, so the class loader given on reading must resolve
        // TokenRequestParameters.
        dest.writeParcelable(this.tokenRequestParameters, flags);
    }
}

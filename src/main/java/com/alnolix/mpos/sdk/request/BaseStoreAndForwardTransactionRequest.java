/*
 * Abstract base for store-and-forward sale requests. It adds no fields and only passes its
 * arguments, or a Parcel, on to SaleTransactionRequest, so subclasses share the sale layout
 * unchanged.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public abstract class BaseStoreAndForwardTransactionRequest extends SaleTransactionRequest {
    /**
     * Package-private, so only classes in this package can call it. The caller picks the
     * transaction type, and every other argument goes to the superclass in the same order.
     */
    BaseStoreAndForwardTransactionRequest(TransactionType transactionType,
                                          Amount amount,
                                          List<Product> products,
                                          String transactionGroupId,
                                          String clientTransactionId,
                                          String gpsLatitude,
                                          String gpsLongitude,
                                          String orderNumber,
                                          String invoiceNumber,
                                          Boolean showNotesAndInvoiceOnReceipt,
                                          String notes,
                                          Boolean completed) {
        super(transactionType, amount, products, transactionGroupId, clientTransactionId, gpsLatitude, gpsLongitude, orderNumber, invoiceNumber, showNotesAndInvoiceOnReceipt, notes, completed);
    }

    /**
     * Reads only what the superclass wrote, because this class adds nothing to the parcel.
     */
    protected BaseStoreAndForwardTransactionRequest(Parcel in) {
        super(in);
    }
}

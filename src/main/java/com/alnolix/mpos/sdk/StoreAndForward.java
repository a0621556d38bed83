package com.alnolix.mpos.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import com.alnolix.mpos.sdk.callbacks.DeleteStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.LoginOfflineCallback;
import com.alnolix.mpos.sdk.callbacks.StoreReceiptForStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.StoreAndForwardCashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardKeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.Runner;

/**
 * The StoreAndForward class manages the Credit Store and Forward scenario of a 'Point of Sale' application.
 * <p>
 * Transactions are processed, stored, updated, voided, uploaded and deleted through the native SDK.
 */

public class StoreAndForward
{
    /**
     * Login offline for mPOS SDK Stored Transactions.
     * <p>
     * This function carries out an mPOS SDK login, but for when the device is offline.
     *
     * @param username Login username.

     * @param password Login user password.
     * @see #uploadStoredTransaction(String clientTransactionId, TransactionCallback callback)
     */
    public void loginOffline(@NonNull final String username, @NonNull final String password, @NonNull final LoginOfflineCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(username, "username cannot be null");
        InputParameterValidation.requiresNonNull(password, "password cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.loginOffline(username,password, callback);
            }
        });

    }

    /**
     * Initiate a store and forward credit sale transaction using the connected card reader.
     *
     */
    public void processStoreAndForwardCreditSaleTransactionWithCardReader(@NonNull final StoreAndForwardCreditSaleTransactionRequest request, @NonNull final TransactionCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(request, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardCreditSaleTransactionWithCardReader( request, callback);
            }
        });
    }

    /**
     * Initiate a Credit Authorisation Transaction using the connected card reader.
     */
    public void processStoreAndForwardCreditAuthTransactionWithCardReader(@NonNull final StoreAndForwardCreditAuthTransactionRequest request, @NonNull final TransactionCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(request, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardCreditAuthTransactionWithCardReader( request, callback);
            }
        });
    }

    /**
     * Initiate a keyed credit transaction.
     * @see #getStoredTransactionWithClientTransactionID(String clientTransactionId, GetStoredTransactionCallback callback)
     */
    public void processKeyedStoreAndForwardTransactionWithCardReader(@NonNull final StoreAndForwardKeyedCardSaleTransactionRequest request, @NonNull final TransactionCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(request, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processKeyedStoreAndForwardTransactionWithCardReader( request, callback);
            }
        });
    }

    /**
     * Initiate a store and forward cash sale transaction.
     * @see #getStoredTransactionWithClientTransactionID(String clientTransactionId, GetStoredTransactionCallback callback)
     *
     */
    public void processStoreAndForwardCashTransaction(@NonNull final StoreAndForwardCashSaleTransactionRequest request, @NonNull final TransactionCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(request, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardCashTransaction( request, callback);
            }
        });
    }

    /**
     * Upload the stored transaction with the supplied local SDK transaction ID.
     * @see #getStoredTransactionWithClientTransactionID(String clientTransactionId, GetStoredTransactionCallback callback)
     *
     */
    @RequiresPermission("android.permission.INTERNET")
    public void uploadStoredTransaction(@NonNull final String clientTransactionId, @NonNull final TransactionCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(clientTransactionId, "stored client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");


        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.uploadStoredTransaction(clientTransactionId, callback);
            }
        });
    }

    /**
     * Void a stored transaction.
     *
     */
    public void processVoidStoredTransaction(@NonNull final StoreAndForwardVoidTransactionRequest request, @NonNull final TransactionCallback callback) throws IllegalArgumentException{
        InputParameterValidation.requiresNonNull(request, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processVoidStoredTransaction( request, callback);
            }
        });
    }


    /**
     * Get the stored transaction with the supplied local SDK transaction ID.
     */
    public void getStoredTransactionWithClientTransactionID(@NonNull final String clientTransactionId, @NonNull final GetStoredTransactionCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(clientTransactionId, "stored client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.getStoredTransactionWithClientTransactionID(clientTransactionId, callback);
            }
        });
    }

    /**
     * Get Credit Store and Forward Stored Transactions.
     */
    public void getStoredTransactions(boolean resultsForPendingOnly, @NonNull final GetStoredTransactionsCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        final boolean pending = resultsForPendingOnly;
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.getStoredTransactions(pending,callback);
            }
        });

    }

    /**
     * updates a local Store and Forward stored transaction with the supplied details.
     *
     * @param cardholderInfo {@linkplain CardholderInfo }
     * @param invoice the invoice reference for the stored transaction
     * @param signature the signature for this transaction
     * @see #getStoredTransactions(boolean resultsForPendingOnly, GetStoredTransactionsCallback callback)
     */
    public void updateStoredTransaction(@NonNull final String clientTransactionId, @Nullable final CardholderInfo cardholderInfo,
                                        @Nullable final String invoice, final boolean attended, final boolean offline,
                                        @Nullable final String signature, @NonNull final UpdateTransactionCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(clientTransactionId, "client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.updateStoredTransaction(clientTransactionId ,cardholderInfo , invoice, attended ,offline ,signature, callback) ;
                }
        });
    }

    /**
     * Get the enabled status of the Store and Forward feature for the SDK.
     *
     * @return true if Store and Forward is enabled.
     */
    public boolean isEnabled() {
        return NativeHelper.isStoreAndForwardEnabled();
    }

    /**
     * Delete the Store and Forward stored transaction with the given local SDK transaction ID.
     *
     * @param clientTransactionId the local SDK client transaction ID.
     * @see #isEnabled()
     */
    public void deleteStoredTransactionWithClientTransactionID(@NonNull final String clientTransactionId, @NonNull final DeleteStoredTransactionCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(clientTransactionId, "client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.deleteStoredTransactionWithClientTransactionID(clientTransactionId, callback);
            }
        });
    }

    /**
     * Store an email receipt with the associated stored transaction, as referenced by the given local SDK transaction ID.
     * <p>
     * The recipient email address to receive the receipt is required.
     */
    public void storeReceiptForStoredTransaction(@NonNull final String clientTransactionId, @NonNull final String recipientEmailAddress, @NonNull final StoreReceiptForStoredTransactionCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(clientTransactionId, "client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(recipientEmailAddress, "email address cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.storeReceiptForStoredTransaction(clientTransactionId,recipientEmailAddress, callback);
            }
        });

    }




}

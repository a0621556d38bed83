/*
 * Exposes every payment operation as a method that rejects a null request or callback with
 * IllegalArgumentException and then hands both straight to NativeHelper, keeping no local state
 * for those calls. Pending-reversal queries and aborts are likewise direct native calls. The only
 * local state serves a hand-off between registerCallback and the inner ResultCallback2: callbacks
 * and savedResponses are keyed by transaction ID, and currentTransactionId, set by
 * registerCallback, decides which entry ResultCallback2 serves. Whichever side arrives second
 * delivers the final result, so a response that comes in before its callback is registered is held
 * and replayed.
 */
package com.alnolix.mpos.sdk;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.GetPendingTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.ReversePendingTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.CashRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthAdjustTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditBalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditReauthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditResaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleAdjustTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitBalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Payment module
 */

public class Payment {
    /**
     * Holds at most one callback per transaction ID; a second registerCallback with the same ID
     * replaces the first, and an entry is removed as soon as its final done has been delivered.
     */
    private final Map<String, TransactionCallback> callbacks;
    /**
     * Maps a transaction ID to a HashMap with two entries, PAYMENT_RESPONSE_CODE (Integer) and
     * PAYMENT_RESPONSE (TransactionResponse). registerCallback casts each value back to HashMap,
     * so anything stored here must be of that type.
     */
    private final Map<String, Object> savedResponses;

    /**
     * Written only by registerCallback and read by ResultCallback2 to pick which entry to serve,
     * so progress and results always go to the most recently registered ID; null until the first
     * registration.
     */
    private String currentTransactionId;

    public Payment(){
        callbacks = new HashMap<>();
        savedResponses = new HashMap<>();
    }

    /**
     * Method allows to process cash sale transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCashTransaction(
            @NonNull final CashSaleTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        // Same pattern as every operation below: the request is checked first, then the callback,
        // so when both are null the message reports the request. Nothing is recorded locally and
        // the outcome reaches the caller only through callback.
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processCashTransaction(transactionRequest, callback);
    }

    /**
     * Method allows to process credit auth complete transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditAuthCompleteTransaction(
            @NonNull final CreditAuthCompleteTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processCreditAuthCompleteTransaction(transactionRequest, callback);
    }

    /**
     * Method allows to process Credit sale adjust transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditSaleAdjustTransaction(
            @NonNull final CreditSaleAdjustTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        // Only the adjust request is passed on; no transaction ID or other state from this class
        // is added, so everything the native side needs must be inside the request.
        NativeHelper.processCreditSaleAdjustTransaction(transactionRequest, callback);

    }

    /**
     * Method allows to process Credit auth adjust transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditAuthAdjustTransaction(
            @NonNull final CreditAuthAdjustTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processCreditAuthAdjustTransaction(transactionRequest, callback);
    }


    /**
     * Method allows to process credit card sale transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation process
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditSaleTransactionWithCardReader(
            @NonNull final CreditSaleTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        NativeHelper.processCreditSaleTransactionWithCardReader(transactionRequest, callback);
    }

    /**
     * Method allows to process debit card sale transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processDebitSaleTransactionWithCardReader(
            @NonNull final DebitSaleTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        // Debit and credit card-reader sales run identical checks here; only the request type and
        // the native method differ.
        NativeHelper.processDebitSaleTransactionWithCardReader(transactionRequest, callback);
    }

    /**
     * Method allows to process credit auth transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditAuthTransactionWithCardReader(
            @NonNull final CreditAuthTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        // The native method called here is processAuthTransactionWithCardReader, without the
        // Credit prefix this public method carries.
        NativeHelper.processAuthTransactionWithCardReader(transactionRequest, callback);
    }

    /**
     * Method allows to process keyed credit auth transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processKeyedCreditAuthTransaction(
            @NonNull final KeyedCreditAuthTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processKeyedCreditAuthTransaction(transactionRequest, callback);
    }

    /**
     * Method allows to process keyed transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processKeyedTransaction(
            @NonNull final KeyedCardSaleTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        // Only the request reference is checked, never its fields; processKeyedTransaction and
        // processKeyedTransactionWithCardReader differ solely in request type and native entry
        // point.
        NativeHelper.processKeyedTransaction(transactionRequest, callback);
    }

    /**
     * Method allows to process keyed card transactions with card reader
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processKeyedTransactionWithCardReader(
            @NonNull final KeyedCardSaleTransactionWithCardReaderRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        NativeHelper.processKeyedTransactionWithCardReader(transactionRequest, callback);
    }

    /**
     * Method allows to process credit refund transactions
     *
     * @param transactionRequest Payment Transaction Request data from order
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditRefundTransaction(
            @NonNull final CreditRefundTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        NativeHelper.processCreditRefundTransaction(transactionRequest, callback);
    }

    /**
     * Method allows to process cash refund transactions
     *
     * @param transactionRequest Payment Transaction Request data from order
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCashRefundTransaction(
            @NonNull final CashRefundTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processCashRefundTransaction(transactionRequest, callback);
    }

    /**
     * Method allows to process void transaction
     *
     * @param transactionRequest Payment Transaction Request data from order
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processVoidTransaction(
            @NonNull final VoidTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        // The deprecated credit-auth, credit-auth-complete, credit and debit void methods below
        // each call their own native entry point rather than this one.
        NativeHelper.processVoidTransaction(transactionRequest, callback);
    }

    /**
     * Method allows to process credit card balance inquiry transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditBalanceInquiryWithCardReader(
            @NonNull final CreditBalanceInquiryTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        NativeHelper.processCreditBalanceInquiryWithCardReader(transactionRequest, callback);
    }

    /**
     * This method allows to process debit card balance inquiry transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processDebitBalanceInquiryWithCardReader(
            @NonNull final DebitBalanceInquiryTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        NativeHelper.processDebitBalanceInquiryWithCardReader(transactionRequest, callback);
    }

    /**
     * Method allows to process credit force sale transactions
     *
     * @param transactionRequest Credit force sale transaction request
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditForceSaleTransactionWithCardReader(
            @NonNull final CreditForceSaleTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        // Delegates to processCreditForceTransactionWithCardReader; the native name drops Sale.
        NativeHelper.processCreditForceTransactionWithCardReader(transactionRequest, callback);
    }

    /**
     * Method allows to process keyed credit force sale transactions
     *
     * @param transactionRequest Keyed credit force sale transaction request
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processKeyedCreditForceSaleTransaction(
            @NonNull final KeyedCreditForceSaleTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        // Native name is processKeyedCreditForceTransaction, again without Sale.
        NativeHelper.processKeyedCreditForceTransaction(transactionRequest, callback);
    }

    /**
     * Method allows to process credit auth void transaction
     *
     * @param voidRequest Payment Transaction Request data from order
     * @param callback    Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @Deprecated
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditAuthVoidTransaction(
            @NonNull final CreditAuthVoidTransactionRequest voidRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(voidRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        NativeHelper.processCreditAuthVoidTransaction(voidRequest, callback);
    }

    /**
     * Method allows to process credit auth complete void transactions
     *
     * @param logicNumber Credit auth complete void transaction request
     * @param callback    Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @Deprecated
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditAuthCompleteVoidTransaction(
            @NonNull final CreditAuthCompleteVoidTransactionRequest logicNumber,
            @NonNull final TransactionCallback callback) {
        // Despite its name, logicNumber is the whole void request object, checked and forwarded
        // like the other requests.
        InputParameterValidation.requiresNonNull(logicNumber, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processCreditAuthCompleteVoidTransaction(logicNumber, callback);
    }

    /**
     * Method allows to process credit void transaction
     *
     * @param voidRequest Payment Transaction Request data from order
     * @param callback    Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @Deprecated
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditVoidTransaction(
            @NonNull final CreditSaleVoidTransactionRequest voidRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(voidRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processCreditVoidTransaction(voidRequest, callback);
    }

    /**
     * Method allows to process debit void transaction
     *
     * @param voidRequest Debit void transaction request
     * @param callback    Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @Deprecated
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processDebitVoidTransaction(
            @NonNull final DebitSaleVoidTransactionRequest voidRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(voidRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processDebitVoidTransaction(voidRequest, callback);
    }

    /**
     * Method allows to process credit card refund transactions
     *
     * @param transactionRequest Payment Transaction Request data from order
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditRefundWithCardReader(
            @NonNull final CreditCardRefundTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processCreditRefundWithCardReader(transactionRequest, callback);
    }

    /**
     * Method allows to process debit refund transactions
     *
     * @param transactionRequest Payment Transaction Request data from order
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processDebitRefundWithCardReader(
            @NonNull final DebitCardRefundTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processDebitRefundWithCardReader(transactionRequest, callback);
    }

    /**
     * Method allows to process card enrollments
     *
     * @param transactionRequest Payment Transaction Request data from order
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processTokenEnrollmentWithCardReader(
            @NonNull final TokenEnrollmentTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        // Enrollment keeps the same two checks as sales; the result is delivered through callback
        // and nothing about it is stored in this class.
        NativeHelper.processTokenEnrollmentWithCardReader(transactionRequest, callback);
    }

    /**
     * Method allows to process keyed card enrollments
     *
     * @param transactionRequest Payment Transaction Request data from order
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processKeyedTokenEnrollment(
            @NonNull final KeyedTokenEnrollmentTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processKeyedTokenEnrollment(transactionRequest, callback);
    }

    /**
     * Method returns if there are any pending (incomplete) transactions.
     *
     * @return true if there are pending transactions, false otherwise
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public boolean hasPendingTransactions(){
        // Answered synchronously by the native layer; unlike most methods here it takes no
        // callback and does no validation of its own.
        return NativeHelper.hasPendingTransactions();
    }

    /**
     * Method attempts to reverse all pending transactions, using a max loop level of 10.
     *
     * @param callback Callback to receive reverse progress result
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void reverseAllPendingTransactions(@NonNull final ReversePendingTransactionCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        // Default loop limit of 10; the callback is checked here and again by the overload it
        // calls.
        reverseAllPendingTransactions(10, callback);
    }

    /**
     * Method attempts to reverse all pending transactions.
     *
     * @param maxLoopLevel Max loop level of the reversal
     * @param callback Callback to receive reverse progress result
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void reverseAllPendingTransactions(
            final int maxLoopLevel,
            @NonNull final ReversePendingTransactionCallback callback){
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        // maxLoopLevel is passed through unchecked, so zero or negative values reach the native
        // layer unchanged.
        NativeHelper.reverseAllPendingTransactions(maxLoopLevel, callback);
    }

    /**
     * This method allows to abort existing transaction.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void abortTransaction() {
        // Only the native side is told to abort; callbacks, savedResponses and
        // currentTransactionId are left as they are, so any result the native layer still posts is
        // routed as usual.
        NativeHelper.abortTransaction();
    }

    /**
     * Only validates the given reference token; it has no further effect.
     *
     * @param referenceToken Reference token received in previous transaction response
     * @throws IllegalArgumentException if parameters are not valid
     */
    @Deprecated
    @RequiresPermission(Manifest.permission.INTERNET)
    public void signatureCapturedElseWhere(@NonNull final String referenceToken){
        InputParameterValidation.requiresNonNull(referenceToken, "transactionID cannot be null");
    }

    /**
     * Method ignores the transaction with id {transactionID} pending for reversal.
     *
     * @param transactionID represents transactionID which needs to be ignored from reversal.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void ignorePendingTransaction(@NonNull final String transactionID) {
        InputParameterValidation.requiresNonNull(transactionID, "transactionID cannot be null");
        // Excludes just this one ID; ignorePendingReversalsBeforeNextTransaction below applies to
        // all pending reversals instead.
        NativeHelper.ignorePendingTransaction(transactionID);
    }

    /**
     * Method gets all transactions pending for reversal
     *
     * @param pendingTransactionsCallback Callback which returns pending transactions list
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void getPendingTransactions(@NonNull final GetPendingTransactionsCallback pendingTransactionsCallback){

        InputParameterValidation.requiresNonNull(pendingTransactionsCallback, "Callback cannot be null");

        // The list arrives only through pendingTransactionsCallback; this method returns nothing
        // and keeps no copy.
        NativeHelper.getPendingTransactions(pendingTransactionsCallback);
    }

    /**
     * Method ignores all pending reversals before the next transaction
     */
    public void ignorePendingReversalsBeforeNextTransaction() {
        // Takes no argument and does no validation; unlike its neighbours it carries no permission
        // annotation.
        NativeHelper.ignorePendingReversalsBeforeNextTransaction();
    }

    /**
     * Method allows to process Token sale transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processTokenSaleTransaction(
            @NonNull final TokenSaleTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        // Token sale, resale and reauth keep the same two checks; the request's class alone
        // selects the native entry point.
        NativeHelper.processTokenSaleTransaction(transactionRequest, callback);
    }

    /**
     * Method allows to process Credit resale transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditResaleTransaction(
            @NonNull final CreditResaleTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processCreditResaleTransaction(transactionRequest, callback);
    }

    /**
     * Method allows to process Credit reauth transactions
     *
     * @param transactionRequest Payment Transaction Request data
     * @param callback           Callback to receive payment operation progress
     * @throws IllegalArgumentException if parameters are not valid
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditReauthTransaction(
            @NonNull final CreditReauthTransactionRequest transactionRequest,
            @NonNull final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        NativeHelper.processCreditReauthTransaction(transactionRequest, callback);
    }

    /**
     * Registers a callback for the given transaction. If a response for that transaction was
     * already saved, it is posted to the callback right away.
     *
     * @param verificationID       Transaction ID of initiated payment operation
     * @param transactionCallback  Callback to receive payment operation progress
     */
    final void registerCallback(String verificationID, @NonNull TransactionCallback transactionCallback) {

        // Set before the callback is stored, so any later progress or result from ResultCallback2
        // goes to this ID. An earlier ID that has not finished stops receiving events through the
        // relay.
        currentTransactionId = verificationID;

        synchronized (callbacks) {

            Log.i("SecureCardEntry", "Saving callback");
            // put replaces any callback already held under this ID.
            callbacks.put(verificationID, transactionCallback);

        // A saved entry exists only if ResultCallback2.done ran for this ID while no callback was
        // registered. For example, done(0, r) with currentTransactionId "T1" and no callback
        // stores {code 0, r} under "T1"; a later registerCallback("T1", cb) lands here and calls
        // cb.done(0, r).
        if (savedResponses.containsKey(verificationID)) {

            Log.i("SecureCardEntry", "Saved response found");
            Log.i("SecureCardEntry", "Posting saved response");
            synchronized (savedResponses) {

                // The cast holds because done always stores a HashMap; the two keys read below
                // must match those written in done exactly.
                HashMap<String, Object> responseValues =
                        (HashMap<String, Object>) savedResponses.get(verificationID);
                synchronized (callbacks) {

                    // The callback stored just above is fetched again and completed with the saved
                    // code and response.
                    TransactionCallback savedCallback = callbacks.get(verificationID);
                    savedCallback.done((Integer) responseValues.get("PAYMENT_RESPONSE_CODE"),
                            (TransactionResponse) responseValues.get("PAYMENT_RESPONSE"));
                    // Both entries are removed after delivery, so the saved result is replayed
                    // only once. A later done under the same ID finds no callback and is saved
                    // again instead of reaching cb.
                    callbacks.remove(verificationID);
                }

                savedResponses.remove(verificationID);
            }
        } else {

            // Normal case: the callback now waits in callbacks until ResultCallback2 delivers the
            // result.
            Log.i("SecureCardEntry", "No saved response found");
        }
        }
    }

    /**
     * Method returns if debit transactions with EMV cards is supported
     *
     * @return true if debit transaction is supported
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public boolean supportsDebitTransactionWithEMV() {
        // Asked of the native layer on every call; nothing is cached here.
        return NativeHelper.supportsDebitTransactionWithEMV();
    }

    /**
     * Always returns an empty reference
     *
     * @return empty string
     */
    @Nullable
    @RequiresPermission(Manifest.permission.INTERNET)
    @Deprecated
    public String getReferenceForTransactionWithPendingSignature(){
        // Annotated @Nullable yet never returns null.
        return "";
    }

    /**
     * Forwards progress and results to the callback registered for the current transaction,
     * saving the result when no callback is registered yet.
     */
    final class ResultCallback2 implements TransactionCallback {
        /**
         * Package-private, so the secure card entry screens can create the relay; as an inner class
         * it shares the enclosing Payment's maps and current ID.
         */
        ResultCallback2() {
        }

        /**
         * Application selection is swallowed: nothing is forwarded to the registered callback, and
         * applicationSelectionCallback is never answered from here.
         */
        @Override
        public final void applicationSelection(List<ApplicationIdentifier> applicationIdentifier, ApplicationSelectionCallback applicationSelectionCallback) {
        }

        @Override
        public final void updateProgress(Integer progressCode, String message) {
            // Progress goes only to a callback registered under currentTransactionId. With none
            // registered the message is dropped rather than saved, so a late registerCallback
            // receives only the final result.
            synchronized (callbacks) {
            if (callbacks.size() > 0 && callbacks.containsKey(currentTransactionId)) {
                Log.i("SecureCardEntry", "Callback found");
                TransactionCallback callback = callbacks.get(currentTransactionId);
                callback.updateProgress(progressCode, message);
            } else {
                Log.i("SecureCardEntry", "No callback available to post progress message");
            }
            }

        }

        @Override
        public final void done(Integer error, TransactionResponse transactionResponse) {
            // Holding the callbacks lock keeps registerCallback from inserting a callback between
            // this lookup and the save, so a result is either delivered now or saved for the next
            // registration.
            synchronized (callbacks) {
                if (callbacks.size() > 0 && callbacks.containsKey(currentTransactionId)) {
                    Log.i("SecureCardEntry", "Callback found");
                    TransactionCallback callback = callbacks.get(currentTransactionId);
                    // The final result ends the registration: the callback is removed right after
                    // done, so a repeated done for the same ID is saved instead.
                    callback.done(error, transactionResponse);
                    callbacks.remove(currentTransactionId);
                } else {
                    Log.i("SecureCardEntry", "No callback available to post response");
                    Log.i("SecureCardEntry", "Saving transaction response");
                    synchronized (savedResponses) {
                        // A fresh HashMap is required because registerCallback casts the value
                        // back to HashMap; a null error or response is stored as is.
                        Map<String, Object> responseValues = new HashMap<>();
                        responseValues.put("PAYMENT_RESPONSE_CODE", error);
                        responseValues.put("PAYMENT_RESPONSE", transactionResponse);
                        // Keyed by currentTransactionId at the time of the call, so the result is
                        // replayed only when registerCallback is next called with that same ID; a
                        // later done under the same ID overwrites it.
                        savedResponses.put(currentTransactionId, responseValues);
                    }
                }
            }
        }
    }

}

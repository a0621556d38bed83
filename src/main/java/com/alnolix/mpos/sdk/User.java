package com.alnolix.mpos.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import com.alnolix.mpos.sdk.callbacks.AcceptTermsAndConditionsCallback;
import com.alnolix.mpos.sdk.callbacks.ChangePasswordCallback;
import com.alnolix.mpos.sdk.callbacks.EmailReceiptCallback;
import com.alnolix.mpos.sdk.callbacks.ForgotPasswordCallback;
import com.alnolix.mpos.sdk.callbacks.GetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetInvoiceHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetProcessorInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionsSummaryCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.LogoffCallback;
import com.alnolix.mpos.sdk.callbacks.RefreshUserSessionCallback;
import com.alnolix.mpos.sdk.callbacks.SetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.SetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.SetUserEmailCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UploadSignatureCallback;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.Runner;

import java.util.List;

/**
 * Class that manages user operations.  
 * <p>
 * Operations are mainly related to receipt retrieval and resending, history retrieval, login and log-off, 
 * signature or transaction updating, user session refresh and security 
 * questions.
 */
public class User {
     /**
     * Authenticate a user's credentials.
     *
     * <p>Authenticate with this function before you access resources and functionality that are only available to authenticated users.</p> 
     * <p>
     * @param username Your unique username for the Product
     * @param password Your unique password for the Product
     */
    @RequiresPermission("android.permission.INTERNET")
    public void login(@NonNull final String username, @NonNull final String password, final @NonNull LoginCallback callback) {

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.loginWithUserCredentials( username, password, callback);
            }
        });
    }
    
    /**
     * Refresh the current user session.
     */
    @RequiresPermission("android.permission.INTERNET")
    public void refreshUserSession(@NonNull final RefreshUserSessionCallback callback){
        NativeHelper.refreshUserSession(callback);
    }
    
    /**
     * Logout the user.  
     */
    @RequiresPermission("android.permission.INTERNET")
    public void logOff(@NonNull final LogoffCallback callback){
        NativeHelper.logOff(callback);
        
    }
    
    /**
     * Retrieve the list of security questions.  
     * <p>
     *  {@linkplain SecurityQuestion}
     */
    @RequiresPermission("android.permission.INTERNET")
    public void getSecurityQuestions(@NonNull final GetSecurityQuestionsCallback callback) {
        NativeHelper.getSecurityQuestions(callback);
    }

    /**
     * Set a list of security questions for the authenticated user.
     * <p>
     *  {@linkplain SetSecurityQuestionsCallback}
     *
     */
    @RequiresPermission("android.permission.INTERNET")
    public void setSecurityQuestions(@NonNull final List<SecurityQuestion> questions, @NonNull final SetSecurityQuestionsCallback callback) {
        NativeHelper.setSecurityQuestions(questions, callback);
    }

    /**
     * Sets the email address for the current user.
     *
     * @param emailAddress the new e-mail address for the current user
     */
    @RequiresPermission("android.permission.INTERNET")
    public void setUserEmail(@NonNull final String emailAddress, @NonNull final SetUserEmailCallback callback) {
        NativeHelper.setUserEmail(emailAddress, callback);
    }

    /**
     * Change a user's password.  
     * <p>
     * Resets the password for the currently logged in user.
     * 
     * @param oldPassword the user's current password
     * @param newPassword the user's new password
     */
    @RequiresPermission("android.permission.INTERNET")
    public void changePassword(@NonNull final String oldPassword, @NonNull final String newPassword, @NonNull final ChangePasswordCallback callback) {

        NativeHelper.changePassword(oldPassword,newPassword, callback);
    }


    /**
     * Request a forgotten password for a user.
     * @param emailAddress the e-mail address for the user
     */
    @RequiresPermission("android.permission.INTERNET")
    public void forgotPassword(@NonNull final String emailAddress, @NonNull final ForgotPasswordCallback callback) {
        NativeHelper.forgotPassword(emailAddress, callback);
    }

    /**
     * Send the receipt for a transaction by email.
     * @param transactionKey the transaction identifier
     * @param emailAddress The email address to send the receipt to
     */
    @RequiresPermission("android.permission.INTERNET")
    public void sendEmailReceipt(@Nullable final String transactionKey, @NonNull final String emailAddress, @NonNull final EmailReceiptCallback callback){
        
        NativeHelper.sendEmailReceipt(transactionKey, emailAddress, callback);
    }

    /**
     * Set the email receipt information for the merchant.
     * @param emailReceiptInfo the receipt information
     */
    @RequiresPermission("android.permission.INTERNET")
    public void setEmailReceiptInfo(@NonNull final EmailReceiptInfo emailReceiptInfo, @NonNull final SetEmailReceiptInfoCallback callback){
        NativeHelper.setEmailReceiptInfo(emailReceiptInfo, callback);
    }

    /**
     * Get email receipt information for your merchant.
     */
    @RequiresPermission("android.permission.INTERNET")
    public void getEmailReceiptInfo(@NonNull final GetEmailReceiptInfoCallback callback){
        NativeHelper.getEmailReceiptInfo(callback);
    }

    /**
     * Upload a signature for a transaction.
     */
    @RequiresPermission("android.permission.INTERNET")
    public void uploadSignature(@NonNull final String transactionKey, @NonNull final String base64Signature, @NonNull final UploadSignatureCallback callback){
        NativeHelper.uploadSignature(transactionKey, base64Signature, callback);
    }

    /**
     * Update the specified transaction details.
     */
    @RequiresPermission("android.permission.INTERNET")
    public void updateTransaction(@NonNull final String transactionKey, @Nullable final CardholderInfo cardholderInfo , @Nullable final String invoice,
                                             final boolean attended, final boolean softwareTerminal, @NonNull final UpdateTransactionCallback callback) {
        NativeHelper.updateTransaction(transactionKey,cardholderInfo ,invoice, attended, softwareTerminal, callback);

    }

    /**
     * Get the transaction history matching the given query.
     */
    @RequiresPermission("android.permission.INTERNET")
    public void getTransactionHistory(@NonNull final TransactionQuery query, @NonNull final GetTransactionHistoryCallback callback) {

        NativeHelper.getTransactions(query, callback);
    }

    /**
     * Get the details of the specified transaction.
     */
    @RequiresPermission("android.permission.INTERNET")
    public void getTransactionDetails(@NonNull final String transactionKey, @NonNull final GetTransactionDetailsCallback callback) {

        NativeHelper.getTransactionDetails(transactionKey, callback);
    }

    /**
     * Get the invoice history matching the given query.
     */
    @RequiresPermission("android.permission.INTERNET")
    public void getInvoiceHistory(@NonNull final TransactionQuery query, @NonNull final GetInvoiceHistoryCallback callback){


        NativeHelper.getInvoiceHistory(query,callback);
    }


    /**
     * <b>Terms and Conditions Acceptance</b>
     * <p>
     *     Accepts the current Terms and Conditions.
     */
    @RequiresPermission("android.permission.INTERNET")
    public void acceptTermsAndConditions(@NonNull final AcceptTermsAndConditionsCallback callback){
        NativeHelper.acceptTermsAndConditions(callback);

    }

    /**
     * <b>Get processor info</b>
     * <p>
     * Information about the processor in use.
     * @param callback receives the processor information
     */
    @RequiresPermission("android.permission.INTERNET")
    public void getProcessorInfo(@NonNull final GetProcessorInfoCallback callback) throws IllegalArgumentException{
        InputParameterValidation.requiresNonNull(callback, "GetProcessorInfoCallback cannot be null");

        NativeHelper.getProcessorInfo(callback);
    }


    /**
     * <b>Get Transactions Summary between given dates.</b>
     *
     * @param fromDate    Start date of filter date range.
     * @param toDate      End date of filter date range.
     * @param callback    the callback receiving the summary
     */

    @RequiresPermission("android.permission.INTERNET")
    public void getTransactionsSummary(@NonNull final String fromDate, @NonNull final String toDate, @NonNull final GetTransactionsSummaryCallback callback) throws IllegalArgumentException{

        InputParameterValidation.requiresNonNull(fromDate, "startDate cannot be null");
        InputParameterValidation.requiresNonNull(toDate, "endDate cannot be null");
        InputParameterValidation.requiresNonNull(callback, "GetTransactionsSummaryCallback cannot be null");

        NativeHelper.getTransactionsSummary(fromDate, toDate, callback);
    }
}

/*
 * Hosts the secure card entry flow as a full-screen activity that wraps an SCEFragment and returns
 * its outcome to the launcher as an activity result. A caller builds the launch intent with one of
 * the createIntent overloads; each stores the request under its own extra key. On a fresh start
 * onCreate reads whichever key is present and installs the fragment. When done is called, the code
 * and response are packed into a result intent and the activity finishes.
 */
package com.alnolix.mpos.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;

public class SCEActivity extends AppCompatActivity implements TransactionCallback{

    public static final int SECURE_CARD_ENTRY_CODE = 1;

    /**
     * Result code passed to setResult in done, used instead of the platform's RESULT_OK, so a
     * caller's onActivityResult must compare the result code against 99.
     */
    public static final int PAYMENT_RESULT = 99;
    public static final String PAYMENT_RESPONSE = "PAYMENT_RESPONSE";
    public static final String PAYMENT_RESPONSE_CODE = "PAYMENT_RESPONSE_CODE";

    /**
     * Only the field matching the launching extra is filled, and only on a fresh start; the other
     * three stay null, and after recreation all four do.
     */
    private SCETransactionRequest transactionRequest;
    private SCECreditSaleTransactionRequest creditSaleTransactionRequest;
    private SCECreditRefundTransactionRequest creditRefundTransactionRequest;
    private SCECreditAuthTransactionRequest creditAuthTransactionRequest;


    /**
     * Java picks among these overloads by the argument's declared type at compile time, so the
     * extra key, and hence which branch onCreate takes, follows how the caller's variable is
     * typed.
     */
    public static Intent createIntent(Context context, SCETransactionRequest request) {
        Intent sceActivity = new Intent(context, SCEActivity.class);
        sceActivity.putExtra("ARGKEY_SCE_TRANSACTION_REQUEST", request);
        return sceActivity;
    }

    public static Intent createIntent(Context context, SCECreditSaleTransactionRequest request) {
        Intent sceActivity = new Intent(context, SCEActivity.class);
        sceActivity.putExtra("ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST", request);
        return sceActivity;
    }

    public static Intent createIntent(Context context, SCECreditAuthTransactionRequest request) {
        Intent sceActivity = new Intent(context, SCEActivity.class);
        sceActivity.putExtra("ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST", request);
        return sceActivity;
    }

    public static Intent createIntent(Context context, SCECreditRefundTransactionRequest request) {
        Intent sceActivity = new Intent(context, SCEActivity.class);
        sceActivity.putExtra("ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST", request);
        return sceActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sce);

        FragmentManager fm = getSupportFragmentManager();

        // On recreation the fragment manager restores the fragment it already holds, so adding
        // another here would place a second one in the same container.
        if (savedInstanceState == null) {
            SCEFragment fragment = null;

            // Keys are tested in this fixed order; an intent carrying several extras is handled by
            // the first match.
            if(getIntent().hasExtra("ARGKEY_SCE_TRANSACTION_REQUEST")) {

                transactionRequest = getIntent().getExtras().getParcelable("ARGKEY_SCE_TRANSACTION_REQUEST");

                fragment = SCEFragment.newInstance(transactionRequest);

            } else if(getIntent().hasExtra("ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST")) {

                creditSaleTransactionRequest = getIntent().getExtras().getParcelable("ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST");

                fragment = SCEFragment.newInstance(creditSaleTransactionRequest);

            } else if(getIntent().hasExtra("ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST")) {

                creditAuthTransactionRequest = getIntent().getExtras().getParcelable("ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST");

                fragment = SCEFragment.newInstance(creditAuthTransactionRequest);

            } else if(getIntent().hasExtra("ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST")) {

                creditRefundTransactionRequest = getIntent().getExtras().getParcelable("ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST");

                fragment = SCEFragment.newInstance(creditRefundTransactionRequest);

            } else {
                // Reached when the intent was not built by createIntent, which makes the activity
                // fail during creation.
                throw new IllegalArgumentException("Key missing");
            }

            if (fragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                // replace rather than add, so the container in activity_sce holds exactly this one
                // fragment.
                ft.replace(R.id.sce_activity, fragment);
                ft.commit();
            }
        }

    }

    @Override
    public void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback applicationSelectionCallback) {

    }

    @Override
    public void updateProgress(Integer updateCode, String updateMessage) {
        // No behaviour needed
    }

    @Override
    public void done(Integer transactionCode, TransactionResponse transactionResponse) {

        Intent resultIntent = new Intent();
        resultIntent.putExtra(PAYMENT_RESPONSE_CODE, transactionCode);
        // The cast picks the Parcelable overload of putExtra and throws ClassCastException if the
        // response's runtime class does not implement Parcelable.
        resultIntent.putExtra(PAYMENT_RESPONSE, (Parcelable) transactionResponse);
        setResult(PAYMENT_RESULT, resultIntent);

        // Finishing delivers the result set just above to the launching component.
        finish();
    }

}

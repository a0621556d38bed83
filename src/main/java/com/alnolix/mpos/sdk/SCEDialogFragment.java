/*
 * Presents the secure card entry flow inside a dialog by nesting an SCEFragment as a child
 * fragment. A newInstance overload checks that the request is not null, then stores it in the
 * arguments bundle under a key specific to its type. onCreate applies the dialog style through
 * changeStyle, and onCreateView inflates the layout through inflateLayout. It then builds the
 * child fragment from whichever key is present. Both hooks are protected so subclasses can swap
 * the style or layout, provided the layout keeps the sce_dialog container.
 */
package com.alnolix.mpos.sdk;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;

public class SCEDialogFragment extends DialogFragment {

    /**
     * Filled from the arguments in onCreateView on a fresh start only; just the field matching the
     * stored key is set.
     */
    private SCETransactionRequest transactionRequest;
    private SCECreditSaleTransactionRequest creditSaleTransactionRequest;
    private SCECreditRefundTransactionRequest creditRefundTransactionRequest;
    private SCECreditAuthTransactionRequest creditAuthTransactionRequest;

    /**
     * Rejects null here so the error surfaces at the caller rather than later, when onCreateView
     * finds no usable request.
     */
    public static SCEDialogFragment newInstance(SCETransactionRequest request) {

        SCEDialogFragment frag = new SCEDialogFragment();

        if (request == null) {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }

        Bundle args = new Bundle();
        args.putParcelable("ARGKEY_SCE_TRANSACTION_REQUEST", request);
        frag.setArguments(args);

        return frag;
    }

    public static SCEDialogFragment newInstance(SCECreditSaleTransactionRequest request) {

        SCEDialogFragment frag = new SCEDialogFragment();

        if (request == null) {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }

        Bundle args = new Bundle();
        args.putParcelable("ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST", request);
        frag.setArguments(args);

        return frag;
    }

    public static SCEDialogFragment newInstance(SCECreditAuthTransactionRequest request) {

        SCEDialogFragment frag = new SCEDialogFragment();

        if (request == null) {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }

        Bundle args = new Bundle();
        args.putParcelable("ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST", request);
        frag.setArguments(args);

        return frag;
    }

    public static SCEDialogFragment newInstance(SCECreditRefundTransactionRequest request) {

        SCEDialogFragment frag = new SCEDialogFragment();

        if (request == null) {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }

        Bundle args = new Bundle();
        args.putParcelable("ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST", request);
        frag.setArguments(args);

        return frag;
    }

    /**
     * changeStyle must run here, because setStyle only affects the dialog if it is called before
     * onCreateDialog builds it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        changeStyle();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Goes through the overridable hook so a subclass can supply its own layout; the check
        // below still requires the sce_dialog container.
        View view = inflateLayout(inflater, container);

        // The child manager ties the nested SCEFragment to this dialog's lifecycle, so it is torn
        // down along with the dialog.
        FragmentManager fm = getChildFragmentManager();

        if (savedInstanceState == null) {
            // Only create the child fragment on a fresh start, not when restoring state.

            if (view.findViewById(R.id.sce_dialog) == null) {
                throw new IllegalArgumentException("Layout must include com.alnolix.mpos.sdk.R.layout.dialog_fragment_sce");
            }

            SCEFragment fragment = null;

            // getArguments returns null for an instance not built through newInstance, so this
            // lookup requires one of the factory methods. The keys are checked in the same order
            // as in SCEActivity.
            if(getArguments().containsKey("ARGKEY_SCE_TRANSACTION_REQUEST")) {

                transactionRequest =  getArguments().getParcelable("ARGKEY_SCE_TRANSACTION_REQUEST");

                fragment = SCEFragment.newInstance(transactionRequest);

            } else if(getArguments().containsKey("ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST")) {

                creditSaleTransactionRequest =  getArguments().getParcelable("ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST");

                fragment = SCEFragment.newInstance(creditSaleTransactionRequest);

            } else if(getArguments().containsKey("ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST")) {

                creditAuthTransactionRequest =  getArguments().getParcelable("ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST");

                fragment = SCEFragment.newInstance(creditAuthTransactionRequest);

            } else if(getArguments().containsKey("ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST")) {

                creditRefundTransactionRequest =  getArguments().getParcelable("ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST");

                fragment = SCEFragment.newInstance(creditRefundTransactionRequest);

            }  else {
                // Reached only when the arguments bundle holds none of the four keys, for example
                // after setArguments was called with another bundle.
                throw new IllegalArgumentException("Transaction request cannot be null");
            }

            if (fragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                // The child fragment fills the sce_dialog container found in the inflated view.
                ft.replace(R.id.sce_dialog, fragment);
                ft.commit();
            }

        }

        return view;


    }

    /**
     * attachToRoot is false because the fragment framework adds the returned view to its container
     * itself; an override must return a view containing R.id.sce_dialog.
     */
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_fragment_sce, container, false);
    }

    /**
     * Uses no title bar and the SDK's sce_dialog_theme; override to restyle, keeping the call
     * timing that onCreate provides.
     */
    protected void changeStyle() {
        setStyle(STYLE_NO_TITLE, R.style.sce_dialog_theme);
    }

}

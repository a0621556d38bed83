/*
 * Hosts a web-based card entry page in a WebView for one of four transaction request kinds and
 * hands the entered card fields to the matching native processing call. A factory stores the
 * request in the arguments; onCreateView reads it back (or from saved state), copies amount, type
 * and locale through applyRequest, asks NativeHelper for the page HTML and loads it. The page
 * talks back through a JavaScript bridge named "Android", whose chargeNow registers the host
 * callback under the page's key reference and starts the payment. Page-loaded and progress-overlay
 * state are saved so a recreated fragment restores the WebView instead of fetching again. onAttach
 * must run first because it supplies the callback, and onDetach aborts or reports completion
 * unless the fragment is only being recreated.
 */
package com.alnolix.mpos.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.jni.GetSecureCardEntryPageCallback;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;

import java.util.Locale;

/**
 * A {@link android.support.v4.app.Fragment} subclass to show web based secure card entry view
 */
public class SCEFragment extends Fragment {

    /**
     * Used as the log tag and also passed as an argument to the native page fetch.
     */
    private static final String TAG_SECURE_CARD_ENTRY = "SecureCardEntry";
    /**
     * Passed to the native page fetch; the bridge below is registered under the same literal
     * string.
     */
    private static final String WEB_HANDLE = "Android";

    /**
     * Each factory sets exactly one of these keys, and onCreateView tests them in this order.
     */
    private static final String ARGKEY_SCE_TRANSACTION_REQUEST = "ARGKEY_SCE_TRANSACTION_REQUEST";
    private static final String ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST = "ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST";
    private static final String ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST = "ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST";
    private static final String ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST = "ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST";

    /**
     * Written in onSaveInstanceState and read back in the recreation branch of onCreateView.
     */
    private static final String SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE = "SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE";
    private static final String SAVEKEY_SCE_TRANSACTION_REQUEST = "SAVEKEY_SCE_TRANSACTION_REQUEST";
    private static final String SAVEKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST = "SAVEKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST";
    private static final String SAVEKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST = "SAVEKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST";
    private static final String SAVEKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST = "SAVEKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST";
    private static final String SAVEKEY_SCE_KEY_REF_ID = "SAVEKEY_SCE_KEY_REF_ID";
    private static final String SAVEKEY_IS_PAGE_LOADED = "SAVEKEY_IS_PAGE_LOADED";
    private static final String SAVEKEY_IS_PROGRESS_SHOWN = "SAVEKEY_IS_PROGRESS_SHOWN";
    private static final String SAVEKEY_PROGRESS_MESSAGE = "SAVEKEY_PROGRESS_MESSAGE";
    private static final String SAVEKEY_TRANSACTION_CAN_BE_ABORTED = "SAVEKEY_TRANSACTION_CAN_BE_ABORTED";

    /**
     * Set in onAttach from the host context and cleared in onDetach; chargeNow and onStart
     * register it with the payment object.
     */
    TransactionCallback callback;
    private Amount amount;
    private TransactionType type;
    private Locale locale;
    /**
     * Set true by onPageFinished and false by onReceivedError; when true on recreation, the native
     * fetch is skipped and the saved WebView state is used.
     */
    boolean pageLoaded;
    /**
     * Supplied by the page in chargeNow; onStart re-registers the callback under it after
     * recreation.
     */
    private String keyRefId;
    /**
     * On first creation only one of these four is non-null; the other three stay null through save
     * and restore.
     */
    private SCETransactionRequest transactionRequest;
    private SCECreditSaleTransactionRequest creditSaleRequest;
    private SCECreditAuthTransactionRequest creditAuthRequest;
    private SCECreditRefundTransactionRequest creditRefundRequest;


    private WebView webView;

    /**
     * Taken from the saved bundle only, so false on first creation; the page reads it via
     * shouldRestoreState.
     */
    private boolean restoreState;
    /**
     * Computed in onSaveInstanceState and checked in onDetach to skip abort and completion
     * handling.
     */
    private boolean recreatedOnOrientationChange;
    private View progressView;
    private TextView progressMessageView;
    private boolean progressShown;
    private String progressMessage;
    /**
     * Becomes true once the page submits card data; onDetach then aborts instead of reporting
     * completion.
     */
    private boolean transactionCanBeAborted;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SCEFragment.
     */
    public static SCEFragment newInstance(SCETransactionRequest transactionRequest) {
        // The request goes into the arguments as a Parcelable so the system can rebuild the
        // fragment; a null request throws IllegalArgumentException.
        SCEFragment fragment = new SCEFragment();
        if (transactionRequest == null) { throw new IllegalArgumentException("Transaction request cannot be null"); }
        Bundle args = new Bundle();
        args.putParcelable(ARGKEY_SCE_TRANSACTION_REQUEST, transactionRequest);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SCEFragment.
     */
    public static SCEFragment newInstance(SCECreditSaleTransactionRequest transactionRequest) {
        // Same as the generic factory, but under the credit sale key, which also brings a locale
        // into the page fetch.
        SCEFragment fragment = new SCEFragment();
        if (transactionRequest == null) { throw new IllegalArgumentException("Transaction request cannot be null"); }
        Bundle args = new Bundle();
        args.putParcelable(ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST, transactionRequest);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SCEFragment.
     */
    public static SCEFragment newInstance(SCECreditAuthTransactionRequest transactionRequest) {
        // Same pattern under the credit auth key; this request kind also supplies a locale.
        SCEFragment fragment = new SCEFragment();
        if (transactionRequest == null) { throw new IllegalArgumentException("Transaction request cannot be null"); }
        Bundle args = new Bundle();
        args.putParcelable(ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST, transactionRequest);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SCEFragment.
     */
    public static SCEFragment newInstance(SCECreditRefundTransactionRequest transactionRequest) {
        // Same pattern under the credit refund key; no locale is read for refunds, so the page
        // fetch gets an empty locale string.
        SCEFragment fragment = new SCEFragment();
        if (transactionRequest == null) { throw new IllegalArgumentException("Transaction request cannot be null"); }
        Bundle args = new Bundle();
        args.putParcelable(ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST, transactionRequest);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Copies amount and type, plus locale for credit sale and credit auth, from whatever request
     * it gets. A null argument changes nothing, which lets the restore path call it once for each
     * of the four saved slots, three of them null.
     */
    private void applyRequest(Object transactionRequest)
    {
        if(transactionRequest !=null)
        {
            if (transactionRequest instanceof SCETransactionRequest) {
                SCETransactionRequest sceTransactionRequest=(SCETransactionRequest) transactionRequest;
                amount = sceTransactionRequest.getAmount();
                type = sceTransactionRequest.getType();
            }

            if (transactionRequest instanceof SCECreditSaleTransactionRequest) {
                SCECreditSaleTransactionRequest sceCreditSaleTransactionRequest=(SCECreditSaleTransactionRequest) transactionRequest;
                amount = sceCreditSaleTransactionRequest.getAmount();
                type = sceCreditSaleTransactionRequest.getType();
                locale = sceCreditSaleTransactionRequest.getLocale();
            }

            if (transactionRequest instanceof SCECreditAuthTransactionRequest) {
                SCECreditAuthTransactionRequest sceCreditAuthTransactionRequest=(SCECreditAuthTransactionRequest) transactionRequest;
                amount = sceCreditAuthTransactionRequest.getAmount();
                type = sceCreditAuthTransactionRequest.getType();
                locale = sceCreditAuthTransactionRequest.getLocale();
            }

            if (transactionRequest instanceof SCECreditRefundTransactionRequest) {
                SCECreditRefundTransactionRequest sceCreditRefundTransactionRequest=(SCECreditRefundTransactionRequest) transactionRequest;
                amount = sceCreditRefundTransactionRequest.getAmount();
                type = sceCreditRefundTransactionRequest.getType();
            }
        }
    }

    public SCEFragment() {
        // Required empty public constructor
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a recreated fragment can report restoreState as true to the page.
        if (savedInstanceState != null) {
            restoreState = savedInstanceState.getBoolean(SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE);
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sce, container, false);

        progressView = view.findViewById(R.id.sce_progress_view);
        progressMessageView = (TextView) view.findViewById(R.id.tv_progress_msg);
        webView = (WebView) view.findViewById(R.id.wv_secure_card_entry);

        // First creation relies on getArguments() holding one of the factory keys; with none
        // present, amount stays null and the check further down throws.
        if (savedInstanceState == null) {
            // We are not recreating...
            if (getArguments().containsKey(ARGKEY_SCE_TRANSACTION_REQUEST)) {
                transactionRequest = getArguments().getParcelable(ARGKEY_SCE_TRANSACTION_REQUEST);
                applyRequest(transactionRequest);
            } else if (getArguments().containsKey(ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST)) {
                creditSaleRequest = getArguments().getParcelable(ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST);
                applyRequest(creditSaleRequest);
            } else if (getArguments().containsKey(ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST)) {
                creditAuthRequest = getArguments().getParcelable(ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST);
                applyRequest(creditAuthRequest);
            } else if (getArguments().containsKey(ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST)) {
                creditRefundRequest = getArguments().getParcelable(ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST);
                applyRequest(creditRefundRequest);
            }
        } else {
            // We are recreating ...
            webView.restoreState(savedInstanceState);
            transactionRequest = savedInstanceState.getParcelable(SAVEKEY_SCE_TRANSACTION_REQUEST);
            applyRequest(transactionRequest);
            creditSaleRequest = savedInstanceState.getParcelable(SAVEKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST);
            applyRequest(creditSaleRequest);
            creditAuthRequest = savedInstanceState.getParcelable(SAVEKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST);
            applyRequest(creditAuthRequest);
            creditRefundRequest = savedInstanceState.getParcelable(SAVEKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST);
            applyRequest(creditRefundRequest);

            keyRefId = savedInstanceState.getString(SAVEKEY_SCE_KEY_REF_ID);
            pageLoaded = savedInstanceState.getBoolean(SAVEKEY_IS_PAGE_LOADED);
            progressShown = savedInstanceState.getBoolean(SAVEKEY_IS_PROGRESS_SHOWN);
            progressMessage = savedInstanceState.getString(SAVEKEY_PROGRESS_MESSAGE);
            transactionCanBeAborted = savedInstanceState.getBoolean(SAVEKEY_TRANSACTION_CAN_BE_ABORTED);
        }

        // JavaScript is needed for both the page and the bridge; the cache mode prefers cached
        // resources over the network.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG_SECURE_CARD_ENTRY, "onPageStarted");
                if(SCEFragment.this.isAdded()) {
                    showProgress(getResources().getString(R.string.progress_loading_secure_web_page));
                }
                if (SCEFragment.this.callback != null) {
                    SCEFragment.this.callback.updateProgress(1406, null);
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgress();
                SCEFragment.this.pageLoaded = true;
                Log.d(TAG_SECURE_CARD_ENTRY, "onPageFinished");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                hideProgress();
                SCEFragment.this.pageLoaded = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG_SECURE_CARD_ENTRY, cm.messageLevel() + "::" + cm.message() + "::" + cm.sourceId() + "::" + cm.lineNumber());
                return true;
            }
        });


        // The bridge gets the same request object the fragment holds, chosen in the same order as
        // the argument keys; the page calls it as "Android".
        if (transactionRequest != null) {
            webView.addJavascriptInterface(new WebAppInterface(transactionRequest), "Android");
        } else if (creditSaleRequest != null) {
            webView.addJavascriptInterface(new WebAppInterface(creditSaleRequest), "Android");

        }
        else if (creditAuthRequest != null) {
            webView.addJavascriptInterface(new WebAppInterface(creditAuthRequest), "Android");

        }
        else if (creditRefundRequest != null) {
            webView.addJavascriptInterface(new WebAppInterface(creditRefundRequest), "Android");

        }
        // The page is fetched only when not already loaded. Amount is required because its total
        // goes to the native call, and callback is used directly here, relying on onAttach having
        // set it before onCreateView. Progress code 1405 marks the fetch start.
        if (!pageLoaded) {
            if (amount == null) {
                throw new IllegalArgumentException("Amount cannot be null");
            }
            showProgress(getString(R.string.progress_fetching_secure_web_page));
            callback.updateProgress(1405, null);
            NativeHelper.getSecureCardEntryPage(
                    WEB_HANDLE,
                    type,
                    TAG_SECURE_CARD_ENTRY,
                    amount.getTotal(),
                    "Note",
                    locale != null?locale.toString():"", new GetSecureCardEntryPageCallback() {
                        @Override
                        public void done(String html, Integer error) {
                            if (error.intValue() == 0) {
                                String baseUrl = Ingenico.getInstance().appId;
                                webView.loadDataWithBaseURL(baseUrl + "/wsapi/Assets/", html, "text/html", "utf-8", "");
                            } else {
                                if (SCEFragment.this.callback != null) {
                                    SCEFragment.this.callback.done(error, null);
                                }
                            }
                        }
                    });
        } else {
            // A recreated fragment with a loaded page just re-shows the overlay state it had when
            // saved.
            if (progressShown) {
                showProgress(progressMessage);
            } else {
                hideProgress();
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Tests whether bit 128 is set in the activity's changing configurations; that flag later
        // decides whether detaching ends the transaction.
        recreatedOnOrientationChange = ((128 & getActivity().getChangingConfigurations()) == 128);

        outState.putBoolean(SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE, recreatedOnOrientationChange);
        outState.putParcelable(SAVEKEY_SCE_TRANSACTION_REQUEST, transactionRequest);
        outState.putParcelable(SAVEKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST, creditSaleRequest);
        outState.putParcelable(SAVEKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST, creditAuthRequest);
        outState.putParcelable(SAVEKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST, creditRefundRequest);

        outState.putString(SAVEKEY_SCE_KEY_REF_ID, keyRefId);
        outState.putBoolean(SAVEKEY_IS_PAGE_LOADED, pageLoaded);
        outState.putBoolean(SAVEKEY_IS_PROGRESS_SHOWN, progressShown);
        outState.putString(SAVEKEY_PROGRESS_MESSAGE, progressMessage);
        outState.putBoolean(SAVEKEY_TRANSACTION_CAN_BE_ABORTED, transactionCanBeAborted);

        // The WebView writes its state into the same bundle so onCreateView can restore it without
        // a new fetch.
        webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // After recreation, a payment started by chargeNow still needs a live callback, so the new
        // host's callback is registered under the saved key reference.
        if (keyRefId != null) {
            Ingenico.getInstance().payment().registerCallback(keyRefId, callback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TransactionCallback) {
            callback = (TransactionCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.wtf(TAG_SECURE_CARD_ENTRY, "onDetach::mDestroyedOnOrientationChange::" + recreatedOnOrientationChange);
        // On a real teardown, a submitted transaction is aborted, while one not yet submitted is
        // reported done with code 4945. The callback is cleared either way so no host reference
        // outlives the attachment.
        if (!recreatedOnOrientationChange) {
            if (transactionCanBeAborted)
                Ingenico.getInstance().payment().abortTransaction();
            else
                callback.done(4945, null);
        }
        callback = null;
    }

    /**
     * State is recorded before any UI work so it is saved even with no activity. The view changes
     * are posted to the UI thread because callers include WebView client callbacks and JavaScript
     * bridge methods, which run on other threads. A null message shows "Please Wait...".
     */
    private void showProgress(final String message) {
        progressShown = true;
        progressMessage = message;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressMessageView.setText(message == null ? "Please Wait..." : message);
                    progressView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Leaves progressMessage as it was; only progressShown tells a restored fragment to hide the
     * overlay.
     */
    final void hideProgress() {
        progressShown = false;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Object exposed to page JavaScript; the constructor used sets at most one flag, and chargeNow
     * uses the flags to pick the native call, with no flag meaning the plain SCETransactionRequest
     * path.
     */
    public class WebAppInterface {

        SCETransactionRequest saleRequest;
        SCECreditSaleTransactionRequest creditSaleRequest;
        SCECreditAuthTransactionRequest creditAuthRequest;
        SCECreditRefundTransactionRequest creditRefundRequest;
        private boolean isCreditSale=false;
        private boolean isCreditRefund=false;

        private boolean isCreditAuth=false;

        WebAppInterface(SCETransactionRequest transactionRequest) {
            this.saleRequest = transactionRequest;
        }
        WebAppInterface(SCECreditSaleTransactionRequest transactionRequest) {
            this.creditSaleRequest = transactionRequest;
            this.isCreditSale=true;
        }

        WebAppInterface(SCECreditAuthTransactionRequest transactionRequest) {
            this.creditAuthRequest = transactionRequest;
            this.isCreditAuth=true;
        }

        WebAppInterface(SCECreditRefundTransactionRequest transactionRequest) {
            this.creditRefundRequest = transactionRequest;
            this.isCreditRefund=true;
        }

        @JavascriptInterface
        public void showToast(String toast) {
        }

        @JavascriptInterface
        public boolean shouldRestoreState() {
            Log.d(TAG_SECURE_CARD_ENTRY, "shouldRestoreState::" + restoreState);
            return restoreState;
        }

        @JavascriptInterface
        public void chargeNow(String ccNumber, String ccExpiryMonth, String ccExpiryYear, String keyRefId) {
            Log.d(TAG_SECURE_CARD_ENTRY, "Enter "+ "ChargeNow");
            transactionCanBeAborted = true;
            SCEFragment.this.keyRefId = keyRefId;
            showProgress(getString(R.string.progress_processing_secure_card_payment));
            Ingenico.getInstance().payment().registerCallback(SCEFragment.this.keyRefId, callback);
            Log.d(TAG_SECURE_CARD_ENTRY, "Registered for SCE response");
            Payment payment=null;
            if (isCreditSale)
            {
                Log.d(TAG_SECURE_CARD_ENTRY, "Entered credit sale");
                Log.d(TAG_SECURE_CARD_ENTRY, "Amount Total in request::"+creditSaleRequest.getAmount().getTotal());
                 payment=Ingenico.getInstance().payment();
                NativeHelper.processSecureCardEntryCreditSaleTransaction(creditSaleRequest, ccNumber, ccExpiryMonth, ccExpiryYear, payment.new ResultCallback2());
            }
            else if(isCreditAuth) {
                Log.d(TAG_SECURE_CARD_ENTRY, "Entered credit auth");
                Log.d(TAG_SECURE_CARD_ENTRY, "Amount Total in request::"+creditAuthRequest.getAmount().getTotal());
                payment=Ingenico.getInstance().payment();
                NativeHelper.processSecureCardEntryCreditAuthTransaction(creditAuthRequest, ccNumber, ccExpiryMonth, ccExpiryYear, payment.new ResultCallback2());
            }
            else if(isCreditRefund) {
                Log.d(TAG_SECURE_CARD_ENTRY, "Entered credit refund");
                Log.d(TAG_SECURE_CARD_ENTRY, "Amount Total in request::"+creditRefundRequest.getAmount().getTotal());
                payment=Ingenico.getInstance().payment();
                NativeHelper.processSecureCardEntryCreditRefundTransaction(creditRefundRequest, ccNumber, ccExpiryMonth, ccExpiryYear,payment.new ResultCallback2());
            } else {
                Log.d(TAG_SECURE_CARD_ENTRY, "Entered sale");
                Log.d(TAG_SECURE_CARD_ENTRY, "Amount Total in request::"+saleRequest.getAmount().getTotal());
                payment=Ingenico.getInstance().payment();
                NativeHelper.processSecureCardEntryTransaction(saleRequest, ccNumber, ccExpiryMonth, ccExpiryYear,payment.new ResultCallback2());
            }
        }
    }
}

/*
 * Runs the passenger's payment step of a trip: tip selection, the choice of cash, credit or
 * prepaid card, an optional split amount and the card sale itself, then hands off to the signature
 * or receipt screen. All money values live in shared static fields of StaticDeclarations
 * (TOTAL_FARE, PAID_AMOUNT, DUE_AMOUNT, TIP, AMOUNT_TO_CHARGE), and setPaymentAmount turns them
 * into the balance shown on screen. Taps and long taps on every button, including the keys of the
 * tip keypad dialog, go through guiEvents, and the card buttons lead to payWithCard, which starts
 * a sale on either the PclSwiper or the mpos SDK reader. Card results come back through
 * IngenicoCreditSaleTransactionCallbackImpl into ingenicoLogResult, or through
 * handlePclSwipeResponse. Both update the shared totals and report each step to the front seat
 * device as JSON messages sent over backseatServiceMessenger.
 */
package ralleren.bsd.backseat.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import ralleren.bsd.backseat.BuildConfig;
import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.CreditCardType;
import ralleren.bsd.backseat.classes.PclSwiper;
import ralleren.bsd.backseat.classes.TLV;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.classes.Utils;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.dialog.ApplicationSelectionDialog;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * getInstance hands out the instance held in tripPaymentFragment, and the public methods such as
 * postAuthRequest, setPaymentAmount and handlePclSwipeResponse are reached through it from
 * outside. The fragment is the click and long-click listener for its own buttons and for the keys
 * of the tip dialog. As the ApplicationSelectionDialog listener it also receives the card
 * application the passenger picks.
 */
public class TripPaymentFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, ApplicationSelectionDialog.Listener {
    /**
     * TAG serves as the log tag and as the value compared, ignoring case, with
     * StaticDeclarations.fragmentInView. onResume, the failure branch of ingenicoLogResult and the
     * final show in handlePclSwipeResponse only act when the two match, so changing this text
     * changes which screen counts as this one.
     */
    public static String TAG = "Select payment method";

    /**
     * handlePclSwipeResponse builds this text for the PclSwiper result dialog. It is reset to
     * empty at the start of each response and again when that dialog's OK button is pressed, and
     * is appended to one labelled field at a time.
     */
    private String responseMessage = "";

    /**
     * showPaymentSelection, showPostSplitPaymentDialog and ingenicoLogResult start a payment
     * without a tap by calling performClick on ivCreditCardLayout, ivPrepaidCardLayout or
     * btnPaymentType1. The click then goes through onClick and guiEvents like a real tap.
     */
    public LinearLayout ivCreditCardLayout,ivPrepaidCardLayout,llCashButtonLayout;
    private LinearLayout llBtnTip1, llBtnTip2, llBtnTip3,llBtnTipOther;

    private ImageView ivPrepaidCard;
    /**
     * guiEvents reads the chosen tip back from tvBtnTip1..3 by cutting CURRENCY_SYMBOL.length()
     * characters off the front. Their text must therefore be the symbol followed by a plain
     * decimal, which is how calculateTip writes it.
     */
    private TextView tvVoucher, tvCashTitle, tvTotalLbl1, tvTotalVal1, tvTotalVal2, tvBtnTip1, tvBtnTip2, tvBtnTip3, tvOtherTip;
    public Button btnSplitPayment,btnPaymentType1,btnDone2;
    private Button btnTip1, btnTip2, btnTip3,btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9,btnZero,btnDot,btnClear,btnEnter;

    /**
     * Once its text watcher has run, etTipDialogVal holds the currency symbol followed by an
     * amount with two decimals, for example "$4.50". etAmountToCharge holds the bare amount, for
     * example "4.50".
     */
    public EditText etAmountToCharge,etTipDialogVal;

    /**
     * Set by onAttach and cleared by onDetach, so while the fragment is attached it refers to that
     * attached instance.
     */
    public static TripPaymentFragment tripPaymentFragment;

    /**
     * Each dialog is kept in a field so a later call or a button handler can dismiss it.
     * postSplitPaymentDialog, cardResponseDialog and pclCardResponseDialog are built anew on every
     * show. tipDialog is reused until a handler sets it to null.
     */
    public Dialog postSplitPaymentDialog,cardResponseDialog,tipDialog,pclCardResponseDialog;

    public RelativeLayout rlPaymentTypesLayout, rlCashLayout,rlTipLayout;

    /**
     * A Handler made with no arguments binds to the Looper of the thread that constructs the
     * fragment. payWithCard uses it to delay the card sale and to retry while a battery check is
     * running.
     */
    private Handler payWithCardHandler = new Handler();

    /**
     * Holds only the latest pending payWithCard step. Each scheduling first removes the previous
     * runnable, so repeated taps leave at most one sale request waiting.
     */
    private Runnable payWithCardRunnable;

    /**
     * Used by postAuthRequest in the same way payWithCardHandler is used by payWithCard: a short
     * delay before the auth complete request, or a 2 second retry loop while a battery check runs.
     */
    private Handler postAuthRequestHandler = new Handler();

    /**
     * Replaced on each postAuthRequest call after removeCallbacks, so only one auth complete
     * request or retry is ever queued.
     */
    private Runnable postAuthRequestRunnable;

    /**
     * The pending auto-close of cardResponseDialog. It is cancelled when OK is pressed or when a
     * newer response dialog replaces it.
     */
    public TimerTask ingenicoResponseDialogTimerTask;

    /**
     * One Timer per fragment instance, cancelled in onDestroy. A cancelled java.util.Timer throws
     * IllegalStateException on any later schedule call, so this instance cannot show timed
     * response dialogs after that point.
     */
    public Timer ingenicoResponseDialogScheduler = new Timer();

    /**
     * When isAutoPostAuthRequest is true, showPaymentSelection taps the credit card button by
     * itself for a trip whose pay status is "1" and that has a cached transaction id.
     * isAutoPrePaidCardRequest lets it tap the prepaid card button once, and it is set back to
     * false at that moment.
     */
    public boolean isAutoPostAuthRequest = true,isAutoPrePaidCardRequest = false;

    /**
     * Set by the btnPaymentType1 handler just before it calls showPaymentSelection. That call then
     * skips the spoken "select payment method" prompt and clears the flag, so only that one call
     * stays silent.
     */
    private boolean isAutoClickPaymentMethodCall = false;

    // Answers the card reader's application selection with the passenger's choice
    private ApplicationSelectionCallback applicationSelectionCallback;

    /**
     * Lazily creates the shared fragment. onDetach nulls the field, so the next call after a
     * detach builds a fresh instance whose views are not bound until the framework inflates it.
     */
    public static TripPaymentFragment getInstance() {
        if (tripPaymentFragment == null) {
            tripPaymentFragment = new TripPaymentFragment();
        }
        return tripPaymentFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragmnet_trip_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // All view fields are bound here. Most later methods use them directly, so they depend
            // on onViewCreated having run first.
            initializeUXVariables(view);
        } catch (Exception exp) {
            // Any failure is written to the log file, shown as a long toast and sent to logcat
            // instead of crashing the screen; most methods below follow this same pattern.
            String err = "[Exception in TripPaymentFragment:onViewCreated] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            Log.d("Backseat", err);
        }
    }

    /**
     * Resets the screen each time it comes to the front, but only when
     * StaticDeclarations.fragmentInView names this fragment. The order matters. The balance is
     * recomputed first, then one of three screens is chosen: signature, tip selection or payment
     * selection. Last, the trip detail panel is switched to show the paid and due amounts.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
            // Routes speech to the loudspeaker when no wired headset is plugged in. It also does
            // so when the swiper setup has finished and no battery check is running, whether or
            // not a headset is in.
            if(!StaticDeclarations.audioManager.isWiredHeadsetOn() || (StaticDeclarations.IS_SWIPER_SETUP_COMPLETED && !StaticDeclarations.isBatteryCheckCall))
                StaticFunctions.setLoudSpeaker(true);
            try {

                // While the signature or receipt activity still exists (their static references
                // are non-null), the whole reset is skipped, so returning here does not redraw the
                // payment flow on top of them.
                if (CaptureSignature.captureSignatureActivity == null && ReceiptActivity.receiptActivity == null) {
                    StaticDeclarations.GLOBAL_CONTEXT = getActivity();

                    // Clearing this forces the next payWithCard on the mpos reader to go through
                    // MainActivity.maintainIngenicoSession rather than starting a sale at once.
                    StaticDeclarations.isSessionRenewed = false;

                    if (StaticDeclarations.tripData == null)
                        StaticDeclarations.tripData = new TripData();

                    // Restores the tip saved on the trip, so a tip chosen before leaving this
                    // screen is still counted in the amounts below.
                    StaticDeclarations.TIP = StaticDeclarations.tripData.getCurrentTip();

                    TripDetailFragment.getInstance().updateTripDetail();

                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                    }

                    rlCashLayout.setVisibility(View.GONE);
                    rlPaymentTypesLayout.setVisibility(View.VISIBLE);

                    btnTip1.setText(StaticDeclarations.tip1);
                    btnTip2.setText(StaticDeclarations.tip2);
                    btnTip3.setText(StaticDeclarations.tip3);

                    // Runs before the branch below so that DUE_AMOUNT is current when the
                    // signature case copies it into PAID_AMOUNT. onResume is on the UI thread, and
                    // runOnUiThread there runs the work at once.
                    setPaymentAmount();

                    // With no ITC_DIM_ADDRESS and a trip that needs a signature, the whole due
                    // amount is booked as paid and the signature screen opens. Example: TOTAL_FARE
                    // 30.00 and PAID_AMOUNT 0 give DUE_AMOUNT 30.00. PAID_AMOUNT becomes 30.00,
                    // and the second setPaymentAmount brings DUE_AMOUNT to 0.00.
                    if ((AppConstants.ITC_DIM_ADDRESS == null) && (StaticDeclarations.tripData != null && StaticDeclarations.tripData.isSignatureRequired())) {
                        rlPaymentTypesLayout.setVisibility(View.GONE);
                        StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", StaticDeclarations.DUE_AMOUNT));
                        setPaymentAmount();
                        showSignatureScreen();
                    } else if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.isTipApplicable()) {
                        showTipORPaymentSelection();
                    } else {
                        showPaymentSelection();
                    }

                    // Hides the inquiry response text and shows the paid and balance labels that
                    // setPaymentAmount fills in.
                    if ((TripDetailFragment.getInstance() != null) &&
                            TripDetailFragment.getInstance().tvTripDetailInquiryResponse != null) {
                        TripDetailFragment.getInstance().tvTripDetailInquiryResponse.setVisibility(View.INVISIBLE);
                        TripDetailFragment.getInstance().tvTripDetailAmountPaidLbl.setVisibility(View.VISIBLE);
                        TripDetailFragment.getInstance().tvTripDetailAmountPaidVal.setVisibility(View.VISIBLE);
                        TripDetailFragment.getInstance().tvTripDetailBalDueLbl.setVisibility(View.VISIBLE);
                        TripDetailFragment.getInstance().tvTripDetailBalDueVal.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception exp) {
                String err = "[Exception in TripPaymentFragment:onResume] \n[" + exp.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                Log.d("Backseat", err);
            }
        }
    }

    /**
     * Completes an earlier authorization for the full due amount on the mpos reader, on the UI
     * thread. If the reader is not connected or not set up,
     * MainActivity.ingenicoConnectionOrLoginIssue handles it. If a battery check is running, the
     * method calls itself again every 2 seconds until the check is over.
     */
    public void postAuthRequest() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (StaticDeclarations.IS_INGENICO_CONNECTED && StaticDeclarations.IS_SWIPER_SETUP_COMPLETED) {
                        if (!StaticDeclarations.isBatteryCheckCall) {
                            Log.v(TAG,"AUTH COMPLETE");
                            // Closes any loading or waiting dialog left by an earlier step before
                            // opening the "Processing Auth Complete" one, so only one progress
                            // dialog is on screen.
                            StaticDeclarations.ingenicoSdk.onLoadingFinish();
                            StaticDeclarations.ingenicoSdk.ingenicoWaitingDialogFinish();

                            StaticDeclarations.ingenicoSdk.onLoadingStart("Processing Auth Complete...", true);

                            // Drops any earlier pending auth request or retry before a new one is
                            // queued. Two taps therefore send a single request.
                            postAuthRequestHandler.removeCallbacks(postAuthRequestRunnable);
                            postAuthRequestRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    postAuthRequestHandler.removeCallbacks(postAuthRequestRunnable);

                                    // With a wired headset in, speech goes back to the headset
                                    // while the reader works.
                                    if (StaticDeclarations.audioManager.isWiredHeadsetOn())
                                        StaticFunctions.setLoudSpeaker(false);

                                    // The auth is completed for the whole DUE_AMOUNT; any split
                                    // amount in AMOUNT_TO_CHARGE is overwritten here.
                                    StaticDeclarations.AMOUNT_TO_CHARGE = StaticDeclarations.DUE_AMOUNT;

                                    // Amounts go to the SDK in whole cents, with the tip sent
                                    // apart from the base. Example: due 23.50 with TIP 3.50 gives
                                    // 2350 cents in total, a base of 2000 and a tip of 350.
                                    int amntInCents = (int) Math.round(StaticDeclarations.AMOUNT_TO_CHARGE * 100);
                                    int tipInCents = (int) Math.round(StaticDeclarations.TIP * 100);

                                    // The request carries the cached transaction id of the earlier
                                    // authorization and the vehicle's current longitude and
                                    // latitude. The result goes to MainActivity's
                                    // creditSaleTransactionCallback, not to this fragment's
                                    // callback class.
                                    Ingenico.getInstance().payment().processCreditAuthCompleteTransaction(
                                            StaticDeclarations.ingenicoSdk.getCreditAuthCompleteTransactionRequest(
                                                    StaticDeclarations.tripData.getCachedTransactionId(),
                                                    String.valueOf(MainActivity.getInstance().currentLongitude),
                                                    String.valueOf(MainActivity.getInstance().currentLatitude),
                                                    amntInCents,
                                                    amntInCents - tipInCents,
                                                    tipInCents,
                                                    0
                                            ), MainActivity.getInstance().creditSaleTransactionCallback
                                    );

                                    StaticFunctions.WriteinLogFile("Ingenico Transactions",
                                            StaticDeclarations.tripData == null ? "" : "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    Post-Auth request: " + (float) amntInCents / 100 + "\n"
                                    );
                                    Log.v(TAG, "auth complete request sent");
                                }
                            };
                            // The request is sent 100 ms after the loading dialog is started, in a
                            // separate message on the handler's queue.
                            postAuthRequestHandler.postDelayed(postAuthRequestRunnable, 100);
                        } else {
                            // Battery check branch: the runnable only calls postAuthRequest again.
                            // The method keeps polling every 2 seconds behind a "Please wait"
                            // dialog until isBatteryCheckCall turns false or the connection check
                            // fails.
                            postAuthRequestHandler.removeCallbacks(postAuthRequestRunnable);
                            postAuthRequestRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    postAuthRequest();
                                }
                            };
                            StaticDeclarations.ingenicoSdk.onLoadingStart("Please wait", true);
                            postAuthRequestHandler.postDelayed(postAuthRequestRunnable, 2000);
                        }
                    } else
                        MainActivity.getInstance().ingenicoConnectionOrLoginIssue();
                } catch (Exception exp) {
                    String err = "[Exception in TripPaymentFragment:postAuthRequest] \n[" + exp.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
                    StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                    Log.d("Backseat", err);
                }
            }
        });
    }

    /**
     * Chooses between the tip screen and payment selection on the UI thread. The tip screen only
     * appears while nothing has been paid yet, so a trip that is partly paid goes straight to the
     * payment choices.
     */
    private void showTipORPaymentSelection() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    rlCashLayout.setVisibility(View.GONE);

                    // PAID_AMOUNT is compared with exactly 0. Any earlier partial payment skips
                    // the tip screen.
                    if (StaticDeclarations.PAID_AMOUNT == 0) {
                        rlPaymentTypesLayout.setVisibility(View.GONE);
                        rlTipLayout.setVisibility(View.VISIBLE);
                        BackSeatStatus.statusMsg = "Tip Selection Screen";

                        // Highlights in green the button whose preset matches the tip state saved
                        // on the trip. Example: a saved state equal to StaticDeclarations.tip2
                        // turns the second button green and the others yellow. "Other" matches
                        // ignoring case. Any other state, including an empty one, leaves all four
                        // yellow.
                        if (StaticDeclarations.tripData != null) {
                            if (StaticDeclarations.tripData.getTipState().equals(StaticDeclarations.tip1))
                                tipButtonDrawable(R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow);
                            else if (StaticDeclarations.tripData.getTipState().equals(StaticDeclarations.tip2))
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow);
                            else if (StaticDeclarations.tripData.getTipState().equals(StaticDeclarations.tip3))
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow);
                            else if (StaticDeclarations.tripData.getTipState().equalsIgnoreCase("Other"))
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green);
                            else
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow);
                        }

                        // The spoken prompt is skipped while the receipt or signature activity
                        // exists, so it does not talk over those screens.
                        if (ReceiptActivity.receiptActivity == null && CaptureSignature.captureSignatureActivity == null) {
                            StaticFunctions.normalTextToSpeech(getString(R.string.please_enter_tip_amount));
                        }
                    } else {
                        showPaymentSelection();
                    }

                    // Runs in both branches, so the tip buttons always show amounts based on the
                    // current fare.
                    calculateTip();
                } catch (Exception exp) {
                    String err = "[Exception in TripPaymentFragment:showTipORPaymentSelection] \n[" + exp.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
                    StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Decides what the payment area shows. Voucher trips hide all choices. Trips with pay status
     * "2" go back home. Prepay and auth complete trips start the credit flow by themselves. A
     * prepaid card balance shows the prepaid option. Otherwise the standard choices are shown and
     * spoken. Every path except voucher and home ends with the tip layout hidden and the payment
     * types shown.
     */
    public void showPaymentSelection() {
        try {
            // A payment method counts as voucher when it contains "Voucher", or when it ends in
            // "-V" but not in "R-V". Example: "ACCT-V" is a voucher; "CR-V" is not.
            if (StaticDeclarations.tripData != null &&
                    (StaticDeclarations.tripData.getPaymentMethod().contains("Voucher") ||
                            (StaticDeclarations.tripData.getPaymentMethod().endsWith("-V") &&
                                    !StaticDeclarations.tripData.getPaymentMethod().endsWith("R-V")))) {
                tvVoucher.setVisibility(View.VISIBLE);
                // Tells the front seat device that the trip is settled by voucher. No card or cash
                // step follows on this screen.
                sendPaymentMethodToFrontSeat("Voucher");

                rlPaymentTypesLayout.setVisibility(View.GONE);
                rlCashLayout.setVisibility(View.GONE);
                MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                rlTipLayout.setVisibility(View.GONE);
            } else {
                tvVoucher.setVisibility(View.GONE);
                // Pay status "2" is the value ingenicoLogResult sets after a successful prepay
                // sale, so the trip is treated as settled and the home screen is shown.
                if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTripPayStatus().equals("2")) {
                    MainActivity.getInstance().showFragment(HomeFragment.TAG);
                } else {
                    // For a prepay sale the amount to charge is the prepay amount plus the current
                    // tip. Example: 20.00 prepay with a 3.00 tip charges 23.00. The credit button
                    // is then tapped in code unless a credit request is already open.
                    if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                        if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0)
                            StaticDeclarations.AMOUNT_TO_CHARGE =
                                    StaticDeclarations.tripData.getPrePaySaleAmount() + StaticDeclarations.TIP;
                        setPaymentAmount();
                        if (!StaticDeclarations.IS_CREDIT_CARD_REQUEST) {
                            // performClick goes through onClick, so whether guiEvents starts the
                            // card request or only speaks the button's name follows
                            // IS_ACCESSIBILITY_MODE.
                            ivCreditCardLayout.performClick();
                        }
                    }

                    // Pay status "1" with a cached transaction id hides the prepaid option. If
                    // isAutoPostAuthRequest allows it and no credit request is open, the credit
                    // button is tapped in code.
                    if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTripPayStatus().equals("1") && !StaticDeclarations.tripData.getCachedTransactionId().isEmpty()) {
                        ivPrepaidCardLayout.setVisibility(View.GONE);
                        if (!StaticDeclarations.IS_CREDIT_CARD_REQUEST && isAutoPostAuthRequest)
                            ivCreditCardLayout.performClick();
                    } else {
                        // The prepaid option is offered only when the trip has a card balance
                        // above zero and nothing has been paid yet.
                        if (StaticDeclarations.tripData != null
                                && StaticDeclarations.tripData.getCardBalance() > 0
                                && StaticDeclarations.PAID_AMOUNT == 0) {

                            // With no icon link the bundled prepaid image is used. Otherwise Glide
                            // loads the link without animation and caches it on disk in every
                            // form.
                            if (StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK.isEmpty()) {
                                ivPrepaidCard.setImageResource(R.drawable.prepaid);
                            } else {
                                Glide.with(getActivity())
                                        .load(StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK)
                                        .dontAnimate()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(ivPrepaidCard);
                            }

                            ivPrepaidCardLayout.setVisibility(View.VISIBLE);

                            // The prepaid flow starts by itself only once: when no final sale
                            // response is stored yet and isAutoPrePaidCardRequest is set. The flag
                            // is cleared before the tap, so a later call does not repeat it.
                            if (StaticDeclarations.tripData.getFinalSaleResponse().isEmpty()
                                    && isAutoPrePaidCardRequest) {
                                isAutoPrePaidCardRequest = false;
                                ivPrepaidCardLayout.performClick();
                            } else {
                                // Reached on every call in which the automatic prepaid tap does
                                // not happen, including when isAutoPrePaidCardRequest is simply
                                // false.
                                StaticFunctions.showToast("Auto perform failed", Toast.LENGTH_LONG);
                            }
                        } else {

                            // A card balance of exactly 0 hides the prepaid option. A negative
                            // balance leaves its visibility as it was.
                            if (StaticDeclarations.tripData != null
                                    && StaticDeclarations.tripData.getCardBalance() == 0)
                                ivPrepaidCardLayout.setVisibility(View.GONE);

                            rlCashLayout.setVisibility(View.GONE);
                            BackSeatStatus.statusMsg = "Payment Selection";

                            // The prompt is spoken unless btnPaymentType1 set
                            // isAutoClickPaymentMethodCall. That flag is consumed here, so the
                            // next call speaks again.
                            if(!isAutoClickPaymentMethodCall)
                                StaticFunctions.normalTextToSpeech(getString(R.string.payment_select_payment_method));
                            else
                                isAutoClickPaymentMethodCall = false;
                        }
                    }
                    rlTipLayout.setVisibility(View.GONE);
                    rlPaymentTypesLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:showPaymentSelection] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    /**
     * Fills the three percentage tip buttons with money amounts and the "Other" button with either
     * the custom tip or a placeholder. The base is either the fare alone or the total fare minus
     * the current tip, chosen by CalculateTipByFareOnly. A prepay trip uses its prepay amount plus
     * the current extra for both bases.
     */
    public void calculateTip() {
        try {
            // A first preset of "0%" relabels the buttons 15%, 20% and 25% and makes them neither
            // enabled nor clickable, so those amounts are shown but cannot be picked. The other
            // branch only re-enables them and does not restore clickability.
            if(StaticDeclarations.tip1.equalsIgnoreCase("0%")){
                btnTip1.setText("15%");
                btnTip2.setText("20%");
                btnTip3.setText("25%");

                llBtnTip1.setEnabled(false);
                llBtnTip1.setClickable(false);
                llBtnTip2.setEnabled(false);
                llBtnTip2.setClickable(false);
                llBtnTip3.setEnabled(false);
                llBtnTip3.setClickable(false);
            }else{
                llBtnTip1.setEnabled(true);
                llBtnTip2.setEnabled(true);
                llBtnTip3.setEnabled(true);
            }

            // Returns early when the tip views are not bound yet. The enabling above still
            // applies.
            if (tvBtnTip1 == null || tvBtnTip2 == null || tvBtnTip3 == null || tvOtherTip == null) return;

            // Fare-only base: FARE_UPDATE parsed as a number (0.0 if it does not parse) minus
            // DISCOUNT, rounded to two decimals through a US-locale format and parse. Example:
            // FARE_UPDATE "20.00" and DISCOUNT 2.00 give 18.00.
            double fareDue = Double.parseDouble(String.format(Locale.US, "%.2f",(StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) ? (StaticDeclarations.tripData.getPrePaySaleAmount() + StaticDeclarations.tripData.getCurrentExtra()) : Utils.tryParseDouble(StaticDeclarations.FARE_UPDATE, 0.0) - StaticDeclarations.DISCOUNT));

            // Total base: TOTAL_FARE minus the tip already applied, so a selected tip is not
            // counted in its own base. Example: TOTAL_FARE 23.00 with TIP 3.00 gives 20.00.
            double totalFareDue = Double.parseDouble(String.format(Locale.US, "%.2f",(StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) ? (StaticDeclarations.tripData.getPrePaySaleAmount() + StaticDeclarations.tripData.getCurrentExtra()) : StaticDeclarations.TOTAL_FARE - StaticDeclarations.TIP));

            // The percentage comes from the button label before the "%". Example: "15%" on a base
            // of 18.00 gives 18.00 × 15 / 100 = 2.70. It is passed through
            // Utils.roundDownDecimalFormatter and shown as the currency symbol plus "2.70".
            tvBtnTip1.setText(String.format(Locale.US, "%s%.2f",
                    StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(
                            (StaticDeclarations.CalculateTipByFareOnly ? fareDue : totalFareDue) *
                                    Float.parseFloat(btnTip1.getText().toString().split("%")[0]) / 100)));

            tvBtnTip2.setText(String.format(Locale.US, "%s%.2f",
                    StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(
                            (StaticDeclarations.CalculateTipByFareOnly ? fareDue : totalFareDue) *
                                    Float.parseFloat(btnTip2.getText().toString().split("%")[0]) / 100)));

            tvBtnTip3.setText(String.format(Locale.US, "%s%.2f",
                    StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(
                            (StaticDeclarations.CalculateTipByFareOnly ? fareDue : totalFareDue) *
                                    Float.parseFloat(btnTip3.getText().toString().split("%")[0]) / 100)));

            // For a custom tip the "Other" button shows its amount. Otherwise it shows "$$$" when
            // the currency symbol is "$", or the bare symbol for any other currency.
            if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTipState().equalsIgnoreCase("Other")) {
                tvOtherTip.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(StaticDeclarations.TIP)));
            } else {
                if (StaticDeclarations.CURRENCY_SYMBOL.equals("$"))
                    tvOtherTip.setText("$$$");
                else
                    tvOtherTip.setText(StaticDeclarations.CURRENCY_SYMBOL);
            }
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:calculateTip] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    /**
     * Sets the backgrounds of the four tip buttons in order: tip1, tip2, tip3, then Other. Callers
     * pass button_green for the selected one and button_yellow for the rest.
     */
    private void tipButtonDrawable(int tipBtn1, int tipBtn2, int tipBtn3, int tipBtn4) {
        try {
            // setBackground exists from API level 16. Older versions fall back to the deprecated
            // setBackgroundDrawable, which does the same job.
            if (Build.VERSION.SDK_INT >= 16) {
                llBtnTip1.setBackground(ContextCompat.getDrawable(getActivity(), tipBtn1));
                llBtnTip2.setBackground(ContextCompat.getDrawable(getActivity(), tipBtn2));
                llBtnTip3.setBackground(ContextCompat.getDrawable(getActivity(), tipBtn3));
                llBtnTipOther.setBackground(ContextCompat.getDrawable(getActivity(), tipBtn4));
            } else {
                llBtnTip1.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), tipBtn1));
                llBtnTip2.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), tipBtn2));
                llBtnTip3.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), tipBtn3));
                llBtnTipOther.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), tipBtn4));
            }
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:tipButtonDrawable] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    /**
     * Registers this instance as the shared one when the framework attaches it, replacing any
     * instance getInstance made before.
     */
    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            tripPaymentFragment = this;
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:onAttach] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the pending response dialog auto-close. Afterwards this Timer accepts no new
        // tasks.
        ingenicoResponseDialogScheduler.cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Clearing the shared field makes the next getInstance create a new fragment instead of
        // returning this detached one.
        try {
            super.onDetach();
            tripPaymentFragment = null;
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:onDetach] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    /**
     * Binds every view field from the inflated layout, then installs the listeners.
     */
    private void initializeUXVariables(View view) {
        try {
            rlPaymentTypesLayout = view.findViewById(R.id.rlPaymentTypesLayout);
            rlCashLayout = view.findViewById(R.id.rlCashLayout);
            rlTipLayout = view.findViewById(R.id.rlTipLayout);

            llCashButtonLayout = view.findViewById(R.id.llCashButtonLayout);
            ivCreditCardLayout = view.findViewById(R.id.llCreditCardLayout);
            ivPrepaidCardLayout = view.findViewById(R.id.llPrepaidCreditCardLayout);
            ivPrepaidCard = view.findViewById(R.id.ivPrepaidCard);

            btnPaymentType1 = view.findViewById(R.id.btnPaymentType1);

            btnDone2 = view.findViewById(R.id.btnDone2);
            btnSplitPayment =  view.findViewById(R.id.btnSplitPayment);

            tvCashTitle = view.findViewById(R.id.tvCashTitle);
            tvTotalLbl1 = view.findViewById(R.id.tvTotalLbl1);
            tvTotalVal1 = view.findViewById(R.id.tvTotalVal1);
            tvTotalVal2 = view.findViewById(R.id.tvTotalVal2);

            llBtnTip1 = view.findViewById(R.id.llBtnTip1);
            // The id is spelled llbtnTip2 here and in the matching case of guiEvents. Both must
            // change together or the second tip button stops working.
            llBtnTip2 = view.findViewById(R.id.llbtnTip2);
            llBtnTip3 = view.findViewById(R.id.llBtnTip3);
            llBtnTipOther = view.findViewById(R.id.rlBtnTipOther);

            btnTip1 = view.findViewById(R.id.btnTip1);
            btnTip2 = view.findViewById(R.id.btnTip2);
            btnTip3 = view.findViewById(R.id.btnTip3);

            tvBtnTip1 = view.findViewById(R.id.tvBtnTip1);
            tvBtnTip2 = view.findViewById(R.id.tvBtnTip2);
            tvBtnTip3 = view.findViewById(R.id.tvBtnTip3);
            tvOtherTip = view.findViewById(R.id.tvOtherTip);

            tvVoucher = view.findViewById(R.id.tvVoucher);

            // Listeners are installed only after all fields are bound, because clickListener reads
            // them.
            clickListener();
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:initializeUXVariables] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            Log.d("Backseat", err);
        }
    }

    /**
     * Every payment and tip button gets both a click and a long-click listener pointing at this
     * fragment. Which of the two acts and which only speaks is decided in onClick and onLongClick.
     */
    private void clickListener() {
        try {
            llCashButtonLayout.setOnClickListener(this);
            ivCreditCardLayout.setOnClickListener(this);
            ivPrepaidCardLayout.setOnClickListener(this);
            btnPaymentType1.setOnClickListener(this);
            btnDone2.setOnClickListener(this);
            btnSplitPayment.setOnClickListener(this);

            llBtnTip1.setOnClickListener(this);
            llBtnTip2.setOnClickListener(this);
            llBtnTip3.setOnClickListener(this);
            llBtnTipOther.setOnClickListener(this);

            llCashButtonLayout.setOnLongClickListener(this);
            ivCreditCardLayout.setOnLongClickListener(this);
            ivPrepaidCardLayout.setOnLongClickListener(this);
            btnPaymentType1.setOnLongClickListener(this);
            btnDone2.setOnLongClickListener(this);
            btnSplitPayment.setOnLongClickListener(this);

            llBtnTip1.setOnLongClickListener(this);
            llBtnTip2.setOnLongClickListener(this);
            llBtnTip3.setOnLongClickListener(this);
            llBtnTipOther.setOnLongClickListener(this);
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:clickListener] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            Log.d("Backseat", err);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // In accessibility mode a normal tap only speaks what the button does, and the long
            // press acts. Outside that mode the tap acts and the long press speaks.
            if (StaticDeclarations.IS_ACCESSIBILITY_MODE)
                guiEvents(view, false);
            else
                guiEvents(view, true);
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:onClick] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            Log.d("Backseat", err);
        }
    }

    /**
     * Mirror of onClick. Returning true consumes the long press, so Android does not also deliver
     * a click for it.
     */
    @Override
    public boolean onLongClick(View view) {
        if (StaticDeclarations.IS_ACCESSIBILITY_MODE)
            guiEvents(view, true);
        else
            guiEvents(view, false);
        return true;
    }

    /**
     * One switch over the view id for every button on the screen and in the tip dialog. isPressed
     * true runs the action; false speaks a description for accessibility. Tip dialog keys only
     * have views while tipDialog has been built. Any exception is caught once around the whole
     * switch, apart from the inner catches below.
     */
    private void guiEvents(View view, boolean isPressed) {
        try {
            switch (view.getId()) {
                case R.id.llBtnTip1:
                    if (isPressed) {
                        try {
                            tipButtonDrawable(R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow);
                            // Reads back the amount calculateTip printed and rounds it to cents.
                            // Example: "$2.70" minus the one-character symbol is "2.70", × 100 =
                            // 270.0, rounded 270, then 270 / 100 = 2.70 becomes TIP.
                            double tipAmount = Math.round((Double.parseDouble(tvBtnTip1.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length()))) * 100);
                            StaticDeclarations.TIP = tipAmount / 100;
                            // The tip state stores the preset label, such as tip1's text.
                            // showTipORPaymentSelection compares it later to pick the green
                            // button.
                            StaticDeclarations.tripData.setTipState(StaticDeclarations.tip1);
                            StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                            StaticDeclarations.isUserSelectedTip = true;
                            // Order matters. The front seat device gets the new tip first, then
                            // the trip detail panel is redrawn, then showPaymentSelection moves
                            // on. For a prepay trip that recomputes AMOUNT_TO_CHARGE with the new
                            // TIP.
                            sendTipUpdateToFrontSeat();
                            TripDetailFragment.getInstance().updateTripDetail();
                            showPaymentSelection();
                        } catch (Exception exp) {
                            String err = "[Exception in TripPaymentFragment:btnTip1] \n[" + exp.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
                            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.tip1 + getString(R.string.payment_tip1_value));
                    }
                    break;

                case R.id.llbtnTip2:
                    if (isPressed) {
                        try {
                            tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow);
                            double tipAmount = Math.round((Double.parseDouble(tvBtnTip2.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length()))) * 100);
                            StaticDeclarations.TIP = tipAmount / 100;
                            StaticDeclarations.tripData.setTipState(StaticDeclarations.tip2);
                            StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                            StaticDeclarations.isUserSelectedTip = true;
                            sendTipUpdateToFrontSeat();
                            TripDetailFragment.getInstance().updateTripDetail();
                            showPaymentSelection();
                        } catch (Exception exp) {
                            String err = "[Exception in TripPaymentFragment:btnTip2] \n[" + exp.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
                            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                            exp.printStackTrace();
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.tip2 + getString(R.string.payment_tip1_value));
                    }
                    break;

                case R.id.llBtnTip3:
                    if (isPressed) {
                        try {
                            tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow);
                            double tipAmount = Math.round((Double.parseDouble(tvBtnTip3.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length()))) * 100);
                            StaticDeclarations.TIP = tipAmount / 100;
                            StaticDeclarations.tripData.setTipState(StaticDeclarations.tip3);
                            StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                            StaticDeclarations.isUserSelectedTip = true;
                            sendTipUpdateToFrontSeat();
                            TripDetailFragment.getInstance().updateTripDetail();
                            showPaymentSelection();
                        } catch (Exception exp) {
                            String err = "[Exception in TripPaymentFragment:btnTip3] \n[" + exp.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
                            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.tip3 + getString(R.string.payment_tip1_value));
                    }
                    break;

                // Only highlights "Other" and opens the keypad dialog. The tip is stored when
                // btnEnter is pressed.
                case R.id.rlBtnTipOther:
                    if (isPressed) {
                        tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green);
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_dialog));
                        showCustomTipDialog();
                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Other button, long click to edit tip.");
                    }
                    break;

                case R.id.btnDot:
                    if (isPressed) {
                        // Only one decimal point is allowed. The text watcher then moves the point
                        // so that exactly two decimals remain.
                        if (etTipDialogVal.getText().toString().contains(".")) {
                            StaticFunctions.showToast("second decimal not allowed", Toast.LENGTH_LONG);
                        } else {
                            etTipDialogVal.append(btnDot.getText().toString());
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_dot));
                    }

                    break;
                // Removes the last character only when more than one is present and speaks what
                // was removed. The text watcher then shifts the point back. Example: "$12.34"
                // becomes "$12.3", which the watcher turns into "$1.23".
                case R.id.btnClear:
                    if (isPressed) {
                        String tipValue = etTipDialogVal.getText().toString();
                        if (tipValue.length() > 1) {
                            StaticFunctions.accessibilityTextToSpeech(tipValue.substring(tipValue.length() - 1) + ", removed,");
                            tipValue = tipValue.substring(0, tipValue.length() - 1);
                            etTipDialogVal.setText(tipValue);
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_clear));
                    }

                    break;
                case R.id.btnEnter:
                    try {
                        if (isPressed) {
                            // Nothing happens on an empty field. For a field longer than one
                            // character, the text after the currency symbol is read and rounded to
                            // cents into TIP. Otherwise TIP keeps its earlier value.
                            if (!etTipDialogVal.getText().toString().isEmpty()) {
                                if (etTipDialogVal.getText().toString().length() > 1) {
                                    double tipAmount = Math.round((Double.parseDouble(etTipDialogVal.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length()))) * 100);
                                    StaticDeclarations.TIP = tipAmount / 100;
                                }

                                // A positive tip is checked against the trip's maximum before it
                                // is accepted. Zero or less is treated as a skip.
                                if (StaticDeclarations.TIP > 0) {
                                    boolean proceedToPayment = true;

                                    // With a percentage maximum the limit uses the same base rule
                                    // as calculateTip. Example: total fare 43.00 with current tip
                                    // 3.00 gives a base of 40.00; a 20 % maximum gives 8.00. A tip
                                    // of 9.00 is refused with a toast and the dialog stays open.
                                    if (StaticDeclarations.tripData.isMaxTipInPercentage()) {
                                        double tipBase = StaticDeclarations.CalculateTipByFareOnly
                                                ? Utils.tryParseDouble(StaticDeclarations.FARE_UPDATE, 0.0) - StaticDeclarations.DISCOUNT
                                                : StaticDeclarations.TOTAL_FARE - StaticDeclarations.tripData.getCurrentTip();
                                        double tipInAmount = Double.valueOf(String.format(Locale.US, "%.2f", tipBase * StaticDeclarations.tripData.getMaxTip() / 100));

                                        if (StaticDeclarations.TIP > tipInAmount) {
                                            MainActivity.getInstance().showCustomToast("Entered Tip Amount is greater than Allowed Tip Amount: " + StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", tipInAmount), -1, true);
                                            proceedToPayment = false;
                                        }
                                    } else {
                                        // Otherwise the maximum is an absolute amount compared
                                        // directly with TIP. Example: a maximum of 10 refuses
                                        // 10.01.
                                        if (StaticDeclarations.TIP > StaticDeclarations.tripData.getMaxTip()) {
                                            MainActivity.getInstance().showCustomToast("Entered Tip Amount is greater than Allowed Tip Amount: " + StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", StaticDeclarations.tripData.getMaxTip()), -1, true);
                                            proceedToPayment = false;
                                        }
                                    }

                                    // An accepted tip is stored as state "Other", sent to the
                                    // front seat device and shown in the trip detail. The keypad
                                    // is reset to zero and the dialog is dropped, so the next
                                    // "Other" tap builds a new one.
                                    if (proceedToPayment) {
                                        StaticDeclarations.tripData.setTipState("Other");
                                        StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                        StaticDeclarations.isUserSelectedTip = true;
                                        sendTipUpdateToFrontSeat();
                                        TripDetailFragment.getInstance().updateTripDetail();
                                        etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + "0.00");
                                        tipDialog.dismiss();
                                        tipDialog = null;
                                        showPaymentSelection();
                                    }
                                } else {
                                    // Skip branch: the dialog closes, TIP is set to 0.0 and the
                                    // tip state is cleared. The trip's stored current tip is not
                                    // changed here.
                                    tipDialog.dismiss();
                                    tipDialog = null;
                                    StaticDeclarations.TIP = 0.0;
                                    StaticDeclarations.tripData.setTipState("");
                                    sendTipUpdateToFrontSeat();
                                    TripDetailFragment.getInstance().updateTripDetail();
                                    etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + "0.00");
                                    showPaymentSelection();
                                }
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_done));

                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                    break;
                // Each digit key appends its label, and the text watcher shifts the digits so the
                // new digit becomes the last cent. Example: "$0.05" plus "7" gives "$0.057", which
                // the watcher rewrites to "$0.57".
                case R.id.btn2:
                    if (isPressed)
                        etTipDialogVal.append(btn2.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val2));
                    }
                    break;
                case R.id.btn1:
                    if (isPressed)
                        etTipDialogVal.append(btn1.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val1));
                    }
                    break;
                case R.id.btnZero:
                    if (isPressed)
                        etTipDialogVal.append(btnZero.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val0));
                    }
                    break;
                case R.id.btn9:
                    if (isPressed) {
                        etTipDialogVal.append(btn9.getText().toString());
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val9));
                    }
                    break;
                case R.id.btn8:
                    if (isPressed)
                        etTipDialogVal.append(btn8.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val8));
                    }
                    break;
                case R.id.btn7:
                    if (isPressed)
                        etTipDialogVal.append(btn7.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val7));
                    }
                    break;
                case R.id.btn6:
                    if (isPressed)
                        etTipDialogVal.append(btn6.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val6));
                    }
                    break;
                case R.id.btn4:
                    if (isPressed)
                        etTipDialogVal.append(btn4.getText().toString());

                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val4));
                    }
                    break;
                // Closes the keypad without changing TIP and resets the shown value. The dialog
                // field is set to null, so the next open builds a new dialog.
                case R.id.iv_close:
                    if (isPressed) {
                        tipDialog.dismiss();
                        tipDialog = null;
                        etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + "0.00");
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_cancel));
                    }
                    break;
                case R.id.btn3:
                    if (isPressed)
                        etTipDialogVal.append(btn3.getText().toString());

                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val3));
                    }
                    break;
                case R.id.btn5:
                    if (isPressed)
                        etTipDialogVal.append(btn5.getText().toString());

                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val5));
                    }
                    break;
                // Returns from the amount view to the payment choices and ends any prepaid
                // request. The flag set here silences the spoken prompt for this one call.
                case R.id.btnPaymentType1:
                    if (isPressed) {
                        rlCashLayout.setVisibility(View.GONE);
                        StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                        MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                        isAutoClickPaymentMethodCall = true;
                        showPaymentSelection();
                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Payment method button, long click to activate");
                    }
                    break;

                case R.id.llCashButtonLayout:
                    if (isPressed) {
                        // A prepay trip cannot be paid in cash here; the cash button sends it to
                        // the home screen instead.
                        if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                            MainActivity.getInstance().showFragment(HomeFragment.TAG);
                        } else {
                            cashButtonClicked();
                            sendPaymentMethodToFrontSeat(StaticDeclarations.selectedPaymentMethod);
                            // When USB support is built in and there is no ITC_DIM_ADDRESS, the
                            // receipt opens at once. Otherwise the front seat device is told that
                            // a cash payment is complete for the due amount, with no card data,
                            // "Cash" in the card type slot and transaction id "0".
                            if (BuildConfig.Allow_USB_Support && AppConstants.ITC_DIM_ADDRESS == null) {
                                String confirmNumber = StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1";
                                showPaymentReceipt(confirmNumber, "");
                            } else {
                                sendPaymentProcessingToFrontSeat(false, true, 0.0f, 0.0f, StaticDeclarations.DUE_AMOUNT, "",
                                        StaticDeclarations.tripData.getCardExpiry(), StaticDeclarations.tripData.getPaymentMethod(),
                                        "Cash", "0", "", "");
                            }
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Cash button, long click to activate");
                    }
                    break;

                case R.id.llCreditCardLayout:
                    if (isPressed) {
                        // Starts only when no credit request is open, or when the swipe overlay
                        // has been hidden, so a request can be started again after its overlay has
                        // closed.
                        if (!StaticDeclarations.IS_CREDIT_CARD_REQUEST || MainActivity.getInstance().swipeOverlay.getVisibility() == View.GONE) {
                            rlPaymentTypesLayout.setVisibility(View.GONE);
                            MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                            rlCashLayout.setVisibility(View.VISIBLE);

                            // Reuses the cash layout to show the amount to be charged. That is
                            // AMOUNT_TO_CHARGE when positive (a split or prepay amount), else
                            // DUE_AMOUNT.
                            tvCashTitle.setText(getString(R.string.amount_to_pay_with_credit_card));
                            tvTotalLbl1.setText(getString(R.string.dialog_charge_credit_amount_title));
                            tvTotalVal1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL,
                                    (StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE :
                                            StaticDeclarations.DUE_AMOUNT)));
                            tvTotalVal2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL,
                                    (StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE :
                                            StaticDeclarations.DUE_AMOUNT)));

                            // These flags mark a credit request as open until ingenicoLogResult
                            // clears them. cardType and selectedPaymentMethod are read by other
                            // screens and by the front seat message.
                            StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                            StaticDeclarations.IS_CREDIT_CARD_REQUEST = true;

                            StaticDeclarations.isSessionRenewed = false;
                            StaticDeclarations.cardType = "Credit";
                            StaticDeclarations.selectedPaymentMethod = "Credit";
                            sendPaymentMethodToFrontSeat(StaticDeclarations.selectedPaymentMethod);
                            BackSeatStatus.statusMsg = "Credit Card selected";
                            payWithCard();
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Credit/Debit card button, long click to activate");
                    }
                    break;
                case R.id.llPrepaidCreditCardLayout:
                    if (isPressed) {

                        // Same guard as the credit button, on the prepaid flag. The card type used
                        // is the one recorded by the earlier successful balance inquiry.
                        if (!StaticDeclarations.IS_PREPAID_CARD_REQUEST || MainActivity.getInstance().swipeOverlay.getVisibility() == View.GONE) {
                            rlCashLayout.setVisibility(View.GONE);
                            rlPaymentTypesLayout.setVisibility(View.VISIBLE);
                            rlTipLayout.setVisibility(View.GONE);
                            StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                            StaticDeclarations.IS_PREPAID_CARD_REQUEST = true;
                            StaticDeclarations.isSessionRenewed = false;
                            StaticDeclarations.cardType = StaticDeclarations.InQuirySuccessCardType;
                            StaticDeclarations.selectedPaymentMethod = "Credit";
                            // Unlike the credit path, this sends the trip's own payment method to
                            // the front seat device rather than "Credit".
                            sendPaymentMethodToFrontSeat(StaticDeclarations.tripData.getPaymentMethod());
                            BackSeatStatus.statusMsg = StaticDeclarations.InQuirySuccessCardType + " used for initial swipe";
                            // The prepaid card sale goes through MainActivity's track data request
                            // for that card type instead of payWithCard.
                            MainActivity.getInstance().decryptedTrackDataRequest(StaticDeclarations.InQuirySuccessCardType);

                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Prepaid ride card button, long click to activate");
                    }
                    break;
                case R.id.btnDone2:
                    if (isPressed) {
                        showPaymentSelection();
                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Done button, long click to activate");
                    }
                    break;
                case R.id.btnSplitPayment:
                    if (isPressed) {
                        showPostSplitPaymentDialog();
                    } else {
                        StaticFunctions.accessibilityTextToSpeech("Split Payment button, long click to activate");
                    }
                    break;
            }
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:guiEvents] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            Log.d("Backseat", err);
        }
    }

    /**
     * Shows the cash screen with the due amount, copies DUE_AMOUNT to BALANCE_DUE_FOR_ICABBI, and
     * closes any credit or prepaid request. It does not book a payment; callers decide whether the
     * receipt or a front seat message follows.
     */
    public void cashButtonClicked() {
        try {
            rlPaymentTypesLayout.setVisibility(View.GONE);
            MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
            rlCashLayout.setVisibility(View.VISIBLE);
            tvCashTitle.setText(getString(R.string.payment_please_provide_cash_payment_to_your_driver));
            tvTotalLbl1.setText(getString(R.string.payment_receipt_total_fare));
            tvTotalVal1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
            tvTotalVal2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
            StaticDeclarations.BALANCE_DUE_FOR_ICABBI = StaticDeclarations.DUE_AMOUNT;

            StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
            StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
            StaticDeclarations.cardType = "Cash";
            StaticDeclarations.selectedPaymentMethod = "Cash";
            BackSeatStatus.statusMsg = "Cash selected";
            // Runs last so the trip detail panel is redrawn with the current values after the cash
            // labels are set.
            setPaymentAmount();
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:cashButtonClicked] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            Log.d("Backseat", err);
        }
    }

    /**
     * Builds a fresh dialog on the UI thread for entering part of the balance. A valid amount goes
     * into AMOUNT_TO_CHARGE and starts the credit flow through the credit button, so one card
     * covers only that part.
     */
    private void showPostSplitPaymentDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = layoutInflater.inflate(R.layout.dialog_charge_credit_amount, null);

                    // A dialog still on screen from a previous call is closed before the new one
                    // is made.
                    if (postSplitPaymentDialog != null && postSplitPaymentDialog.isShowing())
                        postSplitPaymentDialog.dismiss();
                    postSplitPaymentDialog = new Dialog(getActivity());
                    postSplitPaymentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    postSplitPaymentDialog.setContentView(view);

                    etAmountToCharge = view.findViewById(R.id.et_amount_to_charge);

                    ((TextView) view.findViewById(R.id.tvAmountLbl)).setText(StaticDeclarations.CURRENCY_SYMBOL);
                    // Keeps the field in "cents shift" form, where digits fill from the right. The
                    // flag below stops the watcher from reacting to its own setText.
                    etAmountToCharge.addTextChangedListener(new TextWatcher() {
                        private boolean et_amount_to_chargeTxtChange = true;

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            try {
                                if (editable.length() > 0) {
                                    String amnt = editable.toString();
                                    // The last decimal point is removed. Example: typing 5 after
                                    // "25.37" gives "25.375", which becomes "25375".
                                    if (amnt.contains(".")) {
                                        amnt = amnt.substring(0, amnt.lastIndexOf('.')) + amnt.substring(amnt.lastIndexOf('.') + 1);
                                    }

                                    // Only one leading zero is dropped per pass. Example: "0.053"
                                    // becomes "0053", then "053".
                                    if (amnt.length() > 0 && amnt.charAt(0) == '0') {
                                        String newAmnt = "";
                                        for (int i = 1; i < amnt.length(); i++) {
                                            newAmnt += amnt.charAt(i);
                                        }
                                        amnt = newAmnt;
                                    }

                                    // The last two digits become the cents. Examples: "7" becomes
                                    // "0.07", "53" becomes "0.53", "053" becomes "0.53", and
                                    // "25375" becomes "253.75".
                                    if (amnt.length() == 1)
                                        amnt = "0.0" + amnt;
                                    else if (amnt.length() == 2)
                                        amnt = "0." + amnt;
                                    else if (amnt.length() > 2)
                                        amnt = amnt.substring(0, amnt.length() - 2) + "." + amnt.substring(amnt.length() - 2);
                                    else
                                        amnt = "0.00";

                                    // The first pass rewrites the text and clears the flag. The
                                    // rewrite calls this method again, which only sets the flag
                                    // back. Each user edit therefore causes exactly one rewrite,
                                    // with the cursor at the end.
                                    if (et_amount_to_chargeTxtChange) {
                                        et_amount_to_chargeTxtChange = false;
                                        etAmountToCharge.setText(amnt);
                                        etAmountToCharge.setSelection(amnt.length());
                                    } else {
                                        et_amount_to_chargeTxtChange = true;
                                    }
                                } else
                                    editable.append("0.00");
                            } catch (NumberFormatException nfe) {
                                StaticFunctions.showToast("[Exception in TripPaymentFragment:showPostSplitPaymentDialog] \n[" + nfe.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                            }
                        }
                    });

                    final Button btnOk = view.findViewById(R.id.charge_amount_btn_ok_dialog);
                    final Button btnCancel = view.findViewById(R.id.charge_amount_btn_cancel_dialog);

                    // Starts with the full due amount. The watcher passes it through unchanged,
                    // for example "15.37" becomes "1537" and back to "15.37".
                    etAmountToCharge.setText(String.format(Locale.US, "%.2f", StaticDeclarations.DUE_AMOUNT));
                    etAmountToCharge.setTransformationMethod(null);
                    etAmountToCharge.selectAll();
                    etAmountToCharge.setSelection(etAmountToCharge.getText().length());

                    // Tapping the field keeps the cursor at the end, where the cents-shift entry
                    // expects new digits.
                    etAmountToCharge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            etAmountToCharge.requestFocus();
                            etAmountToCharge.clearFocus();
                            etAmountToCharge.setSelection(etAmountToCharge.getText().length(), 0);
                        }
                    });

                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                double finalAmount;
                                // A leading "$" is stripped by the length of CURRENCY_SYMBOL.
                                // Otherwise the whole text is parsed.
                                if (etAmountToCharge.getText().toString().startsWith("$"))
                                    finalAmount = Double.parseDouble(etAmountToCharge.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length()));
                                else
                                    finalAmount = Double.valueOf(etAmountToCharge.getText().toString());

                                // The amount may not exceed DUE_AMOUNT, except on a prepay trip
                                // where any amount is allowed. Example: due 15.37 accepts 10.00
                                // and refuses 20.00 with a toast.
                                if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0 || finalAmount <= StaticDeclarations.DUE_AMOUNT) {
                                    StaticDeclarations.AMOUNT_TO_CHARGE = finalAmount;
                                    MainActivity.getInstance().inputMethodManager.hideSoftInputFromWindow(btnOk.getWindowToken(), 0);
                                    ivCreditCardLayout.performClick();
                                } else
                                    MainActivity.getInstance().showCustomToast("You can not charge more than due amount", -1, true);

                                // The dialog closes whether the amount was accepted or refused.
                                postSplitPaymentDialog.dismiss();
                            } catch (Exception e) {
                                StaticFunctions.showToast("[Exception in TripPaymentFragment:showPostSplitPaymentDialog] \n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                                postSplitPaymentDialog.dismiss();
                            }
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel resets AMOUNT_TO_CHARGE. On a prepay trip it also drops the
                            // prepay amount and returns home, unless MainActivity.isMeterON is 2.
                            StaticDeclarations.AMOUNT_TO_CHARGE = 0.0;
                            if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                                StaticDeclarations.tripData.setPrePaySaleAmount(0.0);
                                if (MainActivity.getInstance().isMeterON != 2)
                                    MainActivity.getInstance().showFragment(HomeFragment.TAG);
                            }
                            MainActivity.getInstance().inputMethodManager.hideSoftInputFromWindow(btnCancel.getWindowToken(), 0);
                            postSplitPaymentDialog.dismiss();
                        }
                    });

                    postSplitPaymentDialog.show();
                } catch (Exception exp) {
                    String err = "[Exception in TripPaymentFragment:showPostSplitPaymentDialog] \n[" + exp.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
                    StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Opens the full keypad for a custom tip. The dialog is built only when tipDialog is null. Its
     * keys send clicks and long clicks to this fragment, so the btn fields and etTipDialogVal
     * always refer to the most recently built dialog.
     */
    private void showCustomTipDialog() {
        try {
            if (tipDialog == null) {
                tipDialog = new Dialog(getActivity());
                tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                tipDialog.setContentView(R.layout.dialog_tip);
                // Not cancelable, so the dialog only closes through iv_close or btnEnter, which
                // both set tipDialog to null.
                tipDialog.setCancelable(false);

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Sized to 90 % of the screen in each direction. Example: a 1280 × 800 screen
                // gives 1152 × 720.
                int width = (int) (displayMetrics.widthPixels * 0.90);
                int height = (int) (displayMetrics.heightPixels * 0.90);

                if (tipDialog.getWindow() != null)
                    tipDialog.getWindow().setLayout(width, height);

                etTipDialogVal = tipDialog.findViewById(R.id.etTipDialogVal);

                btn1 = tipDialog.findViewById(R.id.btn1);
                btn2 = tipDialog.findViewById(R.id.btn2);
                btn3 = tipDialog.findViewById(R.id.btn3);
                btn4 = tipDialog.findViewById(R.id.btn4);
                btn5 = tipDialog.findViewById(R.id.btn5);
                btn6 = tipDialog.findViewById(R.id.btn6);
                btn7 = tipDialog.findViewById(R.id.btn7);
                btn8 = tipDialog.findViewById(R.id.btn8);
                btn9 = tipDialog.findViewById(R.id.btn9);
                btnZero = tipDialog.findViewById(R.id.btnZero);
                btnDot = tipDialog.findViewById(R.id.btnDot);
                btnClear = tipDialog.findViewById(R.id.btnClear);
                ImageView iv_close = tipDialog.findViewById(R.id.iv_close);
                btnEnter = tipDialog.findViewById(R.id.btnEnter);

                // Registered on this fragment so each key reaches guiEvents, where isPressed and
                // IS_ACCESSIBILITY_MODE decide whether it types or speaks.
                etTipDialogVal.setOnClickListener(this);
                btn1.setOnClickListener(this);
                btn2.setOnClickListener(this);
                btn3.setOnClickListener(this);
                btn4.setOnClickListener(this);
                btn5.setOnClickListener(this);
                btn6.setOnClickListener(this);
                btn7.setOnClickListener(this);
                btn8.setOnClickListener(this);
                btn9.setOnClickListener(this);
                btnZero.setOnClickListener(this);
                btnDot.setOnClickListener(this);
                btnClear.setOnClickListener(this);
                iv_close.setOnClickListener(this);
                btnEnter.setOnClickListener(this);

                etTipDialogVal.setOnLongClickListener(this);
                btn1.setOnLongClickListener(this);
                btn2.setOnLongClickListener(this);
                btn3.setOnLongClickListener(this);
                btn4.setOnLongClickListener(this);
                btn5.setOnLongClickListener(this);
                btn6.setOnLongClickListener(this);
                btn7.setOnLongClickListener(this);
                btn8.setOnLongClickListener(this);
                btn9.setOnLongClickListener(this);
                btnZero.setOnLongClickListener(this);
                btnDot.setOnLongClickListener(this);
                btnClear.setOnLongClickListener(this);
                iv_close.setOnLongClickListener(this);
                btnEnter.setOnLongClickListener(this);

                // Same cents-shift rule as the split amount field, but the text carries the
                // currency symbol in front. The flag works the same way: the first pass rewrites,
                // the echo only resets it.
                etTipDialogVal.addTextChangedListener(new TextWatcher() {
                    private boolean isTipTxtChange = true;

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        try {
                            // The enter key reads "Done" for an amount above zero and "Skip"
                            // otherwise, matching the two branches btnEnter takes.
                            if(Double.parseDouble(charSequence.toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length()))>0)
                                btnEnter.setText("Done");
                            else
                                btnEnter.setText("Skip");
                        } catch (Exception exp) {
                            StaticFunctions.showToast("[Exception in TripPaymentFragment:showCustomTipDialog:onTextChanged:Parsing Error] \n[" + exp.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            if (editable.length() > 0) {
                                String amnt = editable.toString();
                                if (amnt.contains(".")) {
                                    // Removes the leading symbol and the last decimal point
                                    // together. Example: "$1.234" becomes "1" plus "234", giving
                                    // "1234", and then "$12.34".
                                    amnt = amnt.substring(StaticDeclarations.CURRENCY_SYMBOL.length(), amnt.lastIndexOf('.')) + amnt.substring(amnt.lastIndexOf('.') + 1);
                                }

                                if (amnt.length() > 0 && amnt.charAt(0) == '0') {
                                    String newAmnt = "";
                                    for (int i = 1; i < amnt.length(); i++) {
                                        newAmnt += amnt.charAt(i);
                                    }
                                    amnt = newAmnt;
                                }

                                if (amnt.length() == 1)
                                    amnt = "0.0" + amnt;
                                else if (amnt.length() == 2)
                                    amnt = "0." + amnt;
                                else if (amnt.length() > 2)
                                    amnt = amnt.substring(0, amnt.length() - 2) + "." + amnt.substring(amnt.length() - 2, amnt.length());
                                else
                                    amnt = "0.00";

                                if (isTipTxtChange) {
                                    isTipTxtChange = false;
                                    etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + amnt);
                                    // The cursor index is one past the digits, which puts it at
                                    // the end for a one-character symbol.
                                    etTipDialogVal.setSelection(amnt.length() + 1);
                                } else {
                                    isTipTxtChange = true;
                                }
                            } else
                                editable.append(StaticDeclarations.CURRENCY_SYMBOL + 0.00);
                        } catch (NumberFormatException nfe) {
                            StaticFunctions.showToast("[Exception in TripPaymentFragment:showCustomTipDialog] \n[" + nfe.getLocalizedMessage() + "]", Toast.LENGTH_LONG);
                        }
                    }
                });
            }

            if (tipDialog != null && !tipDialog.isShowing())
                tipDialog.show();
            // The keypad starts from the tip already applied, for example "$3.00", so pressing
            // Done at once keeps it.
            etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", StaticDeclarations.TIP));
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:showCustomTipDialog] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    /**
     * Recomputes the balance and redraws it on the UI thread. DUE_AMOUNT is always derived here as
     * TOTAL_FARE minus PAID_AMOUNT, so any code that changes either of those should call this
     * afterwards.
     */
    public void setPaymentAmount() {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rounds to whole cents before dividing back. Example: TOTAL_FARE 25.37 and
                    // PAID_AMOUNT 10.00 give about 1537.0 cents, rounded 1537, so DUE_AMOUNT is
                    // 15.37 without binary float tails.
                    double dueAmount = Math.round((StaticDeclarations.TOTAL_FARE - StaticDeclarations.PAID_AMOUNT) * 100);
                    StaticDeclarations.DUE_AMOUNT = dueAmount / 100;
                    // The labels in this fragment and in the trip detail panel are only updated
                    // when the trip detail views exist. DUE_AMOUNT itself is always updated.
                    if (TripDetailFragment.getInstance() != null && TripDetailFragment.getInstance().tvTripDetailAmountPaidLbl != null) {
                        TripDetailFragment.getInstance().tvTripDetailAmountPaidVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.PAID_AMOUNT));
                        TripDetailFragment.getInstance().tvTripDetailBalDueVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));

                        tvTotalVal1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, (StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT)));
                        tvTotalVal2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, (StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT)));
                    }
                } catch (Exception exp) {
                    String err = "[Exception in TripPaymentFragment:setPaymentAmount] \n[" + exp.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
                    StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Starts a card sale for AMOUNT_TO_CHARGE when positive, otherwise for DUE_AMOUNT. A connected
     * PclSwiper is tried first. The mpos reader is used next, once its session is renewed. Without
     * either, MainActivity reports a connection or login issue. Failures are only written to the
     * log file.
     */
    public void payWithCard() {
        try {
            // PclSwiper path: shows the swipe overlay with the amount and starts a "Sale" on the
            // swiper. Its result comes back through handlePclSwipeResponse.
            if (StaticDeclarations.pclSwiper != null && StaticDeclarations.IS_PCL_SWIPER_CONNECTED) {
                MainActivity.getInstance().tvSwipeTitle.setText(Html.fromHtml(getString(R.string.payment_swipe_card_to_pay_for_trip,
                        ", Insert or Tap", " to Pay")));
                MainActivity.getInstance().swipeOverlay.setVisibility(View.VISIBLE);
                MainActivity.getInstance().tvPaymentAmountLbl.setText(getString(R.string.dialog_charge_credit_amount_title));
                MainActivity.getInstance().tvPaymentAmountVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL,
                        (StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE :
                                StaticDeclarations.DUE_AMOUNT)));
                MainActivity.getInstance().llSwipeScreenPaymentLayout.setVisibility(View.VISIBLE);
                StaticDeclarations.pclSwiper.runDoTransactionEx("Sale");
            } else if (StaticDeclarations.IS_INGENICO_CONNECTED && StaticDeclarations.IS_SWIPER_SETUP_COMPLETED) {
                if (!StaticDeclarations.isBatteryCheckCall) {
                    StaticDeclarations.ingenicoSdk.onLoadingFinish();
                    StaticDeclarations.ingenicoSdk.ingenicoWaitingDialogFinish();
                    // Marks a swipe as in progress. ingenicoLogResult clears the mark when the
                    // result arrives.
                    StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = true;

                    // The sale starts only after a session renewal. Otherwise
                    // maintainIngenicoSession is called and no sale is queued by this call;
                    // onResume and the credit button both clear isSessionRenewed.
                    if (StaticDeclarations.isSessionRenewed) {

                        StaticFunctions.setLoudSpeaker(true);

                        MainActivity.getInstance().tvSwipeTitle.setText(Html.fromHtml(getString(R.string.payment_swipe_card_to_pay_for_trip,
                                ", Insert or Tap", " to Pay")));
                        MainActivity.getInstance().swipeOverlay.setVisibility(View.VISIBLE);
                        StaticDeclarations.ingenicoSdk.ingenicoWaitingDialogFinish();
                        MainActivity.getInstance().tvPaymentAmountLbl.setText(getString(R.string.dialog_charge_credit_amount_title));
                        MainActivity.getInstance().tvPaymentAmountVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL,
                                (StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE :
                                        StaticDeclarations.DUE_AMOUNT)));
                        MainActivity.getInstance().llSwipeScreenPaymentLayout.setVisibility(View.VISIBLE);

                        BackSeatStatus.statusMsg = "Ask PAX to Insert, Swipe or Tap to Pay";
                        StaticFunctions.normalTextToSpeech("Swipe, insert, or tap card, after the beep");

                        // Any earlier pending sale is removed so only one request is sent.
                        payWithCardHandler.removeCallbacks(payWithCardRunnable);
                        payWithCardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                payWithCardHandler.removeCallbacks(payWithCardRunnable);

                                if (StaticDeclarations.audioManager.isWiredHeadsetOn())
                                    StaticFunctions.setLoudSpeaker(false);

                                // Example: a split AMOUNT_TO_CHARGE of 12.00 with TIP 2.00 sends
                                // 1200 cents in total, a base of 1000 and a tip of 200. The
                                // currency code comes from StaticDeclarations.currencyFormat.
                                double amntToCharge = (StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT);
                                int amntInCents = (int) Math.round(amntToCharge * 100);
                                int tipInCents = (int) Math.round(StaticDeclarations.TIP * 100);

                                // The result arrives in a new
                                // IngenicoCreditSaleTransactionCallbackImpl, which passes it to
                                // ingenicoLogResult on the UI thread.
                                Ingenico.getInstance().payment().processCreditSaleTransactionWithCardReader(
                                        StaticDeclarations.ingenicoSdk.getCardSaleTransactionRequest(
                                                StaticDeclarations.currencyFormat.getCurrency().getCurrencyCode(),
                                                amntInCents,
                                                amntInCents - tipInCents,
                                                0,
                                                "",
                                                tipInCents
                                        ), new IngenicoCreditSaleTransactionCallbackImpl()
                                );

                                StaticFunctions.WriteinLogFile("Ingenico Transactions",
                                        StaticDeclarations.tripData == null ? "" : "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    Credit Payment request: " + (float) amntInCents / 100 + "\n"
                                );
                            }
                        };
                        // The sale request goes out 4 seconds after the overlay and spoken prompt
                        // are started.
                        payWithCardHandler.postDelayed(payWithCardRunnable, 4000);
                    } else {
                        MainActivity.getInstance().maintainIngenicoSession();
                    }
                } else {
                    // While a battery check runs, the call is retried every 2 seconds behind a
                    // "Please wait" dialog. The retry clears isSessionRenewed, so the retried call
                    // goes through maintainIngenicoSession instead of selling at once.
                    payWithCardHandler.removeCallbacks(payWithCardRunnable);
                    payWithCardRunnable = new Runnable() {
                        @Override
                        public void run() {
                            StaticDeclarations.isSessionRenewed = false;
                            payWithCard();
                        }
                    };
                    StaticDeclarations.ingenicoSdk.onLoadingStart("Please wait", true);
                    payWithCardHandler.postDelayed(payWithCardRunnable, 2000);
                }
            } else {
                MainActivity.getInstance().ingenicoConnectionOrLoginIssue();
            }
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:payWithCard] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
        }
    }

    /**
     * Receives progress, application choice and the final result of a card sale started by
     * payWithCard. Results are moved to the UI thread before views or dialogs are touched.
     */
    private class IngenicoCreditSaleTransactionCallbackImpl implements TransactionCallback {

        @Override
        public void updateProgress(Integer stage, String message) {
            try {
                // Each stage number picks a status line, a loading message and sometimes speech.
                // Stages 1001 and 1013 set and clear MainActivity.isCardInserted, which later
                // branches use to add "Do not remove CARD" to the message.
                if (1000 == stage && message.equals("C00C")) {
                    BackSeatStatus.statusMsg = "Please insert CARD instead of swiping";
                    StaticDeclarations.ingenicoSdk.onLoadingStart("Please insert CARD instead of swiping", true);
                } else if (1102 == stage && !StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                    BackSeatStatus.statusMsg = getString(R.string.payment_type_credit_card_failure);
                    StaticFunctions.normalTextToSpeech(getString(R.string.payment_type_credit_card_failure));
                } else if (1001 == stage) {
                    MainActivity.getInstance().isCardInserted = true;
                    BackSeatStatus.statusMsg = "Do not remove CARD";
                    StaticDeclarations.ingenicoSdk.onLoadingStart("Do not remove CARD", true);
                    StaticFunctions.normalTextToSpeech("Do not remove CARD");
                } else if (1011 == stage) {
                    StaticDeclarations.ingenicoSdk.onLoadingStart("Please remove Card", true);
                    BackSeatStatus.statusMsg = "Please remove CARD";
                    StaticFunctions.normalTextToSpeech("Please remove CARD");
                } else if (1013 == stage) {
                    MainActivity.getInstance().isCardInserted = false;
                    StaticDeclarations.ingenicoSdk.onLoadingFinish();
                } else if (stage != 1000 && stage != 1403) {
                    if (MainActivity.getInstance().isCardInserted) {
                        BackSeatStatus.statusMsg = "Do not remove CARD \n" + StaticDeclarations.ingenicoSdk.getProgressMessage(stage);
                        StaticDeclarations.ingenicoSdk.onLoadingStart("Do not remove CARD \n" + StaticDeclarations.ingenicoSdk.getProgressMessage(stage), true);
                    } else {
                        BackSeatStatus.statusMsg = StaticDeclarations.ingenicoSdk.getProgressMessage(stage);
                        StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.ingenicoSdk.getProgressMessage(stage), true);
                    }
                }
                // Runs for every stage, including the handled ones, so accessibility users hear
                // each progress message.
                StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.ingenicoSdk.getProgressMessage(stage));
            } catch (Exception exp) {
                String err = "[Exception in TripPaymentFragment:IngenicoCreditSaleTransactionCallbackImpl:updateProgress] \n[" + exp.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            }
        }

        /**
         * The SDK asks which card application to use. The callback is kept in
         * applicationSelectionCallback and a dialog is shown with this fragment as its target.
         * onApplicationSelected answers the SDK when the passenger chooses.
         */
        @Override
        public void applicationSelection(final List<ApplicationIdentifier> applicationIdentifiers, final ApplicationSelectionCallback callback) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        applicationSelectionCallback = callback;
                        ApplicationSelectionDialog dialog = ApplicationSelectionDialog.newInstance(applicationIdentifiers);
                        dialog.setTargetFragment(TripPaymentFragment.this, 0);
                        dialog.show(getFragmentManager(), "ApplicationSelectionDialog");
                    } catch (Exception exp) {
                        String err = "[Exception in TripPaymentFragment:IngenicoCreditSaleTransactionCallbackImpl:applicationSelection] \n[" + exp.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
                    }
                }
            });
        }

        /**
         * Closes the loading dialog and hands the result to ingenicoLogResult on the UI thread.
         */
        @Override
        public void done(final Integer responseCode, final TransactionResponse response) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StaticDeclarations.ingenicoSdk.onLoadingFinish();
                        ingenicoLogResult(responseCode, response);
                    } catch (Exception exp) {
                        String err = "[Exception in TripPaymentFragment:IngenicoCreditSaleTransactionCallbackImpl:done] \n[" + exp.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
                        StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                        Log.d("Backseat", err);
                    }
                }
            });
        }
    }

    /**
     * Answers the SDK once with the chosen application, then clears the stored callback so a
     * second choice is ignored.
     */
    @Override
    public void onApplicationSelected(ApplicationIdentifier applicationIdentifier) {
        if (applicationSelectionCallback != null) {
            applicationSelectionCallback.done(applicationIdentifier);
            applicationSelectionCallback = null;
        }
    }

    /**
     * Handles a PclSwiper sale result given as JSON. A code of 1 in "DFFF02" is a success: it
     * books the payment, informs the front seat device and MainActivity, and moves on to signature
     * or receipt. Any other code is a failure. A response without "DFFF02", or a null object, is
     * ignored. The result dialog is shown only when no follow-up screen was opened and this
     * fragment is the one in view.
     */
    public void handlePclSwipeResponse(JSONObject jsonObject, TLV tlv) {
        if (jsonObject != null) {
            try {
                // Response fields are keyed by their TLV tag
                if (jsonObject.has("DFFF02")) {
                    int responseCode = jsonObject.getInt("DFFF02");
                    boolean isDisplayResult = true;
                    // A result dialog still on screen is replaced by the new one.
                    if (pclCardResponseDialog != null && pclCardResponseDialog.isShowing()) {
                        pclCardResponseDialog.dismiss();
                        pclCardResponseDialog = null;
                    }

                    pclCardResponseDialog = new Dialog(getActivity());
                    pclCardResponseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    pclCardResponseDialog.setContentView(R.layout.dialog_pcl_card_sale_response);
                    pclCardResponseDialog.setCancelable(false);

                    TextView tvPclResponseLbl = pclCardResponseDialog.findViewById(R.id.tvPclResponseLbl);
                    Button btnPclCardSaleOk = pclCardResponseDialog.findViewById(R.id.btnPclCardSaleOk);
                    responseMessage = "";
                    tvPclResponseLbl.setText(responseMessage);

                    // OK closes the dialog and clears both the message and the label.
                    btnPclCardSaleOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(pclCardResponseDialog!=null) {
                                pclCardResponseDialog.dismiss();
                                responseMessage = "";
                                tvPclResponseLbl.setText(responseMessage);
                                pclCardResponseDialog = null;
                            }
                        }
                    });

                    // On failure only the failure line is added and the raw JSON is logged; totals
                    // stay unchanged.
                    if (responseCode != 1) {
                        responseMessage += "\nCard Sale Failed";
                        StaticFunctions.WriteinLogFile(PclSwiper.PclTag, "Failure Response: " + jsonObject.toString() + '\n');
                    } else {
                        // Each field falls back to an empty string when its tag is missing, so the
                        // message below only lists fields that are present.
                        String transactionId = jsonObject.has("DE") ? jsonObject.getString("DE") : "",
                                dateTime = jsonObject.has("9F21") ? jsonObject.getString("9F21") : "",
                                timeZone = jsonObject.has("9A") ? jsonObject.getString("9A") : "",
                                cardTechnology = jsonObject.has("9F39") ? jsonObject.getString("9F39") : "",
                                panMasked = jsonObject.has("DF5A") ? jsonObject.getString("DF5A") : "",
                                identificationNumber = jsonObject.has("42") ? jsonObject.getString("42") : "",
                                authType = jsonObject.has("DFFF01") ? jsonObject.getString("DFFF01") : "",
                                authCode = jsonObject.has("DFFF2D") ? jsonObject.getString("DFFF2D") : "",
                                receiptNumber = jsonObject.has("DFFF29") ? jsonObject.getString("DFFF29") : "",
                                commerce = jsonObject.has("DFFF32") ? jsonObject.getString("DFFF32") : "",
                                responseMsg = jsonObject.has("DFFF2C") ? jsonObject.getString("DFFF2C") : "",
                                terminalId = jsonObject.has("DFFF07") ? jsonObject.getString("DFFF07") : "",
                                receipt = jsonObject.has("DFFF03") ? jsonObject.getString("DFFF03") : "";

                        double authorizedAmount = 0, tipAmount = 0, extraAmount = 0;

                        // Amounts arrive in cents and are divided by 100. With "9F02" absent, the
                        // authorized amount is the sum of the parts. Example: 2000, 300 and 0 give
                        // 20.00 + 3.00 + 0.00 = 23.00.
                        double amount = (jsonObject.has("DFFF20") ? Double.valueOf(jsonObject.getDouble("DFFF20")) / 100 : 0);
                        double tip = (jsonObject.has("DFFF21") ? Double.valueOf(jsonObject.getDouble("DFFF21")) / 100 : 0);
                        double extra = (jsonObject.has("DFFF24") ? Double.valueOf(jsonObject.getDouble("DFFF24")) / 100 : 0);
                        authorizedAmount = jsonObject.has("9F02") ? Double.valueOf(jsonObject.getDouble("9F02")) / 100 : amount + tip + extra;
                        tipAmount = tipAmount + tip;
                        extraAmount = extraAmount + extra;

                        // Card number and type are only replaced when the masked PAN has at least
                        // 4 characters; CreditCardType derives the type from that PAN.
                        if (panMasked.length() >= 4) {
                            String cardTypeName = CreditCardType.determineCreditCardType(panMasked).getFullName();
                            StaticDeclarations.tripData.setCardNumber(panMasked);
                            StaticDeclarations.tripData.setCardType(cardTypeName);
                        }

                        StaticDeclarations.tripData.setAuthCode(authCode);
                        StaticDeclarations.cardType = StaticDeclarations.tripData.getCardType();
                        StaticDeclarations.tripData.setPaymentMethod("Credit");
                        StaticDeclarations.AMOUNT_PAID_WITH_CARD = Double.parseDouble(String.format(Locale.US, "%.2f", authorizedAmount));
                        StaticFunctions.WriteinLogFile("Ingenico Transactions", "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    Paid Amount: " + StaticDeclarations.AMOUNT_PAID_WITH_CARD + "\n");

                        // PAID_AMOUNT grows by the card payment and is rounded to two decimals.
                        // Example: 10.00 already paid plus 23.00 gives 33.00, and setPaymentAmount
                        // then lowers DUE_AMOUNT to match.
                        StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", (StaticDeclarations.PAID_AMOUNT + StaticDeclarations.AMOUNT_PAID_WITH_CARD)));
                        StaticDeclarations.tripData.setPaidAmount(StaticDeclarations.PAID_AMOUNT);
                        StaticDeclarations.transactionID = transactionId;

                        setPaymentAmount();

                        // The trip counts as fully paid once PAID_AMOUNT reaches TOTAL_FARE. This
                        // flag goes to the front seat device.
                        boolean isAmntPaid = StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE;

                        sendPaymentProcessingToFrontSeat(true, isAmntPaid, StaticDeclarations.tripData.getCardBalance(),
                                StaticDeclarations.AMOUNT_PAID_WITH_CARD, StaticDeclarations.DUE_AMOUNT, StaticDeclarations.tripData.getCardNumber(),
                                StaticDeclarations.tripData.getCardExpiry(), StaticDeclarations.tripData.getPaymentMethod(),
                                StaticDeclarations.tripData.getCardType(), StaticDeclarations.transactionID, StaticDeclarations.tripData.getAuthCode(), "Success");

                        StaticDeclarations.oldTripData = StaticDeclarations.tripData;

                        // Reports the sale to MainActivity with the card type, masked PAN, auth
                        // code and amount, then clears pending transactions.
                        MainActivity.getInstance().performPaymentReq(StaticDeclarations.tripData.getCardType(),
                                "CREDIT", panMasked, authCode, StaticDeclarations.AMOUNT_PAID_WITH_CARD, "Ingenico", "SALE");


                        MainActivity.getInstance().clearPendingTransactions();

                        // The signature screen opens for any trip that needs a signature and for
                        // the card types listed. Otherwise the receipt opens once the fare is
                        // fully paid. Either way the result dialog is not shown.
                        if (StaticDeclarations.tripData.isSignatureRequired() || StaticDeclarations.cardType.equals("AmericanExpress") ||
                                StaticDeclarations.cardType.equals("AMEX") || StaticDeclarations.cardType.equals("Discover")
                                || StaticDeclarations.cardType.equals("MasterCard")
                                || StaticDeclarations.cardType.equals("VISA") || StaticDeclarations.cardType.equals("JCB") ||
                                StaticDeclarations.cardType.equals("Diners") || StaticDeclarations.cardType.equals("Maestro")) {
                            showSignatureScreen();
                            isDisplayResult = false;
                        } else if (StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE) {
                            String confirmNumber = StaticDeclarations.tripData == null ? "-1" : StaticDeclarations.tripData.getConfirmationNumber();
                            showPaymentReceipt(confirmNumber, "");
                            isDisplayResult = false;
                        }

                        // The success details are listed in a fixed order, each line only when its
                        // value is present.
                        if (!transactionId.isEmpty()) {
                            responseMessage += "Transaction Reference: " + transactionId;
                        }

                        responseMessage += "\nAuthorized: " + String.format(Locale.US, "%.2f", authorizedAmount);
                        responseMessage += "\nTip: " + String.format(Locale.US, "%.2f", tipAmount);
                        responseMessage += "\nExtra: " + String.format(Locale.US, "%.2f", extraAmount);

                        if (!dateTime.isEmpty()) {
                            responseMessage += "\nTransaction Time: " + dateTime;
                        }
                        if (!timeZone.isEmpty()) {
                            responseMessage += "\nTransaction Date: " + timeZone;
                        }
                        if (!cardTechnology.isEmpty()) {
                            responseMessage += "\nCard Technology: " + cardTechnology;
                        }
                        if (!panMasked.isEmpty()) {
                            responseMessage += "\nPAN MASKED: " + panMasked;
                        }
                        if (!identificationNumber.isEmpty()) {
                            responseMessage += "\nIdentification No: " + identificationNumber;
                        }
                        if (!authType.isEmpty()) {
                            responseMessage += "\nAuth Type: " + authType;
                        }
                        if (!authCode.isEmpty()) {
                            responseMessage += "\nAuth Code: " + authCode;
                        }
                        if (!receiptNumber.isEmpty()) {
                            responseMessage += "\nReceipt Number: " + receiptNumber;
                        }
                        if (!commerce.isEmpty()) {
                            responseMessage += "\nCommerce: " + commerce;
                        }
                        if (!terminalId.isEmpty()) {
                            responseMessage += "\nTerminal ID: " + terminalId;
                        }
                        if (!responseMsg.isEmpty()) {
                            responseMessage += "\nResponse Message: " + responseMsg;
                        }
                        if (!receipt.isEmpty()) {
                            responseMessage += "\n\nReceipt: " + receipt;
                        }

                        StaticFunctions.WriteinLogFile(PclSwiper.PclTag, "Success Response: " + jsonObject.toString() + '\n');
                    }

                    // "DFFF34" holds a nested JSON object. When it has any keys, its merchant name
                    // and other value are added, together with the commerce and response fields
                    // again. Parse errors here are logged and do not stop the dialog.
                    if (jsonObject.has("DFFF34")) {
                        if (new JSONObject(jsonObject.getString("DFFF34")).length() > 0) {
                            try {
                                JSONObject additionalDataContainerObj = new JSONObject(jsonObject.getString("DFFF34"));
                                String merchantName = additionalDataContainerObj.has("DF21") ? additionalDataContainerObj.getString("DF21") : "";
                                String other = additionalDataContainerObj.has("DF25") ? additionalDataContainerObj.getString("DF25") : "";

                                String commerceVal = jsonObject.has("DFFF32") ? jsonObject.getString("DFFF32") : "";
                                String responseVal = jsonObject.has("DFFF2C") ? jsonObject.getString("DFFF2C") : "";

                                if (!merchantName.isEmpty()) {
                                    responseMessage += "\nMerchant Name: " + merchantName;
                                }

                                if (!other.isEmpty()) {
                                    responseMessage += "\nOther: " + other;
                                }

                                if (!commerceVal.isEmpty()) {
                                    responseMessage += "\nCommerce: " + commerceVal;
                                }

                                if (!responseVal.isEmpty()) {
                                    responseMessage += "\nResponse Message: " + responseVal;
                                }

                                StaticFunctions.WriteinLogFile(PclSwiper.PclTag, "Failure Response:" +
                                        "Merchant Name: " + merchantName +
                                        "\n Other Value: " + other + '\n');
                            } catch (Exception exp) {
                                String err = "[Exception in TripPaymentFragment:handlePclSwipeResponse:ADDITIONAL_DATA_CONTAINER] \n[" + exp.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile(PclSwiper.PclTag, err + "\n");
                            }
                        }
                    }

                    tvPclResponseLbl.setText(responseMessage);

                    // Shown only when no signature or receipt screen was opened and this fragment
                    // is still the one in view, so the dialog does not cover those screens.
                    if (pclCardResponseDialog != null && !pclCardResponseDialog.isShowing() && isDisplayResult && StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG))
                        pclCardResponseDialog.show();
                }
            } catch (Exception exp) {
                String err = "[Exception in TripPaymentFragment:handlePclSwipeResponse] \n[" + exp.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(PclSwiper.PclTag, err + "\n");
            }
        }
    }

    /**
     * Books the result of an mpos card sale. A null response is ignored. Open request flags are
     * cleared and the overlay is hidden. A response code of 0 with a transaction id books the
     * payment, informs the front seat device and MainActivity, and moves to signature or receipt.
     * On this screen, code 6002 retries the sale and any other code shows a failure dialog.
     */
    public void ingenicoLogResult(final int responseCode, final TransactionResponse response) {
        if (response != null) {
            try {
                // A trip object is created when none exists, so the fields below always have
                // somewhere to go.
                if (StaticDeclarations.tripData == null)
                    StaticDeclarations.tripData = new TripData();

                // The SDK transaction id is preferred, then the client transaction id. If both are
                // empty, transactionID keeps the value it held before this call.
                if (!TextUtils.isEmpty(response.getTransactionId()))
                    StaticDeclarations.transactionID = response.getTransactionId();
                else if (!TextUtils.isEmpty(response.getClientTransactionId()))
                    StaticDeclarations.transactionID = response.getClientTransactionId();

                // For a chip card still inserted, the "remove card" prompt is spoken after 700 ms,
                // unless a battery check has started by then.
                if (response.getPosEntryMode() == POSEntryMode.ContactEMV && MainActivity.getInstance().isCardInserted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!StaticDeclarations.isBatteryCheckCall) {
                                StaticFunctions.setLoudSpeaker(true);
                                StaticFunctions.normalTextToSpeech("Please remove CARD");
                                MainActivity.getInstance().isCardInserted = false;
                            }
                        }
                    }, 700);
                }

                // These flags are cleared before the result is checked, so the credit and prepaid
                // buttons accept a new request after any result.
                StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
                StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);

                if (responseCode == 0 && !TextUtils.isEmpty(StaticDeclarations.transactionID)) {
                    String redactedCardDetails = response.getRedactedCardNumber();
                    String authCode = response.getAuthCode();
                    StaticDeclarations.tripData.setCardType(response.getCardType().toString());
                    StaticDeclarations.tripData.setAuthCode(authCode);
                    StaticDeclarations.tripData.setCardNumber(redactedCardDetails);
                    StaticDeclarations.tripData.setCardExpiry(response.getCardExpirationDate());
                    StaticDeclarations.cardType = StaticDeclarations.tripData.getCardType();
                    StaticDeclarations.tripData.setPaymentMethod("Credit");
                    // The authorized amount arrives in cents. Example: 2350 / 100 = 23.50, which
                    // is formatted and parsed to two decimals before it is added to PAID_AMOUNT.
                    StaticDeclarations.AMOUNT_PAID_WITH_CARD = Double.parseDouble(String.format(Locale.US, "%.2f", Double.valueOf((double) (response.getAuthorizedAmount().intValue()) / 100)));
                    StaticFunctions.WriteinLogFile("Ingenico Transactions", "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    Paid Amount: " + StaticDeclarations.AMOUNT_PAID_WITH_CARD + "\n");
                    StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", (StaticDeclarations.PAID_AMOUNT + StaticDeclarations.AMOUNT_PAID_WITH_CARD)));
                    StaticDeclarations.tripData.setPaidAmount(StaticDeclarations.PAID_AMOUNT);

                    setPaymentAmount();

                    // A prepay sale marks the trip pay status "2", which showPaymentSelection
                    // treats as settled. It hides the balance check button, sends the prepay
                    // result to the front seat device and reports the sale.
                    if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                        StaticDeclarations.tripData.setTripPayStatus("2");
                        TripDetailFragment.getInstance().btnCheckCardBal.setVisibility(View.INVISIBLE);
                        TripDetailFragment.getInstance().tvTripDetailBalDueVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
                        sendPrePaySaleResponseToFrontSeat(StaticDeclarations.ingenicoSdk.getResponseCodeString(response.getResponseCode()), true);
                        StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                        MainActivity.getInstance().performPaymentReq(response.getCardType().toString(),
                                "CREDIT", redactedCardDetails, authCode, StaticDeclarations.AMOUNT_PAID_WITH_CARD, "Ingenico", "SALE");
                    } else {
                        // Later charges on this trip default to the remaining balance.
                        StaticDeclarations.AMOUNT_TO_CHARGE = StaticDeclarations.DUE_AMOUNT;

                        // With no ITC_DIM_ADDRESS and a live icabbi connection, the payment goes
                        // to icabbi. Otherwise the front seat device gets the full payment record
                        // and then the card reader result.
                        if (AppConstants.ITC_DIM_ADDRESS == null && MainActivity.getInstance().icabbi != null && MainActivity.getInstance().icabbi.isConnectionAlive()) {
                            MainActivity.getInstance().icabbi.sendPaymentData(StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getPaymentMethod() : "", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getAuthCode() : "", StaticDeclarations.AMOUNT_PAID_WITH_CARD, StaticDeclarations.TIP, StaticDeclarations.currencyFormat.getCurrency().getCurrencyCode());
                        } else {
                            boolean isAmntPaid = StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE;

                            sendPaymentProcessingToFrontSeat(true, isAmntPaid, StaticDeclarations.tripData.getCardBalance(), StaticDeclarations.AMOUNT_PAID_WITH_CARD,
                                    StaticDeclarations.DUE_AMOUNT, StaticDeclarations.tripData.getCardNumber(),
                                    StaticDeclarations.tripData.getCardExpiry(), StaticDeclarations.tripData.getPaymentMethod(),
                                    StaticDeclarations.tripData.getCardType(), StaticDeclarations.transactionID, StaticDeclarations.tripData.getAuthCode(), "Success");
                            sendIngenicoPaymentRespToFrontSeat(StaticDeclarations.transactionID, authCode, redactedCardDetails);
                        }

                        // An unpaid remainder taps btnPaymentType1 in code, which brings back the
                        // payment choices for the rest. The comparison is exact, and PAID_AMOUNT
                        // and TOTAL_FARE are both kept at two decimals.
                        if (StaticDeclarations.TOTAL_FARE != StaticDeclarations.PAID_AMOUNT) {
                            btnPaymentType1.performClick();
                        }

                        StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                        MainActivity.getInstance().performPaymentReq(response.getCardType().toString(), "CREDIT", redactedCardDetails, authCode, StaticDeclarations.AMOUNT_PAID_WITH_CARD, "Ingenico", "SALE");
                    }

                    // Pending transactions are cleared for both prepay and normal sales before the
                    // next screen is chosen.
                    MainActivity.getInstance().clearPendingTransactions();

                    // Same rule as the PclSwiper path: a trip that needs a signature or one of the
                    // listed card types goes to the signature screen. Otherwise the receipt opens
                    // once the fare is fully paid. This list has "AMEX" but not "AmericanExpress".
                    if (StaticDeclarations.tripData.isSignatureRequired() || StaticDeclarations.cardType.equals("AMEX") ||
                            StaticDeclarations.cardType.equals("Discover") || StaticDeclarations.cardType.equals("MasterCard")
                            || StaticDeclarations.cardType.equals("VISA") || StaticDeclarations.cardType.equals("JCB") ||
                            StaticDeclarations.cardType.equals("Diners") || StaticDeclarations.cardType.equals("Maestro")) {
                        showSignatureScreen();
                    } else if (StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE) {
                        String confirmNumber = StaticDeclarations.tripData == null ? "-1" : StaticDeclarations.tripData.getConfirmationNumber();
                        showPaymentReceipt(confirmNumber, "");
                    }
                } else {
                    // Failures are only handled while this fragment is in view. Elsewhere the
                    // flags above are still cleared, but nothing is shown.
                    if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)) {
                        // Code 6002 sends the sale again with a session renewal first, because
                        // isSessionRenewed is cleared before payWithCard is called.
                        if (responseCode == 6002) {
                            StaticDeclarations.isSessionRenewed = false;
                            StaticDeclarations.IS_CREDIT_CARD_REQUEST = true;
                            payWithCard();
                        } else {
                            Log.e("ingenicoSdk: ", "Error Response Code: " + responseCode);
                            StaticFunctions.WriteinLogFile("Ingenico Transactions", StaticDeclarations.tripData == null ? "" : "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    Card Sale Failed: " + responseCode + "\n");
                            StaticFunctions.accessibilityTextToSpeech("Card Sale Failed");
                            BackSeatStatus.statusMsg = "Transaction Declined";

                            // A failed prepay sale drops the prepay amount and returns to the home
                            // screen.
                            if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                                StaticDeclarations.tripData.setPrePaySaleAmount(0.0);
                                MainActivity.getInstance().showFragment(HomeFragment.TAG);
                            }

                            // The failure is sent to the front seat device as a prepay result for
                            // every trip. The dialog shows the SDK text for the code and the
                            // authorized amount in currency units.
                            sendPrePaySaleResponseToFrontSeat(StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode), false);
                            ingenicoResponseDialog("Card Sale Failed", StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode), response.getAuthCode(), String.valueOf((double) response.getAuthorizedAmount().intValue() / 100), "Paid Amount:");
                        }
                    }
                }

                // After a magnetic stripe read, speech goes back to the loudspeaker after 700 ms,
                // unless a device setup or battery check has started by then.
                if (response.getPosEntryMode() == POSEntryMode.MagStripe && !StaticDeclarations.isDeviceSetupCall && !StaticDeclarations.isBatteryCheckCall) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!StaticDeclarations.isDeviceSetupCall && !StaticDeclarations.isBatteryCheckCall)
                                StaticFunctions.setLoudSpeaker(true);
                        }
                    }, 700);
                }
            } catch (Exception exp) {
                String err = "[Exception in TripPaymentFragment:ingenicoLogResult] \n[" + exp.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            }
        }
    }

    /**
     * Sends a sale result to the front seat device as message 3013, used as both Message.what and
     * "MessageType". The JSON carries the trip's paid amount, ids and card data. With no messenger
     * set, nothing is sent.
     */
    public void sendPrePaySaleResponseToFrontSeat(String response, boolean isSuccess){
        try {
            JSONObject saleRespObj = new JSONObject();
            saleRespObj.put("isSuccess", isSuccess);
            saleRespObj.put("responseMessage", response);
            saleRespObj.put("paidAmount", StaticDeclarations.tripData.getPaidAmount());
            saleRespObj.put("serviceID", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getServiceID() : "-1");
            saleRespObj.put("authCode", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getAuthCode() : "");
            saleRespObj.put("cardNo", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCardNumber() : "");
            saleRespObj.put("cardType", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCardType() : "");
            saleRespObj.put("transactionId", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCachedTransactionId() : "");
            saleRespObj.put("MessageType", 3013);

            // Every front seat message in this class is sent only when backseatServiceMessenger
            // exists; otherwise it is dropped without notice.
            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3013;
                msg.obj = saleRespObj.toString();
                (MainActivity.getInstance()).backseatServiceMessenger.send(msg);
            }
        } catch (Exception ex) {
            String err = "[Exception in TripPaymentFragment:sendPrePaySaleResponseToFrontSeat] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            Log.d("Backseat", err);
        }
    }

    /**
     * Shows a card sale result with title, response text, approval code and amount. The amount
     * must be a numeric string. The dialog closes itself after 60 seconds by pressing its own OK
     * button, and a newer dialog replaces any that is still open.
     */
    public void ingenicoResponseDialog(final String title, final String response, final String approvalCode, final String authAmount, final String ingenicoAuthAmntLbl) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cardResponseDialog != null && cardResponseDialog.isShowing())
                        cardResponseDialog.dismiss();

                    cardResponseDialog = new Dialog(getActivity());
                    cardResponseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    cardResponseDialog.setContentView(R.layout.dialog_ingenico_sale_response);
                    cardResponseDialog.setCancelable(false);

                    TextView tvIngenicoResponseTitle = cardResponseDialog.findViewById(R.id.tvIngenicoResponseTitle);
                    TextView tvIngenicoResponseValue = cardResponseDialog.findViewById(R.id.tvIngenicoResponseValue);

                    TextView ApprovalCodeValue = cardResponseDialog.findViewById(R.id.ApprovalCodeValue);
                    TextView tvIngenicoAuthAmntLbl = cardResponseDialog.findViewById(R.id.tvIngenicoAuthAmntLbl);
                    TextView tvIngenicoAuthAmntValue = cardResponseDialog.findViewById(R.id.tvIngenicoAuthAmntValue);

                    Button btnIngenicoOk = cardResponseDialog.findViewById(R.id.btnIngenicoOk);

                    tvIngenicoAuthAmntLbl.setText(ingenicoAuthAmntLbl);
                    tvIngenicoResponseTitle.setText(title);
                    tvIngenicoResponseValue.setText(response);
                    ApprovalCodeValue.setText(approvalCode);
                    // authAmount is parsed and shown with the currency symbol. Example: "23.5" is
                    // shown as "$23.50".
                    tvIngenicoAuthAmntValue.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Double.parseDouble(authAmount)));

                    btnIngenicoOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (cardResponseDialog != null) {
                                cardResponseDialog.dismiss();
                                cardResponseDialog = null;
                            }
                            MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                            // OK also hides the overlay and presses MainActivity's swipe cancel
                            // button. The auto-close path goes through the same steps.
                            MainActivity.getInstance().btnSwipeCancel.performClick();

                            if (ingenicoResponseDialogTimerTask != null) {
                                ingenicoResponseDialogTimerTask.cancel();
                                ingenicoResponseDialogScheduler.purge();
                            }
                        }
                    });

                    // Only one auto-close is kept: the earlier task is cancelled and purged from
                    // the Timer's queue before a new one is scheduled.
                    if (ingenicoResponseDialogTimerTask != null) {
                        ingenicoResponseDialogTimerTask.cancel();
                        ingenicoResponseDialogScheduler.purge();
                    }

                    // The Timer runs on its own thread, so the press is moved to the UI thread.
                    ingenicoResponseDialogTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnIngenicoOk.performClick();
                                }
                            });
                        }
                    };

                    ingenicoResponseDialogScheduler.schedule(ingenicoResponseDialogTimerTask, 60000);

                    if (cardResponseDialog != null && !cardResponseDialog.isShowing()) {
                        cardResponseDialog.show();
                    }
                } catch (Exception ex) {
                    String err = "[Exception in TripPaymentFragment:ingenicoResponseDialog] \n[" + ex.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
                    StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Sends the current tip to the front seat device as message 3001, with the amount as a
     * two-decimal string. Example: 2.7 is sent as "2.70".
     */
    private void sendTipUpdateToFrontSeat() {
        try {
            JSONObject tipObj = new JSONObject();
            tipObj.put("tip", String.format(Locale.US, "%.2f", StaticDeclarations.TIP));
            tipObj.put("MessageType", 3001);

            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3001;
                msg.obj = tipObj.toString();
                (MainActivity.getInstance()).backseatServiceMessenger.send(msg);
            }
        } catch (Exception exp) {

            String err = "[Exception in TripPaymentFragment:sendTipUpdateToFrontSeat] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            Log.d("Backseat", err);
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends a promo code to the front seat device as message 3003, using the same JSON and
     * messenger pattern as the other front seat messages.
     */
    private void sendPromoCodeToFrontSeat(String promoCode) {
        try {
            JSONObject promoObj = new JSONObject();
            promoObj.put("PromoCode", promoCode);
            promoObj.put("MessageType", 3003);

            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3003;
                msg.obj = promoObj.toString();
                (MainActivity.getInstance()).backseatServiceMessenger.send(msg);
            }
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:sendPromoCodeToFrontSeat] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            Log.d("Backseat", err);
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends the chosen payment method, such as "Credit", "Cash" or "Voucher", to the front seat
     * device as message 3002.
     */
    private void sendPaymentMethodToFrontSeat(String paymentMethod) {
        try {
            JSONObject promoObj = new JSONObject();
            promoObj.put("paymentMethod", paymentMethod);
            promoObj.put("MessageType", 3002);

            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3002;
                msg.obj = promoObj.toString();
                (MainActivity.getInstance()).backseatServiceMessenger.send(msg);
            }
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:sendPaymentMethodToFrontSeat] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends a full payment record to the front seat device as message 3004. isPaymentCompleted
     * tells it whether PAID_AMOUNT has reached TOTAL_FARE, and amntDue is the remaining
     * DUE_AMOUNT. The accessibility prompt is spoken before the message is built.
     */
    public void sendPaymentProcessingToFrontSeat(boolean isCardPayment, boolean isPaymentCompleted, double cardBalValue,
                                                 double amntPaid, double amntDue, String cardNumber, String expDate,
                                                 String paymentMethod, String cardType, String transactionId, String authCode, String resultCode) {
        try {
            StaticFunctions.accessibilityTextToSpeech("Payment request send to front seat device");
            JSONObject paymentObj = new JSONObject();
            paymentObj.put("isCardPayment", isCardPayment);
            paymentObj.put("isPaymentComplete", isPaymentCompleted);
            paymentObj.put("amountPaid", amntPaid);
            paymentObj.put("owedAmount", amntDue);
            paymentObj.put("cardBalance", cardBalValue);
            paymentObj.put("cardNumber", cardNumber);
            paymentObj.put("cardExpiry", expDate);
            paymentObj.put("paymentMethod", paymentMethod);
            paymentObj.put("cardType", cardType);
            paymentObj.put("transactionID", transactionId);
            paymentObj.put("authCode", authCode);
            paymentObj.put("resultCode", resultCode);
            paymentObj.put("MessageType", 3004);

            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3004;
                msg.obj = paymentObj.toString();
                (MainActivity.getInstance()).backseatServiceMessenger.send(msg);
            }
        } catch (Exception ex) {
            String err = "[Exception in PaymentActivity:sendPaymentProcessingToFrontSeat] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends the card reader's transaction id, auth code and redacted card number to the front seat
     * device as message 3005, right after the full payment record.
     */
    private void sendIngenicoPaymentRespToFrontSeat(String transactionId, String authCode, String cardNum) {
        try {
            JSONObject ingenicoRespObj = new JSONObject();
            ingenicoRespObj.put("transactionId", transactionId);
            ingenicoRespObj.put("authCode", authCode);
            ingenicoRespObj.put("cardNum", cardNum);
            ingenicoRespObj.put("MessageType", 3005);

            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3005;
                msg.obj = ingenicoRespObj.toString();
                (MainActivity.getInstance()).backseatServiceMessenger.send(msg);
            }
        } catch (
                Exception ex) {
            String err = "[Exception in PaymentActivity:sendIngenicoPaymentRespToFrontSeat] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            Log.d("Backseat", err);
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);

        }
    }

    /**
     * Opens the receipt with the confirmation number, the total fare at two decimals and the card
     * balance text. Nothing opens while a receipt or signature activity already exists, which
     * avoids duplicates. The voucher label is hidden either way.
     */
    public void showPaymentReceipt(String confirmNum, String cardBal) {
        try {
            if (ReceiptActivity.receiptActivity == null && CaptureSignature.captureSignatureActivity == null) {
                StaticFunctions.accessibilityTextToSpeech(getString(R.string.receipt_activity));
                Intent receiptIntent = new Intent(getActivity(), ReceiptActivity.class);
                receiptIntent.putExtra("confirmationNumber", confirmNum);
                receiptIntent.putExtra("totalFare", String.format(Locale.US, "%.2f", StaticDeclarations.TOTAL_FARE));
                receiptIntent.putExtra("cardBalance", cardBal);
                startActivity(receiptIntent);
            }
            tvVoucher.setVisibility(View.GONE);
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:showPaymentReceipt] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            Log.d("Backseat", err);
        }
    }

    /**
     * Opens the signature screen unless one already exists, and hides the voucher label either
     * way. Errors use a short custom toast instead of the long one.
     */
    public void showSignatureScreen() {
        try {
            if (CaptureSignature.captureSignatureActivity == null)
                startActivity(new Intent(getActivity(), CaptureSignature.class));
            tvVoucher.setVisibility(View.GONE);
        } catch (Exception exp) {
            String err = "[Exception in TripPaymentFragment:showSignatureScreen] \n[" + exp.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", err + "\n");
            StaticFunctions.showCustomToast(getActivity(), err, Toast.LENGTH_SHORT);
        }
    }
}

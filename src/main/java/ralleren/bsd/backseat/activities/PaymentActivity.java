/*
 * Runs the backseat payment screen for a trip. It shows the fare, extras, surcharge, discount and
 * tip with their total, lets the passenger pick a payment type and a tip, and starts a card sale
 * either on the Ingenico reader or through a point-of-sale charge intent. Fare data and front-seat
 * decisions arrive in callbackResponseReceived, which is registered with MainActivity's service
 * messenger in onCreate and onResume and withdrawn in onStop. Local edits go back out through the
 * send…ToFrontSeat methods; tip and promo changes are sent only after a debounce timer. The field
 * watchers, the tip presets and setPaymentValues all write the shared amount fields and rebuild
 * total_fare from them. Successful payment results lead to sendPaymentReceiptData, which opens the
 * receipt screen and finishes this one.
 */
package ralleren.bsd.backseat.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.squareup.sdk.pos.ChargeRequest;
import com.squareup.sdk.pos.CurrencyCode;

import info.hoang8f.android.segmented.SegmentedGroup;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.CustomTextWatcher;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.dialog.ApplicationSelectionDialog;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, long-click, front-seat callback and application-selection
 * listener, so every view event and message from the front seat lands in methods of this single
 * instance and shares its fields.
 */
public class PaymentActivity extends AppCompatActivity implements CallbackResponseListener, View.OnClickListener, View.OnLongClickListener,
        ApplicationSelectionDialog.Listener {
    private TextView tvPaymentType;
    public RadioButton btnCredit;
    /**
     * Public and static, so it can be read without an instance: set true in onStart and false in
     * onStop, so it is true only while this screen is started.
     */
    public static boolean isPaymentActivityActive = false;
    /**
     * Static handle to the newest instance: set in onCreate and cleared in onDestroy, but only
     * when it still points to the instance being destroyed.
     */
    public static PaymentActivity paymentActivity;
    /**
     * Each Timer runs its tasks on its own background thread. Tip and promo edits schedule their
     * debounced front-seat sends on these two timers, and onDestroy cancels both.
     */
    private Timer tipChangeTimer = new Timer();
    private Timer promoChangeTimer = new Timer();
    private TextView tvTotalAmountLbl1, tvTotalAmountScreen1, tvTotalAmountLbl2, tvTotalAmountScreen2, tvPaymentTypeLbl;
    private TextView tvTip1, tvTip2, tvTip3, tvTip4, tvTipLbl, tipVal, tvTipOther;
    private EditText etExtrasVal, etFareVal, etTipDialogVal, etSurchargeVal, etDiscVal, etCreditCardVal, etCardExpiryVal;
    private EditText etPromoCode;
    private TextView tvFareLbl, tvExtraLbl, tvSurchargeLbl, tvDiscLbl;
    private SegmentedGroup paymentTypeGroup;
    private Button btnNext, btnProcessPayment, btnEnter, btnClear;
    private Button btnZero, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9;
    private ProgressDialog processPaymentDialog;
    private RadioButton btnCash, btnVoucher, btnApp;
    private boolean isCreditCardSelected = false;
    /**
     * Running amounts in currency units. The watchers and setPaymentValues recompute total_fare as
     * fare + extra + tip + surcharge - discount, for example 20.00 + 1.50 + 3.00 + 0.50 - 2.00 =
     * 23.00.
     */
    private double total_fare = 0, fare = 0, surcharge = 0, extra = 0, tip = 0, discount = 0;
    /**
     * Built once in setTipValue and shown again on each long action on the tip field, so the
     * keypad and its text survive between openings.
     */
    private Dialog tipDialog;

    /**
     * Set by setPaymentValues when it writes a tip that came from the front seat. The delayed tip
     * task reads it when it runs, skips the send back if it is set, and then clears it.
     */
    private boolean isTipFromFrontSeat = false;
    /**
     * Set in the 2011 branch just before the promo field is filled with the front-seat code, and
     * cleared by the promo watcher on the next text change.
     */
    private boolean isPromoFromFrontSeat = false;
    /**
     * Toggle for the tip keypad watcher. A change that finds it false only sets it. A change that
     * finds it true clears it and rewrites the text, and the change caused by that rewrite then
     * finds it false and sets it again.
     */
    private boolean isTipEntered = false;
    private TimerTask timerTaskForTip, timerTaskForPromoCode;
    /**
     * Counts done presses on the promo keyboard in accessibility mode. The second press closes the
     * keyboard and resets the count to 0.
     */
    private int keypadDoneBtnCounter;

    /**
     * Raw amount string from the last 2016 message, passed to the receipt. It stays "0.00" until
     * such a message arrives or when that message lacks PaymentAmt.
     */
    private String cardBalance = "0.00";
    /**
     * Written by the radio group listener, the 2010 branch and sendPaymentMethodToFrontSeat, and
     * handed to the receipt screen as it stands.
     */
    private String selectedPaymentType = "Cash";
    /**
     * Total in cents. It is set on each credit action press before the delayed card-sale task
     * reads it.
     */
    private Integer totalVal;
    /**
     * At most one card-sale start is pending: each new credit action press cancels this task
     * before scheduling a new one on ingenicoPaymentScheduler.
     */
    private TimerTask ingenicoPaymentTimerTask;
    private Timer ingenicoPaymentScheduler = new Timer();
    private LinearLayout llTripPaymentScreen1, llTripPaymentScreen2;
    private LinearLayout llTipLayout;
    /**
     * paymentMethod and fundingSource come from the fare update and decide whether the card-sale
     * task runs a reader sale or calls decryptedTrackDataRequest. clientName is sent to the
     * receipt and defaults to "Demo Test" when the update lacks it.
     */
    private String paymentMethod = "", fundingSource = "", clientName;
    /**
     * Kept from the SDK's applicationSelection call until the passenger's pick arrives in
     * onApplicationSelected, which uses it once and sets it back to null.
     */
    private ApplicationSelectionCallback applicationSelectionCallback;


    /**
     * Builds an alert with a single OK button that only dismisses it, but does not show it.
     * Callers call show() themselves, as ingenicoLogResult does for a failed card sale.
     */
    public AlertDialog ingenicoResponseDialog(Context context, String title, String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return alertDialogBuilder.create();
    }


    /**
     * ------------------------------------------------------------------------------------------
     * Overridden methods
     * ------------------------------------------------------------------------------------------
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // One try covers the whole setup. An exception at any step is logged, and every later step
        // is then skipped, including the watchers and listeners registered below.
        try {
            super.onCreate(savedInstanceState);
            // The layout must be inflated before initializeUXVariables, because its findViewById
            // calls look up views in this content view.
            setContentView(R.layout.activity_payment);

            // initialize UX variables
            initializeUXVariables();

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            tvTip1.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvTip2.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvTip3.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvTip4.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

            //Set Listener
            clickListener();
            // The screen starts on the first panel. The long action on btnNext shows the second
            // panel, and onBackPressed returns to the first.
            llTripPaymentScreen2.setVisibility(View.GONE);

            // Created once and reused by the process-payment action. It is dismissed when a 2003
            // payment result arrives.
            processPaymentDialog = new ProgressDialog(this);

            PaymentActivity.paymentActivity = PaymentActivity.this;

            // Registration is sent here already, and onResume sends it again. Both run on a fresh
            // start, and after each pause onResume sends it once more.
            addCallbackListener();

            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().fetchCreditCardProcessingCompanies();
            }

            // get card info for further process
            try {
                // Looks up any transaction still waiting for a signature, marks its signature as
                // captured elsewhere and tags it with the trip's confirmation number, or "-1"
                // without trip data. Any failure here is only logged, so the rest of onCreate
                // still runs.
                StaticDeclarations.transactionID = Ingenico.getInstance().payment().getReferenceForTransactionWithPendingSignature();
                Ingenico.getInstance().payment().signatureCapturedElseWhere(StaticDeclarations.transactionID);
                StaticDeclarations.ingenicoSdk.updateTransaction(StaticDeclarations.transactionID, StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1");
            } catch (Exception ignore) {
                Log.d("Backseat", "[Exception in PaymentActivity:OnCreate] \n[" + ignore.getLocalizedMessage() + "]");
                ignore.printStackTrace();
            }

            // Check if ingenico is connected
            if (StaticDeclarations.IS_INGENICO_CONNECTED) {
                btnCredit.setEnabled(true);
            } else if (StaticDeclarations.IS_SQUARE_PAYMENT_METHOD) {
                btnCredit.setEnabled(true);
            } else {
                btnCredit.setEnabled(false);
            }

            // The static formats are rebuilt on each create and used for all parsing and tip
            // formatting below. They follow the device's default locale for grouping and decimal
            // marks.
            StaticDeclarations.currencyFormat = NumberFormat.getCurrencyInstance();
            StaticDeclarations.percentFormat = NumberFormat.getPercentInstance();
            // "$" maps to US dollars. Any other CURRENCY_SYMBOL goes to Currency.getInstance,
            // which accepts only ISO 4217 codes and throws IllegalArgumentException for anything
            // else. That exception ends onCreate at the outer catch, before any watcher is added.
            if (StaticDeclarations.CURRENCY_SYMBOL.equalsIgnoreCase("$")) {
                StaticDeclarations.currencyFormat.setCurrency(Currency.getInstance("USD"));
            } else {
                StaticDeclarations.currencyFormat.setCurrency(Currency.getInstance(StaticDeclarations.CURRENCY_SYMBOL));
            }

            //to update the total value on payment activity
            try {
                // Computes the first total from the fare and tip texts in the layout. Extra,
                // surcharge and discount are still 0 at this point, so a fare of 12.00 and a tip
                // of 2.00 show 14.00. A text the currency format cannot parse leaves both totals
                // unchanged.
                float fare;

                fare = StaticDeclarations.currencyFormat.parse(etFareVal.getText().toString()).floatValue();
                float tip;

                tip = StaticDeclarations.currencyFormat.parse(tipVal.getText().toString()).floatValue();
                total_fare = fare + extra;
                total_fare += tip;
                total_fare = total_fare + surcharge - discount;

                tvTotalAmountScreen1.setText(StaticFunctions.formatCurrency(total_fare));
                tvTotalAmountScreen2.setText(StaticFunctions.formatCurrency(total_fare));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Updates only local state and speech. The front seat hears of a choice through the
            // click cases in guiEvents, not from this listener.
            paymentTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Re-enables Credit on every change once the reader is connected and logged
                    // in, even if onCreate had disabled it.
                    if (StaticDeclarations.IS_INGENICO_CONNECTED && StaticDeclarations.ingenicoSdk.isIngenicoLogin) {
                        btnCredit.setEnabled(true);
                    }

                    switch (checkedId) {
                        case R.id.buttonCash:
                            selectedPaymentType = "Cash";
                            isCreditCardSelected = false;
                            // Speak only if device is not in accessibility mode.
                            tvPaymentType.setText(getString(R.string.payment_type_cash));
                            if (!StaticDeclarations.IS_ACCESSIBILITY_MODE && StaticDeclarations.audioManager.isSpeakerphoneOn())
                                StaticDeclarations.textToSpeech.speak(tvPaymentType.getText().toString(), TextToSpeech.QUEUE_ADD, null);

                            //Speak the payment type always, does not matter if device is in accessibility or not.
                            StaticFunctions.accessibilityTextToSpeech(tvPaymentType.getText().toString() + getString(R.string.payment_type_action));
                            break;
                        case R.id.buttonCredit:
                            selectedPaymentType = "Credit";
                            isCreditCardSelected = true;
                            // Credit sets isCreditCardSelected, which the credit action and the
                            // process-payment action need before a reader sale can start. Unlike
                            // the other cases, it speaks only through the accessibility helper and
                            // not through the speakerphone.
                            tvPaymentType.setText(getString(R.string.payment_type_credit));
                            // accessibility speak
                            StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_type_credit_msg));
                            break;
                        case R.id.buttonVoucher:
                            selectedPaymentType = "Voucher";
                            isCreditCardSelected = false;
                            // Speak only if device is not in accessibility mode.
                            tvPaymentType.setText(getString(R.string.payment_type_voucher));
                            if (!StaticDeclarations.IS_ACCESSIBILITY_MODE && StaticDeclarations.audioManager.isSpeakerphoneOn())
                                StaticDeclarations.textToSpeech.speak(tvPaymentType.getText().toString(), TextToSpeech.QUEUE_ADD, null);

                            //Speak the payment type always, does not matter if device is in accessibility or not.
                            StaticFunctions.accessibilityTextToSpeech(tvPaymentType.getText().toString() + getString(R.string.payment_type_action));
                            break;
                        case R.id.buttonApp:
                            selectedPaymentType = "App";
                            isCreditCardSelected = false;
                            // Speak only if device is not in accessibility mode.
                            tvPaymentType.setText(getString(R.string.payment_type_app));
                            if (!StaticDeclarations.IS_ACCESSIBILITY_MODE && StaticDeclarations.audioManager.isSpeakerphoneOn())
                                StaticDeclarations.textToSpeech.speak(tvPaymentType.getText().toString(), TextToSpeech.QUEUE_ADD, null);

                            //Speak the payment type always, does not matter if device is in accessibility or not.
                            StaticFunctions.accessibilityTextToSpeech(tvPaymentType.getText().toString() + getString(R.string.payment_type_action));
                            break;
                    }
                }
            });


            // Text watchers fire for user typing and for setText calls alike, including those made
            // by setPaymentValues, so the totals follow any change to these fields.
            etFareVal.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (s.length() > 0) {

                            // For example, $20.00 parses to 20.0; with extra 1.50, tip 3.00,
                            // surcharge 0 and discount 2.00 the total becomes 22.50. A text the
                            // currency format rejects is logged and leaves fare unchanged.
                            fare = StaticDeclarations.currencyFormat.parse(s.toString()).doubleValue();
                            total_fare = fare + extra + tip + surcharge - discount;
                            tvTotalAmountScreen1.setText(StaticFunctions.formatCurrency(total_fare));
                            tvTotalAmountScreen2.setText(StaticFunctions.formatCurrency(total_fare));

                            // speak the entered value. only if device is in accessibility mode.
                            StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_fare_value) + s.toString());
                        } else {
                            // An emptied field gets a formatted zero appended. The append
                            // re-enters this watcher, which parses the zero and refreshes the
                            // totals, and fare is then set to 0 here as well.
                            s.append(StaticFunctions.formatCurrency(0.0));
                            fare = 0.0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            etExtrasVal.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (s.length() > 0) {
                            // Follows the same flow as the fare watcher. The total is rebuilt with
                            // the latest fare, tip, surcharge and discount fields.
                            extra = StaticDeclarations.currencyFormat.parse(s.toString()).doubleValue();
                            total_fare = fare + extra + tip + surcharge - discount;
                            tvTotalAmountScreen1.setText(StaticFunctions.formatCurrency(total_fare));
                            tvTotalAmountScreen2.setText(StaticFunctions.formatCurrency(total_fare));

                            // speak the entered value. only if device is in accessibility mode.
                            StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_extra_value) + s.toString());
                        } else {
                            // As in the fare watcher, the appended zero re-enters this watcher
                            // before extra is set to 0.
                            s.append(StaticFunctions.formatCurrency(0.0));
                            extra = 0.0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            etDiscVal.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (s.length() > 0) {
                            // A discount above the fare is cut to the fare. With fare 10.00 and an
                            // entry of 12.00, the field is rewritten to 10.00 and shows an error.
                            // The rewrite runs this watcher again with 10.00, which is not above
                            // the fare, and both runs then store discount 10.00 and total 0.00
                            // plus the other amounts.
                            double dis = StaticDeclarations.currencyFormat.parse(s.toString()).doubleValue();
                            if (dis > fare) {
                                dis = fare;
                                etDiscVal.setText(StaticFunctions.formatCurrency(dis));
                                etDiscVal.setError("You can not put discount greater than fare");
                            }
                            discount = dis;
                            total_fare = fare + extra + tip + surcharge - discount;
                            tvTotalAmountScreen1.setText(StaticFunctions.formatCurrency(total_fare));
                            tvTotalAmountScreen2.setText(StaticFunctions.formatCurrency(total_fare));

                            // speak the entered value. only if device is in accessibility mode.
                            StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_disc_value) + s.toString());

                        } else {
                            // An empty discount field becomes a formatted zero, and discount drops
                            // to 0 after the re-entered watcher has run.
                            s.append(StaticFunctions.formatCurrency(0.0));
                            discount = 0.0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Recomputes tip and total on each change to the displayed tip, then debounces a send
            // of the new tip to the front seat.
            tipVal.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        float fareVal;
                        if (s.length() > 0) {
                            // This watcher uses the fare as shown in the fare field, not the fare
                            // field variable, for both the percentage and the total.
                            fareVal = StaticDeclarations.currencyFormat.parse(etFareVal.getText().toString()).floatValue();
                            // A text ending in % is a share of the fare: 15% of 20.00 gives a tip
                            // of 3.00. A text starting with the currency symbol is read as an
                            // amount. Any other text keeps the previous tip but still recomputes
                            // the total.
                            if (s.toString().endsWith("%")) {
                                tip = StaticDeclarations.percentFormat.parse(s.toString()).floatValue() * fareVal;
                            } else if (s.toString().startsWith(StaticDeclarations.currencyFormat.getCurrency().getSymbol())) {
                                tip = StaticDeclarations.currencyFormat.parse(s.toString()).floatValue();
                            }

                            total_fare = fareVal + extra + tip + surcharge - discount;
                            tvTotalAmountScreen1.setText(StaticFunctions.formatCurrency(total_fare));
                            tvTotalAmountScreen2.setText(StaticFunctions.formatCurrency(total_fare));

                            // speak the entered value. only if device is in accessibility mode.
                            StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_value) + s.toString());
                        } else {
                            // An empty field has length 0, so whenever the currency symbol has at
                            // least one character the symbol is appended as a prefix for the next
                            // entry, and tip drops to 0.
                            if (s.length() < StaticDeclarations.currencyFormat.getCurrency().getSymbol().length()) {
                                s.append(StaticDeclarations.currencyFormat.getCurrency().getSymbol());
                                tip = 0.0;
                            }
                        }

                        try {
                            // Debounce: each change cancels the pending send and purges it from
                            // the timer queue, then schedules a new one 2000 ms out. A burst of
                            // edits within that window therefore sends once, after the last edit.
                            if (timerTaskForTip != null) {
                                timerTaskForTip.cancel();
                                tipChangeTimer.purge();
                            }

                            // Runs on the timer thread. A tip that setPaymentValues received from
                            // the front seat is not sent back, and the flag is cleared in either
                            // case, so the next local change is sent.
                            timerTaskForTip = new TimerTask() {
                                @Override
                                public void run() {
                                    // update tip to front seat.
                                    if (!isTipFromFrontSeat)
                                        sendTipUpdateToFrontSeat();

                                    isTipFromFrontSeat = false;
                                }
                            };

                            tipChangeTimer.schedule(timerTaskForTip, 2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("Backseat", "[Exception in PaymentActivity:OnCreate] \n[" + e.getLocalizedMessage() + "]");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Backseat", "[Exception in PaymentActivity:OnCreate] \n[" + e.getLocalizedMessage() + "]");
                    }
                }
            });

            /** This keypad observer is used for reading and displaying
             *the users tip entries to ensure correct data entry.
             */
            etTipDialogVal.addTextChangedListener(new CustomTextWatcher(etTipDialogVal, StaticDeclarations.textToSpeech) {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Reformats keypad entry as cents that shift in from the right. From 0.00,
                        // a typed 5 gives 0.005; removing the dot gives 0005, dropping one leading
                        // zero gives 005, and three or more digits become 0.05. Typing 2 and then
                        // 3 gives 0.52 and then 5.23.
                        if (s.length() > 0) {
                            String tipVal = s.toString();

                            // Remove decimal point from previous tip value
                            if (tipVal.contains(".")) {
                                // Only the last dot is removed. With the single dot this watcher
                                // writes, that joins the whole-number and cents digits into one
                                // digit string.
                                int index = tipVal.lastIndexOf('.');
                                tipVal = tipVal.substring(0, index) + tipVal.substring(index + 1);
                            }

                            // Remove 0 from the start of previous tip value
                            if (tipVal.length() > 0) {
                                // Strips just one leading zero, not all of them. The length rules
                                // below then rebuild the 0.0x and 0.xx forms from what is left.
                                if (tipVal.charAt(0) == '0') {
                                    String vals = "";
                                    for (int i = 1; i < tipVal.length(); i++) {
                                        vals += tipVal.charAt(i);
                                    }
                                    tipVal = vals.toString();
                                }
                            }

                            // Adding decimal point in new tip value
                            String newTipVal = "0.00";
                            // One digit becomes 0.0d, two digits become 0.dd, and more than two
                            // get a dot before the last two, so 5234 becomes 52.34. If no digit is
                            // left, the value stays 0.00.
                            if (tipVal.length() == 1) {
                                String vals = "0.0" + tipVal;
                                newTipVal = vals.toString();
                            } else if (tipVal.length() == 2) {
                                String vals = "0." + tipVal;
                                newTipVal = vals.toString();
                            } else if (tipVal.length() > 2) {
                                String vals = tipVal.substring(0, tipVal.length() - 2) + "." + tipVal.substring(tipVal.length() - 2, tipVal.length());
                                newTipVal = vals.toString();
                            }

                            // Display tip value after entered.
                            if (isTipEntered) {
                                isTipEntered = false;
                                etTipDialogVal.setText(newTipVal);

                                // Read out through speaker only if speakerphone is on.
                                if (StaticDeclarations.audioManager.isSpeakerphoneOn())
                                    StaticDeclarations.textToSpeech.speak(getString(R.string.payment_tip_value) + newTipVal, TextToSpeech.QUEUE_ADD, null);

                                etTipDialogVal.setSelection(newTipVal.length());
                            } else {
                                isTipEntered = true;
                            }
                        }

                    } catch (Exception e) {
                        Log.d("Backseat", "[Exception in PaymentActivity:OnCreate] \n[" + e.getLocalizedMessage() + "]");
                        e.printStackTrace();
                    }
                }
            });

            // Passes each event to CustomTextWatcher first, then debounces the send of the promo
            // text to the front seat.
            etPromoCode.addTextChangedListener(new CustomTextWatcher(etPromoCode, StaticDeclarations.textToSpeech) {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    super.beforeTextChanged(s, start, count, after);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    try {
                        // Each change cancels any pending promo send and schedules a new one, so a
                        // typing burst produces one send.
                        if (timerTaskForPromoCode != null) {
                            timerTaskForPromoCode.cancel();
                            promoChangeTimer.purge();
                        }

                        timerTaskForPromoCode = new TimerTask() {
                            @Override
                            public void run() {
                                // The field is read when the task runs, on the timer thread, so
                                // the code sent is the text at that moment and not the text from
                                // the change that scheduled it.
                                if (!isPromoFromFrontSeat) {
                                    // update promo code to front seat.
                                    sendPromoCodeToFrontSeat(etPromoCode.getText().toString());
                                }
                            }
                        };

                        isPromoFromFrontSeat = false;

                        // Accessibility mode allows 5000 ms after the last change before sending,
                        // other modes 2000 ms.
                        if (StaticDeclarations.IS_ACCESSIBILITY_MODE)
                            promoChangeTimer.schedule(timerTaskForPromoCode, 5000);
                        else
                            promoChangeTimer.schedule(timerTaskForPromoCode, 2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Backseat", "[Exception in PaymentActivity:OnCreate] \n[" + e.getLocalizedMessage() + "]");
                    }
                }
            });
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:OnCreate] \n[" + e.getLocalizedMessage() + "]");
            e.printStackTrace();
        }
    }

    /**
     * Binds every view field from the activity layout, then calls setTipValue to bind the keypad
     * dialog's views. clickListener and the watchers in onCreate use these fields, so this must
     * run first; an exception here leaves every field after the failing lookup null.
     */
    private void initializeUXVariables() {
        try {
            tvFareLbl = (TextView) findViewById(R.id.tvFareLbl);
            etFareVal = (EditText) findViewById(R.id.etFareVal);
            tvSurchargeLbl = (TextView) findViewById(R.id.tvSurchargeLbl);
            etSurchargeVal = (EditText) findViewById(R.id.etSurchargeVal);
            tvExtraLbl = (TextView) findViewById(R.id.tvExtrasLbl);
            etExtrasVal = (EditText) findViewById(R.id.etExtrasVal);
            tvDiscLbl = (TextView) findViewById(R.id.tvDiscLbl);
            etDiscVal = (EditText) findViewById(R.id.etDiscVal);
            etPromoCode = (EditText) findViewById(R.id.etPromoCodeVal);
            tvTipOther = (TextView) findViewById(R.id.tvTipOther);
            tvTipLbl = (TextView) findViewById(R.id.tvTipLbl);
            tipVal = (TextView) findViewById(R.id.etTipVal);

            etCreditCardVal = (EditText) findViewById(R.id.etCreditCardVal);
            etCardExpiryVal = (EditText) findViewById(R.id.etCreditExpiryVal);

            tvTip1 = (TextView) findViewById(R.id.tvTip1);
            tvTip2 = (TextView) findViewById(R.id.tvTip2);
            tvTip3 = (TextView) findViewById(R.id.tvTip3);
            tvTip4 = (TextView) findViewById(R.id.tvTip4);

            tvTotalAmountLbl1 = (TextView) findViewById(R.id.tvTotalLbl1);
            tvTotalAmountLbl2 = (TextView) findViewById(R.id.tvTotalLbl2);
            tvTotalAmountScreen1 = (TextView) findViewById(R.id.tvTotalAmountVal1);
            tvTotalAmountScreen2 = (TextView) findViewById(R.id.tvTotalAmountVal2);
            tvPaymentType = (TextView) findViewById(R.id.tvPaymentType);
            btnNext = (Button) findViewById(R.id.btnNext);
            btnProcessPayment = (Button) findViewById(R.id.btnProcessPayment);

            btnCredit = (RadioButton) findViewById(R.id.buttonCredit);
            btnCash = (RadioButton) findViewById(R.id.buttonCash);
            btnVoucher = (RadioButton) findViewById(R.id.buttonVoucher);
            btnApp = (RadioButton) findViewById(R.id.buttonApp);

            LinearLayout ccLayout = (LinearLayout) findViewById(R.id.ccLayout);

            llTripPaymentScreen1 = (LinearLayout) findViewById(R.id.llTripPaymentView1);
            llTripPaymentScreen2 = (LinearLayout) findViewById(R.id.llTripPaymentView2);
            llTipLayout = (LinearLayout) findViewById(R.id.ll_tip);

            tvPaymentTypeLbl = (TextView) findViewById(R.id.tvPaymentTypeLbl);

            paymentTypeGroup = (SegmentedGroup) findViewById(R.id.segmentedGroup);

            etPromoCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Handles a hardware Enter key or the IME done action. Any other editor action
                    // skips this block and returns true, which marks it as handled.
                    if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE)) {

                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        // Outside accessibility mode the keyboard hides on the first press, and
                        // returning false lets the framework go on with its default handling.
                        if (!StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                            inputManager.hideSoftInputFromWindow(etPromoCode.getWindowToken(), 0);
                            return false;
                        } else {
                            // In accessibility mode the first press only speaks a hint and returns
                            // true, keeping the keyboard open. The second press hides the
                            // keyboard, resets the count and returns false.
                            keypadDoneBtnCounter = keypadDoneBtnCounter + 1;

                            if (keypadDoneBtnCounter == 2) {
                                inputManager.hideSoftInputFromWindow(etPromoCode.getWindowToken(), 0);
                                keypadDoneBtnCounter = 0;
                                StaticFunctions.accessibilityTextToSpeech("keypad closed.");
                                return false;
                            } else {
                                StaticFunctions.accessibilityTextToSpeech("press again to close keypad.");
                            }
                        }
                    }
                    return true;
                }
            });

            // Called here so that the dialog's keypad views exist before clickListener registers
            // listeners on them.
            setTipValue();
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:initializeUXVariables] \n[" + e.getLocalizedMessage() + "]");
            e.printStackTrace();
        }
    }

    /**
     * Builds the tip keypad dialog once, with no title and sized to 90% of the screen in each
     * direction, for example 972 by 1728 pixels on a 1080 by 1920 display. It then binds the
     * dialog's text field and its twelve keys, which guiEvents drives.
     */
    private void setTipValue() {
        try {
            tipDialog = new Dialog(PaymentActivity.this);
            tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = (int) (metrics.widthPixels * 0.9);
            int height = (int) (metrics.heightPixels * 0.9);
            tipDialog.getWindow().setLayout(width, height);
            tipDialog.setContentView(R.layout.dialog_tip);

            etTipDialogVal = (EditText) tipDialog.findViewById(R.id.etTipDialogVal);
            btn1 = (Button) tipDialog.findViewById(R.id.btn1);
            btn2 = (Button) tipDialog.findViewById(R.id.btn2);
            btn3 = (Button) tipDialog.findViewById(R.id.btn3);
            btn4 = (Button) tipDialog.findViewById(R.id.btn4);
            btn5 = (Button) tipDialog.findViewById(R.id.btn5);
            btn6 = (Button) tipDialog.findViewById(R.id.btn6);
            btn7 = (Button) tipDialog.findViewById(R.id.btn7);
            btn8 = (Button) tipDialog.findViewById(R.id.btn8);
            btn9 = (Button) tipDialog.findViewById(R.id.btn9);
            btnZero = (Button) tipDialog.findViewById(R.id.btnZero);
            btnClear = (Button) tipDialog.findViewById(R.id.btnClear);
            btnEnter = (Button) tipDialog.findViewById(R.id.btnEnter);

            // Caps the dialog text at 7 characters, so the largest entry it can hold is 9999.99.
            // Key presses beyond that are cut off by the filter.
            etTipDialogVal.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:setTipValue] \n[" + e.getLocalizedMessage() + "]");
            e.printStackTrace();
        }
    }

    /**
     * Routes taps and long presses on every labelled field, button and keypad key to this
     * activity, so all of them end in guiEvents. It must run after initializeUXVariables: a null
     * view here throws, and the catch then skips every registration after it.
     */
    private void clickListener() {
        try {
            tvFareLbl.setOnClickListener(PaymentActivity.this);
            etFareVal.setOnClickListener(PaymentActivity.this);
            tvSurchargeLbl.setOnClickListener(PaymentActivity.this);
            etSurchargeVal.setOnClickListener(PaymentActivity.this);
            tvExtraLbl.setOnClickListener(PaymentActivity.this);
            etExtrasVal.setOnClickListener(PaymentActivity.this);
            tvDiscLbl.setOnClickListener(PaymentActivity.this);
            etDiscVal.setOnClickListener(PaymentActivity.this);
            etPromoCode.setOnClickListener(PaymentActivity.this);
            tvTipOther.setOnClickListener(PaymentActivity.this);
            tvTipLbl.setOnClickListener(PaymentActivity.this);
            tipVal.setOnClickListener(PaymentActivity.this);
            etCreditCardVal.setOnClickListener(PaymentActivity.this);
            etCardExpiryVal.setOnClickListener(PaymentActivity.this);
            tvTotalAmountLbl1.setOnClickListener(PaymentActivity.this);
            tvTotalAmountLbl2.setOnClickListener(PaymentActivity.this);
            tvTotalAmountScreen1.setOnClickListener(PaymentActivity.this);
            tvTotalAmountScreen2.setOnClickListener(PaymentActivity.this);
            tvPaymentTypeLbl.setOnClickListener(PaymentActivity.this);
            tvPaymentType.setOnClickListener(PaymentActivity.this);
            tvTip1.setOnClickListener(PaymentActivity.this);
            tvTip2.setOnClickListener(PaymentActivity.this);
            tvTip3.setOnClickListener(PaymentActivity.this);
            tvTip4.setOnClickListener(PaymentActivity.this);
            btnNext.setOnClickListener(PaymentActivity.this);
            btnProcessPayment.setOnClickListener(PaymentActivity.this);
            btnCash.setOnClickListener(PaymentActivity.this);
            btnCredit.setOnClickListener(PaymentActivity.this);
            btnVoucher.setOnClickListener(PaymentActivity.this);
            btnApp.setOnClickListener(PaymentActivity.this);
            etTipDialogVal.setOnClickListener(PaymentActivity.this);
            btn1.setOnClickListener(PaymentActivity.this);
            btn2.setOnClickListener(PaymentActivity.this);
            btn3.setOnClickListener(PaymentActivity.this);
            btn4.setOnClickListener(PaymentActivity.this);
            btn5.setOnClickListener(PaymentActivity.this);
            btn6.setOnClickListener(PaymentActivity.this);
            btn7.setOnClickListener(PaymentActivity.this);
            btn8.setOnClickListener(PaymentActivity.this);
            btn9.setOnClickListener(PaymentActivity.this);
            btnZero.setOnClickListener(PaymentActivity.this);
            btnClear.setOnClickListener(PaymentActivity.this);
            btnEnter.setOnClickListener(PaymentActivity.this);

            // The same views get long-press handling. onLongClick returns true, which consumes the
            // event, so a long press is not followed by a tap.
            tvFareLbl.setOnLongClickListener(PaymentActivity.this);
            etFareVal.setOnLongClickListener(PaymentActivity.this);
            tvSurchargeLbl.setOnLongClickListener(PaymentActivity.this);
            etSurchargeVal.setOnLongClickListener(PaymentActivity.this);
            tvExtraLbl.setOnLongClickListener(PaymentActivity.this);
            etExtrasVal.setOnLongClickListener(PaymentActivity.this);
            tvDiscLbl.setOnLongClickListener(PaymentActivity.this);
            etDiscVal.setOnLongClickListener(PaymentActivity.this);
            etPromoCode.setOnLongClickListener(PaymentActivity.this);
            tvTipOther.setOnLongClickListener(PaymentActivity.this);
            tvTipLbl.setOnLongClickListener(PaymentActivity.this);
            tipVal.setOnLongClickListener(PaymentActivity.this);
            etCreditCardVal.setOnLongClickListener(PaymentActivity.this);
            etCardExpiryVal.setOnLongClickListener(PaymentActivity.this);
            tvTotalAmountLbl1.setOnLongClickListener(PaymentActivity.this);
            tvTotalAmountLbl2.setOnLongClickListener(PaymentActivity.this);
            tvTotalAmountScreen1.setOnLongClickListener(PaymentActivity.this);
            tvTotalAmountScreen2.setOnLongClickListener(PaymentActivity.this);
            tvPaymentTypeLbl.setOnLongClickListener(PaymentActivity.this);
            tvPaymentType.setOnLongClickListener(PaymentActivity.this);
            tvTip1.setOnLongClickListener(PaymentActivity.this);
            tvTip2.setOnLongClickListener(PaymentActivity.this);
            tvTip3.setOnLongClickListener(PaymentActivity.this);
            tvTip4.setOnLongClickListener(PaymentActivity.this);
            btnNext.setOnLongClickListener(PaymentActivity.this);
            btnProcessPayment.setOnLongClickListener(PaymentActivity.this);
            btnCash.setOnLongClickListener(PaymentActivity.this);
            btnCredit.setOnLongClickListener(PaymentActivity.this);
            btnVoucher.setOnLongClickListener(PaymentActivity.this);
            btnApp.setOnLongClickListener(PaymentActivity.this);
            etTipDialogVal.setOnLongClickListener(PaymentActivity.this);
            btn1.setOnLongClickListener(PaymentActivity.this);
            btn2.setOnLongClickListener(PaymentActivity.this);
            btn3.setOnLongClickListener(PaymentActivity.this);
            btn4.setOnLongClickListener(PaymentActivity.this);
            btn5.setOnLongClickListener(PaymentActivity.this);
            btn6.setOnLongClickListener(PaymentActivity.this);
            btn7.setOnLongClickListener(PaymentActivity.this);
            btn8.setOnLongClickListener(PaymentActivity.this);
            btn9.setOnLongClickListener(PaymentActivity.this);
            btnZero.setOnLongClickListener(PaymentActivity.this);
            btnClear.setOnLongClickListener(PaymentActivity.this);
            btnEnter.setOnLongClickListener(PaymentActivity.this);
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:clicklistener] \n[" + e.getLocalizedMessage() + "]");
            e.printStackTrace();
        }
    }

    /**
     * Sends a 200002 message whose obj is this activity through MainActivity's service messenger.
     * Nothing is sent when MainActivity or its messenger is missing, and a RemoteException is
     * logged and shown as a long toast.
     */
    private void addCallbackListener() {
        // Add a callback listener
        if (MainActivity.getInstance() != null && MainActivity.getInstance().backseatServiceMessenger != null) {
            try {
                Message message = Message.obtain();
                message.what = 200002;
                message.obj = PaymentActivity.this;
                MainActivity.getInstance().backseatServiceMessenger.send(message);
            } catch (RemoteException e) {
                String errorMsg = "[Exception in PaymentActivity:AddCallBackListener] \n[" + e.getLocalizedMessage() + "]";
                Log.d("Backseat", errorMsg);
                StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Counterpart of addCallbackListener: it sends 200003 with this instance under the same
     * conditions. onStop calls it, and onResume sends the registration again.
     */
    private void removeCallbackListener() {
        // Remove a callback listener
        if (MainActivity.getInstance() != null && MainActivity.getInstance().backseatServiceMessenger != null) {
            try {
                Message message = Message.obtain();
                message.what = 200003;
                message.obj = PaymentActivity.this;
                MainActivity.getInstance().backseatServiceMessenger.send(message);
            } catch (RemoteException e) {
                String errorMsg = "[Exception in PaymentActivity:RemoveCallBackListener] \n[" + e.getLocalizedMessage() + "]";
                Log.d("Backseat", errorMsg);
                StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Marks the screen active and replays the stored StaticDeclarations.fareDetailObj through the
     * 2002 branch, so the amounts reflect the last fare update every time the screen starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            isPaymentActivityActive = true;

            if (StaticDeclarations.fareDetailObj != null) {
                // fare update
                callbackResponseReceived(2002, StaticDeclarations.fareDetailObj, 1);
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:onStart] \n[" + e.getLocalizedMessage() + "]");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clearing isSessionRenewed means a card sale scheduled later starts only after that flag
        // has been set true again. Until then the delayed task takes its maintainIngenicoSession
        // branch.
        StaticDeclarations.isSessionRenewed = false;

        try {
            // The global context is read back in onPause when the system bar preference is
            // checked.
            StaticDeclarations.GLOBAL_CONTEXT = PaymentActivity.this;

            addCallbackListener();
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:onResume] \n[" + e.getLocalizedMessage() + "]");
            e.printStackTrace();
        }
    }


    /**
     * Back only switches from the second panel to the first and does not call super. On the first
     * panel it does nothing, so back never closes this activity.
     */
    @Override
    public void onBackPressed() {
        try {
            if (llTripPaymentScreen2.getVisibility() == View.VISIBLE) {
                // Clearing the session flag sends a pending card-sale task to
                // maintainIngenicoSession instead of starting a sale, and the panel switch below
                // would also fail that task's visibility check.
                StaticDeclarations.isSessionRenewed = false;
                StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_trip_fare_screen_shown));
                llTripPaymentScreen1.setVisibility(View.VISIBLE);
                llTripPaymentScreen2.setVisibility(View.GONE);

                // Read out through speaker only if speakerphone is on.
                if (StaticDeclarations.audioManager.isSpeakerphoneOn())
                    StaticDeclarations.textToSpeech.speak("Would you like to apply tip.", TextToSpeech.QUEUE_ADD, null);
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:onBackPressed] \n[" + e.getLocalizedMessage() + "]");
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        try {
            // The active flag and the callback removal happen before super.onStop, so the flag is
            // already false while the stop completes.
            PaymentActivity.isPaymentActivityActive = false;

            removeCallbackListener();

            super.onStop();
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:onStop] \n[" + e.getLocalizedMessage() + "]");
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            // When the system bar setting is off, each pause asks the activity manager to bring
            // this task back to the front together with the home task. moveTaskToFront needs the
            // REORDER_TASKS permission, and any failure is only logged.
            if (!AppSharedPreferences.getSystemBarSettings(StaticDeclarations.GLOBAL_CONTEXT)) {
                ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:onPause] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Pending tip and promo tasks are cancelled first, then the three timers themselves,
            // which ends their threads. A cancelled Timer throws IllegalStateException on
            // schedule, so nothing may be scheduled on them after this point.
            if (timerTaskForTip != null) {
                timerTaskForTip.cancel();
                tipChangeTimer.purge();
            }

            if (timerTaskForPromoCode != null) {
                timerTaskForPromoCode.cancel();
                promoChangeTimer.purge();
            }

            tipChangeTimer.cancel();
            promoChangeTimer.cancel();
            ingenicoPaymentScheduler.cancel();

            // Clears the static reference only if no newer instance has replaced it, so destroying
            // an old instance leaves a newer one reachable.
            if (PaymentActivity.paymentActivity == PaymentActivity.this) {
                PaymentActivity.paymentActivity = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:onDestroy] \n[" + e.getLocalizedMessage() + "]");
            e.printStackTrace();
        }
    }

    @Override
    public void callbackResponseReceived(final int responseCode, final JSONObject jsonObject, int resultCode) {
        // Dispatches front-seat messages by responseCode. Branches that touch views post their
        // work with runOnUiThread, while 2005 and 2003 act directly in the calling thread. Codes
        // not listed are ignored.
        try {
            if (responseCode == 2005) {
                // open payment screen request
                try {
                    // The waiting dialog is ended first. A failure there is caught on its own, so
                    // it cannot stop the showPaymentView check, and a false value closes this
                    // screen.
                    try {
                        StaticDeclarations.ingenicoSdk.ingenicoWaitingDialogFinish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!Boolean.valueOf(jsonObject.getBoolean("showPaymentView"))) {
                        finish();
                    }
                } catch (Exception e) {
                    Log.d("Backseat", "[Exception in PaymentActivity:CallbackResponseListener:RECEIVED_OPEN_PAYMENT_SCREEN_REQUEST] \n[" + e.getLocalizedMessage() + "]");
                }
            } else if (responseCode == 2010) {
                // payment method chosen on the front seat
                selectedPaymentType = jsonObject.getString("paymentMethod");
                // Checking a radio button fires the group listener, which sets selectedPaymentType
                // and isCreditCardSelected again. A value other than Cash, Credit or Voucher
                // changes only selectedPaymentType and checks no button. Credit is also enabled
                // here, whatever onCreate decided.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (selectedPaymentType.equalsIgnoreCase("Cash")) {
                                btnCash.setChecked(true);
                            } else if (selectedPaymentType.equalsIgnoreCase("Credit")) {
                                btnCredit.setEnabled(true);
                                btnCredit.setChecked(true);
                            } else if (selectedPaymentType.equalsIgnoreCase("Voucher")) {
                                btnVoucher.setChecked(true);
                            }

                        } catch (Exception e) {
                            Log.d("Backseat", "[Exception in PaymentActivity:CallbackResponseListener:RECEIVED_PAYMENT_METHOD] \n[" + e.getLocalizedMessage() + "]");
                        }
                    }
                });
            } else if (responseCode == 2016) {
                // process sale response
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Stored as the raw string, for example "15.00", and read only later,
                            // when receipt data is sent.
                            cardBalance = jsonObject.getString("PaymentAmt");
                        } catch (JSONException e) {
                            // Fall back to a zero balance if the amount is missing.
                            cardBalance = "0.00";
                            Log.d("Backseat", "[Exception in PaymentActivity:CallbackResponseListener:RECEIVED_PROCESS_SALE_RESPONSE] \n[" + e.getLocalizedMessage() + "]");
                            e.printStackTrace();
                        }
                    }
                });

            } else if (responseCode == 2013) {
                // card swipe request; the card read shows its overlay, so it starts on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // isReqToSwipeCard is required: without it getBoolean throws, the
                            // exception is logged, and neither a swipe nor the issue report
                            // happens. DIM_IMEI is optional and falls back to an empty string.
                            boolean isSwipeRequired = jsonObject.getBoolean("isReqToSwipeCard");

                            StaticDeclarations.DIM_IMEI = jsonObject.has("DIM_IMEI") ? jsonObject.getString("DIM_IMEI") : "";

                            if (MainActivity.getInstance() != null) {
                                // A swipe starts only when the reader is connected and logged in
                                // and a swipe was requested. In every other case MainActivity
                                // reports a connection or login issue, including when only the
                                // request flag was false.
                                if (StaticDeclarations.IS_INGENICO_CONNECTED && StaticDeclarations.ingenicoSdk.isIngenicoLogin && isSwipeRequired) {

                                    // The session flag is cleared before the track-data request,
                                    // as the call-funded path of the card-sale task also does.
                                    StaticDeclarations.isSessionRenewed = false;
                                    MainActivity.getInstance().decryptedTrackDataRequest("");
                                } else {
                                    MainActivity.getInstance().ingenicoConnectionOrLoginIssue();
                                }
                            }
                        } catch (Exception e) {
                            Log.d("Backseat", "[Exception in PaymentActivity:CallbackResponseListener:RECEIVED_CARD_SWIPE_REQUEST] \n[" + e.getLocalizedMessage() + "]");
                        }
                    }
                });
            } else if (responseCode == 2009) {
                //set credit card number and expiry to their field.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both keys are required. When only the expiry is missing, the card
                            // number is already set before the exception is logged and shown as a
                            // long toast.
                            etCreditCardVal.setText(jsonObject.getString("CreditCardNumber"));
                            etCardExpiryVal.setText(jsonObject.getString("CreditCardExpiry"));
                        } catch (JSONException e) {
                            String errorMsg = "[Exception in PaymentActivity:CallbackResponseListener:CREDIT_CARD_INFO] \n[" + e.getLocalizedMessage() + "]";
                            Log.d("Backseat", errorMsg);
                            StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
                        }
                    }
                });
            } else if (responseCode == 2011) {
                // promo code from the front seat
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String promoCode = jsonObject.getString("PromoCode");
                            String isPromoValid = jsonObject.getString("isPromoValid");
                            // The flag is set before setText, which runs the promo watcher
                            // immediately.
                            isPromoFromFrontSeat = true;
                            etPromoCode.setText(promoCode);
                            etPromoCode.setSelection(etPromoCode.length());

                            // The validity flag arrives as a string and is compared with "false"
                            // ignoring case. Any other value, including "False", clears the error.
                            if (isPromoValid.equalsIgnoreCase("false"))
                                etPromoCode.setError("Invalid Promo");
                            else
                                etPromoCode.setError(null);
                        } catch (JSONException e) {
                            String errorMsg = "[Exception in PaymentActivity:CallbackResponseListener:RECEIVED_PROMO_CODE] \n[" + e.getLocalizedMessage() + "]";
                            Log.d("Backseat", errorMsg);
                            StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
                        }
                    }
                });
            } else if (responseCode == 2002) {
                // fare update
                try {
                    // setPaymentValues posts its work to the UI thread, so this catch sees only
                    // failures in posting, not failures in reading the JSON.
                    setPaymentValues(jsonObject);
                } catch (Exception e) {
                    Log.d("Backseat", "[Exception in PaymentActivity:CallbackResponseListener:RECEIVED_FARE_UPDATE] \n[" + e.getLocalizedMessage() + "]");
                }
            } else if (responseCode == 2003) {
                // payment result
                try {
                    boolean isPaymentSuccess = jsonObject.getBoolean("isPaymentSuccessful");

                    // The non-cancelable dialog from the process-payment action is dismissed on
                    // both outcomes.
                    processPaymentDialog.dismiss();

                    if (isPaymentSuccess) {
                        StaticDeclarations.ingenicoSdk.onLoadingFinish();
                        // The receipt gets the field texts as displayed, with the second panel's
                        // total text as totalAmount.
                        sendPaymentReceiptData(cardBalance, etFareVal.getText().toString(),
                                etExtrasVal.getText().toString(), tipVal.getText().toString(),
                                etDiscVal.getText().toString(), tvTotalAmountScreen2.getText().toString(),
                                etCreditCardVal.getText().toString());
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_unsuccessful_dialog_msg));
                    }
                } catch (Exception e) {
                    Log.d("Backseat", "[Exception in PaymentActivity:CallbackResponseListener:RECEIVED_PAYMENT_SUCCESS] \n[" + e.getLocalizedMessage() + "]");
                }
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:CallbackResponseListener] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    /**
     * Copies a fare update into the amount fields and views on the UI thread. It rewrites only the
     * fields whose parsed text differs from the new value, because each setText runs that field's
     * watcher, with its recomputation and speech.
     */
    private void setPaymentValues(final JSONObject jsonObject) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fare is rounded to cents through a US-formatted string, so 12.3456
                    // becomes "12.35" and then 12.35. The fare, tip, discount and total keys are
                    // required; a missing one throws, and the rest of the update is skipped.
                    fare = Double.parseDouble(String.format(Locale.US, "%.2f", jsonObject.getDouble("fare")));
                    // Extras, surcharge, payment method, funding source and client name are
                    // optional and fall back to 0.00, an empty string or "Demo Test".
                    extra = jsonObject.has("extras") ? jsonObject.getDouble("extras") : 0.00;
                    paymentMethod = jsonObject.has("paymentMethod") ? jsonObject.getString("paymentMethod") : "";
                    fundingSource = jsonObject.has("fundingSource") ? jsonObject.getString("fundingSource") : "";
                    surcharge = jsonObject.has("surcharge") ? jsonObject.getDouble("surcharge") : 0.00;
                    tip = jsonObject.getDouble("tip");
                    clientName = jsonObject.has("ClientName") ? jsonObject.getString("ClientName") : "Demo Test";
                    // Both tip flags default to true when absent. The key isTiApplicable is read
                    // exactly as spelled here.
                    boolean isTipApplicable = jsonObject.has("isTiApplicable") ? jsonObject.getBoolean("isTiApplicable") : true;
                    boolean isVoiceEnabled = jsonObject.has("TipVoiceEnabled") ? jsonObject.getBoolean("TipVoiceEnabled") : true;

                    if (isTipApplicable == true) {
                        llTipLayout.setVisibility(View.VISIBLE);
                        tipVal.setVisibility(View.VISIBLE);
                        tvTipOther.setVisibility(View.VISIBLE);

                        if (isVoiceEnabled && StaticDeclarations.textToSpeech != null && StaticDeclarations.audioManager.isSpeakerphoneOn()) {
                            StaticDeclarations.textToSpeech.speak("Would you like to apply tip", TextToSpeech.QUEUE_ADD, null);
                        }
                    } else {
                        // INVISIBLE hides the tip row but keeps its space in the layout, unlike
                        // GONE.
                        llTipLayout.setVisibility(View.INVISIBLE);
                        tipVal.setVisibility(View.INVISIBLE);
                        tvTipOther.setVisibility(View.INVISIBLE);
                    }

                    discount = jsonObject.getDouble("discount");
                    total_fare = jsonObject.getDouble("total");

                    // The total from the message is replaced by the local sum: fare 20.00, extras
                    // 1.50, tip 3.00, surcharge 0.50 and discount 2.00 give 23.00, whatever total
                    // the message carried.
                    total_fare = fare + extra + tip + surcharge - discount;

                    // The flag is set after setText, but the tip watcher reads it only when its
                    // delayed task runs 2000 ms later, so a tip received from the front seat is
                    // not sent back.
                    if (StaticDeclarations.currencyFormat.parse(tipVal.getText().toString()).doubleValue() != tip) {
                        tipVal.setText(StaticFunctions.formatCurrency(tip));
                        isTipFromFrontSeat = true; // This does not let the tip amount value change info go to frontseat.
                    }

                    try {
                        // If the fare field cannot be parsed, the catch writes the new fare
                        // anyway.
                        if (StaticDeclarations.currencyFormat.parse(etFareVal.getText().toString()).doubleValue() != fare) {
                            etFareVal.setText(StaticFunctions.formatCurrency(fare));
                        }
                    } catch (Exception e) {
                        etFareVal.setText(StaticFunctions.formatCurrency(fare));
                        e.printStackTrace();
                    }

                    // Extras and discount are compared before writing, so an unchanged value does
                    // not rerun its watcher and its speech.
                    if (extra != StaticDeclarations.currencyFormat.parse(etExtrasVal.getText().toString()).doubleValue()) {
                        etExtrasVal.setText(StaticFunctions.formatCurrency(extra));
                    }

                    try {
                        // The surcharge field has no watcher, so it is written only here. A parse
                        // failure is caught on its own, leaving the field as it was.
                        if (surcharge != StaticDeclarations.currencyFormat.parse(etSurchargeVal.getText().toString()).doubleValue()) {
                            etSurchargeVal.setText(StaticFunctions.formatCurrency(surcharge));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (discount != StaticDeclarations.currencyFormat.parse(etDiscVal.getText().toString()).doubleValue()) {
                        etDiscVal.setText(StaticFunctions.formatCurrency(discount));
                    }

                    tvTotalAmountScreen1.setText(StaticFunctions.formatCurrency(total_fare));
                    tvTotalAmountScreen2.setText(StaticFunctions.formatCurrency(total_fare));
                } catch (Exception e) {
                    Log.d("Backseat", "[Exception in PaymentActivity:setPaymentValues] \n[" + e.getLocalizedMessage() + "]");
                }
            }
        });
    }

    /**
     * Sends a card-only charge in US dollars to the point-of-sale app. The amount is in cents as
     * built by the credit action, so 23.50 arrives as 2350. The result comes back through
     * onActivityResult under CHARGE_REQUEST_CODE; if the app is missing, an error dialog is shown
     * and its store listing opened.
     */
    private void startTransaction(int amount) {
        try {
            // The metadata carries the confirmation number, or "-1" without trip data, the note
            // names the driver id, and autoReturn is given 0 seconds.
            ChargeRequest request = new ChargeRequest.Builder(Math.round(amount), CurrencyCode.USD)
                    .requestMetadata((StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1"))
                    .autoReturn(0, TimeUnit.SECONDS)
                    .note("Driver - " + StaticDeclarations.DRIVER_ID)
                    .restrictTendersTo(ChargeRequest.TenderType.CARD).build();

            Intent intent = StaticDeclarations.posClient.createChargeIntent(request);
            startActivityForResult(intent, AppConstants.CHARGE_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            showDialog("Error", "Square Point of Sale is not installed", null);
            Log.d("Backseat", "[Exception in PaymentActivity:startTransaction] \n[" + ex.getLocalizedMessage() + "]");
            StaticDeclarations.posClient.openPointOfSalePlayStoreListing();
        }
    }

    /**
     * Shows an OK-only alert at once and also speaks the description through the accessibility
     * speech helper. With a null listener, OK only closes the dialog.
     */
    private void showDialog(String title, String description, DialogInterface.OnClickListener listener) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(description)
                    .setPositiveButton(android.R.string.ok, listener)
                    .show();

            StaticFunctions.accessibilityTextToSpeech(description);
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:showDialog] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the point-of-sale charge result in three cases: no data at all, success, and a
        // parsed error.
        super.onActivityResult(requestCode, resultCode, data);
        // Square charge request
        if (requestCode == AppConstants.CHARGE_REQUEST_CODE) {
            if (data == null) {
                try {
                    // Point of Sale was uninstalled or crashed
                    showDialog("Error", "Square Point of Sale was uninstalled or crashed", null);
                } catch (Exception e) {
                    Log.d("Backseat", "[Exception in PaymentActivity:onActivityResult] \n[" + e.getLocalizedMessage() + "]");
                    e.printStackTrace();
                }
            } else if (resultCode == RESULT_OK) {
                try {
                    ChargeRequest.Success success = StaticDeclarations.posClient.parseChargeSuccess(data);

                    // Prefer the loudspeaker unless a device setup or battery check is running.
                    if (!StaticDeclarations.isDeviceSetupCall && !StaticDeclarations.isBatteryCheckCall) {
                        StaticFunctions.setLoudSpeaker(true);
                    }

                    // The receipt is sent first. sendPaymentReceiptData calls finish(), which does
                    // not stop this method, so the front-seat message below still goes out.
                    sendPaymentReceiptData(cardBalance, etFareVal.getText().toString(),
                            etExtrasVal.getText().toString(), tipVal.getText().toString(),
                            etDiscVal.getText().toString(), tvTotalAmountScreen2.getText().toString(),
                            etCreditCardVal.getText().toString());


                    // Only the last five characters of the client transaction id are sent, with an
                    // empty auth code and card number: an id ending in 12345 sends "12345". An id
                    // shorter than five characters throws here, after the receipt has been sent,
                    // and the message is skipped.
                    String transId = success.clientTransactionId.substring(success.clientTransactionId.length() - 5);
                    sendIngenicoPaymentRespToFrontSeat(transId, "", "");
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        Log.d("Backseat", "[Exception in PaymentActivity:onActivityResult] \n[" + ex.getLocalizedMessage() + "]");
                        ex.printStackTrace();
                    }
                }
            } else {
                try {
                    ChargeRequest.Error error = StaticDeclarations.posClient.parseChargeError(data);
                    // TRANSACTION_ALREADY_IN_PROGRESS gets a dialog whose OK reopens the
                    // point-of-sale app. Every other error shows its code and debug description.
                    if (error.code == ChargeRequest.ErrorCode.TRANSACTION_ALREADY_IN_PROGRESS) {
                        showDialog("A transaction is already in progress",
                                "Please complete the current transaction in Point of Sale.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        StaticDeclarations.posClient.launchPointOfSale();
                                    }
                                });
                    } else {
                        showDialog("Error: " + error.code, error.debugDescription, null);
                    }
                } catch (Exception e) {
                    Log.d("Backseat", "[Exception in PaymentActivity:onActivityResult] \n[" + e.getLocalizedMessage() + "]");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns a finished reader sale into either a success, which tags the transaction, tells the
     * front seat and opens the receipt, or a spoken failure with a dialog of the response details.
     * It also starts the card-removal wait for chip reads and prefers the loudspeaker after
     * swipes.
     */
    private void ingenicoLogResult(final int responseCode, final TransactionResponse response) {
        try {
            String msg = null;

            if (response != null) {
                // The reader's transaction id is preferred, then the client transaction id. When
                // both are empty, the static transactionID keeps whatever it held before, such as
                // the value read in onCreate.
                if (!TextUtils.isEmpty(response.getTransactionId())) {
                    StaticDeclarations.transactionID = response.getTransactionId();
                } else if (!TextUtils.isEmpty(response.getClientTransactionId())) {
                    StaticDeclarations.transactionID = response.getClientTransactionId();
                }

                // For a chip read, the SDK is asked to wait for card removal with a 30 limit.
                // WaitForCardRemovalCallbackImpl then closes the loading overlay.
                if (response.getPosEntryMode() == POSEntryMode.ContactEMV) {
                    Ingenico.getInstance().device().waitForCardRemoval(30, new WaitForCardRemovalCallbackImpl(responseCode, response));
                }

                // The details message is built only when a response exists; without one, the
                // failure dialog gets a null message.
                msg = String.format("\nResponse Code : %s \nTransactionID : %s \nClerkDisplay : %s\nPOSEntryMode : %s\nAuthorizedAmount : %s\nInvoiceID : %s\n",
                        StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode),
                        response.getTransactionId(),
                        response.getClerkDisplay(),
                        response.getPosEntryMode(),
                        response.getAuthorizedAmount(),
                        response.getInvoiceId());
            }

            // Success needs response code 0 and a non-empty static transactionID, which holds the
            // id chosen above or, when the response carried none, the value stored earlier.
            if (responseCode == 0 && !TextUtils.isEmpty(StaticDeclarations.transactionID)) {
                String authCode = response.getAuthCode();
                String cardNum = response.getRedactedCardNumber();

                // These are the same signature and tagging calls as in onCreate, now for this
                // sale's id.
                Ingenico.getInstance().payment().signatureCapturedElseWhere(StaticDeclarations.transactionID);
                StaticDeclarations.ingenicoSdk.updateTransaction(StaticDeclarations.transactionID, StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1");

                sendIngenicoPaymentRespToFrontSeat(StaticDeclarations.transactionID, authCode, cardNum);

                if (ReceiptActivity.receiptActivity == null) {
                    sendPaymentReceiptData(cardBalance, etFareVal.getText().toString(),
                            etExtrasVal.getText().toString(), tipVal.getText().toString(),
                            etDiscVal.getText().toString(), tvTotalAmountScreen2.getText().toString(),
                            etCreditCardVal.getText().toString());
                }
            } else {
                // Any nonzero code, or an empty transaction id, is logged with its code, spoken as
                // a failed card sale and shown in a dialog built by ingenicoResponseDialog.
                Log.e("ingenicoSdk: ", "Error Response Code: " + Integer.toString(responseCode));
                StaticFunctions.accessibilityTextToSpeech("Card Sale Failed");
                ingenicoResponseDialog(PaymentActivity.this, "Card Sale Failed", msg).show();
            }

            // After a swipe, the loudspeaker is preferred unless a device setup or battery check
            // is running.
            if (response != null && response.getPosEntryMode() == POSEntryMode.MagStripe) {
                if (!StaticDeclarations.isDeviceSetupCall && !StaticDeclarations.isBatteryCheckCall) {
                    StaticFunctions.setLoudSpeaker(true);
                }
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:ingenicoLogResult] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    /**
     * Receives progress, result and application-selection events for one credit sale. A new
     * instance is created for each sale, so isCardInserted starts false every time.
     */
    private class IngenicoCreditSaleTransactionCallbackImpl implements TransactionCallback {
        boolean isCardInserted = false;

        @Override
        public void updateProgress(Integer progress, String message) {
            try {
                // Progress 1000 with message C00C shows the insert-card prompt. Other progress
                // values except 1000 and 1403 show the SDK's message for that value, with 1102
                // also spoken on the speakerphone outside accessibility mode, and 1001 recording
                // that a card was inserted.
                if (1000 == progress && message.equals("C00C")) {
                    StaticDeclarations.ingenicoSdk.onLoadingStart("Please insert card instead of swiping", false);
                } else if (1000 != progress && 1403 != progress) {
                    StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.ingenicoSdk.getProgressMessage(progress), false);
                    if (1102 == progress && !StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                        if (StaticDeclarations.audioManager.isSpeakerphoneOn())
                            StaticDeclarations.textToSpeech.speak(getString(R.string.payment_type_credit_card_failure), TextToSpeech.QUEUE_ADD, null);
                    } else if (1001 == progress) {
                        isCardInserted = true;
                    }
                }

                // Every progress value is also passed to the accessibility speech helper,
                // including 1000 and 1403.
                StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.ingenicoSdk.getProgressMessage(progress));
            } catch (Exception e) {
                Log.d("Backseat", "[Exception in PaymentActivity:IngenicoCreditSaleTransactionCallbackImpl:updateProgress] \n[" + e.getLocalizedMessage() + "]");
                e.printStackTrace();
            }
        }

        @Override
        public void done(final Integer responseCode, final TransactionResponse response) {
            try {
                // "please remove card" is spoken only if a card was inserted and the speakerphone
                // is on; the flag is reset only in that case.
                if (isCardInserted && StaticDeclarations.audioManager.isSpeakerphoneOn()) {
                    StaticDeclarations.textToSpeech.speak("please remove card", TextToSpeech.QUEUE_ADD, null);
                    isCardInserted = false;
                }

                StaticDeclarations.ingenicoSdk.onLoadingFinish();

                // The loading overlay is closed before the result is handled, so the failure
                // dialog or the receipt screen is not covered by it.
                ingenicoLogResult(responseCode, response);
            } catch (Exception e) {
                Log.d("Backseat", "[Exception in PaymentActivity:IngenicoCreditSaleTransactionCallbackImpl:done] \n[" + e.getLocalizedMessage() + "]");
                e.printStackTrace();
            }
        }

        @Override
        public void applicationSelection(final List<ApplicationIdentifier> applications, ApplicationSelectionCallback applicationSelectionCallback) {
            // The passenger chooses the card application; onApplicationSelected answers the SDK
            PaymentActivity.this.applicationSelectionCallback = applicationSelectionCallback;
            // The dialog is shown from the UI thread, and the passenger's choice comes back
            // through onApplicationSelected.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ApplicationSelectionDialog.newInstance(applications).show(getSupportFragmentManager(), "ApplicationSelectionDialog");
                    } catch (Exception e) {
                        Log.d("Backseat", "[Exception in PaymentActivity:IngenicoCreditSaleTransactionCallbackImpl:applicationSelection] \n[" + e.getLocalizedMessage() + "]");
                    }
                }
            });
        }
    }

    /**
     * Answers the stored SDK callback once and drops it, so a second selection, or one with no
     * pending request, does nothing.
     */
    @Override
    public void onApplicationSelected(ApplicationIdentifier applicationIdentifier) {
        if (applicationSelectionCallback != null) {
            applicationSelectionCallback.done(applicationIdentifier);
            applicationSelectionCallback = null;
        }
    }

    /*   Wait for the removal of the card   */
    private class WaitForCardRemovalCallbackImpl implements WaitForCardRemovalCallback {

        Integer responseCode;
        TransactionResponse response;

        public WaitForCardRemovalCallbackImpl(final Integer responseCode, final TransactionResponse response) {
            this.responseCode = responseCode;
            this.response = response;
        }

        @Override
        public void done(Integer status) {
            // Whatever status the SDK reports, the loading overlay closes and the loudspeaker is
            // preferred unless a device setup or battery check is running.
            StaticDeclarations.ingenicoSdk.onLoadingFinish();

            if (!StaticDeclarations.isDeviceSetupCall && !StaticDeclarations.isBatteryCheckCall) {
                StaticFunctions.setLoudSpeaker(true);
            }
        }
    }

    // This function is used for guiListeners.
    private void guiEvents(View v, boolean isLongClick) {
        // isLongClick means "act": onClick and onLongClick decide which gesture that is. Cases
        // with two paths speak a hint when it is false and act when it is true, while cases with
        // one path only speak, whichever gesture arrived.
        try {
            switch (v.getId()) {
                case R.id.tvFareLbl:
                    StaticFunctions.accessibilityTextToSpeech(tvFareLbl.getText().toString());
                    break;
                case R.id.tvExtrasLbl:
                    StaticFunctions.accessibilityTextToSpeech(tvExtraLbl.getText().toString());
                    break;
                case R.id.etFareVal:
                    StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_fare_value) + etFareVal.getText().toString());
                    break;
                case R.id.etExtrasVal:
                    StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_extra_value) + etExtrasVal.getText().toString());
                    break;
                case R.id.tvSurchargeLbl:
                    StaticFunctions.accessibilityTextToSpeech(tvSurchargeLbl.getText().toString());
                    break;
                case R.id.etSurchargeVal:
                    StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_surcharge_value) + etSurchargeVal.getText().toString());
                    break;
                case R.id.tvDiscLbl:
                    StaticFunctions.accessibilityTextToSpeech(tvDiscLbl.getText().toString());
                    break;
                case R.id.etDiscVal:
                    StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_disc_value) + etDiscVal.getText().toString());
                    break;
                case R.id.etPromoCodeVal:
                    StaticFunctions.accessibilityTextToSpeech("keypad is open on bottom of screen, to enter promocode.");
                    break;
                case R.id.tvTipLbl:
                    StaticFunctions.accessibilityTextToSpeech(tvTipLbl.getText().toString());
                    break;
                case R.id.tvTipOther:
                    StaticFunctions.accessibilityTextToSpeech(tvTipOther.getText().toString());
                    break;
                case R.id.etTipVal:
                    // The action opens the tip keypad dialog; the hint reads the current tip and
                    // explains how to edit it.
                    if (isLongClick) {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_dialog));
                        tipDialog.show();
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_value) + tipVal.getText().toString() + " , long click to edit tip.");
                    }
                    break;
                // Each payment radio tells the front seat at once, whichever gesture arrived. The
                // radio group listener separately updates the local state and speech.
                case R.id.buttonCash:
                    sendPaymentMethodToFrontSeat("Cash");
                    break;
                case R.id.buttonCredit:
                    try {
                        if (isLongClick) {
                            // Amounts go to the card paths in cents: a total of 18.75 becomes
                            // 1875, a tip of 2.50 becomes 250 and a discount of 1.00 becomes 100,
                            // so the reader sale gets 1625 as the amount before tip. Inside this
                            // case, the local Integer tipVal hides the tip TextView field of the
                            // same name.
                            totalVal = (int) Math.round((total_fare * 100));  //Round off fare
                            Integer disVal = (int) Math.round((discount * 100));  //Round off Discount
                            Integer tipVal = (int) Math.round((tip * 100));  //Round off Tip

                            // The point-of-sale charge is tried first and does not depend on
                            // isCreditCardSelected. The reader path needs both the Credit
                            // selection and a connected reader.
                            if (StaticDeclarations.IS_SQUARE_PAYMENT_METHOD) {
                                // With a wired headset on, the loudspeaker is turned off before
                                // the sale starts.
                                if (StaticDeclarations.audioManager != null && StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                                    StaticFunctions.setLoudSpeaker(false);
                                }
                                startTransaction(totalVal);
                            } else if (isCreditCardSelected) {
                                if (StaticDeclarations.IS_INGENICO_CONNECTED) {
                                    if (StaticDeclarations.audioManager != null && StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                                        StaticFunctions.setLoudSpeaker(false);
                                    }

                                    // A previous pending start is cancelled and purged, so
                                    // repeated presses within 400 ms start at most one sale.
                                    if (ingenicoPaymentTimerTask != null) {
                                        ingenicoPaymentTimerTask.cancel();
                                        ingenicoPaymentScheduler.purge();
                                    }

                                    ingenicoPaymentTimerTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs on the UI thread after the delay. A sale
                                                    // starts only when isSessionRenewed is true and the
                                                    // second panel is showing; otherwise MainActivity is
                                                    // asked to maintain the reader session.
                                                    if (StaticDeclarations.isSessionRenewed && llTripPaymentScreen2.getVisibility() == View.VISIBLE) {
                                                        // accessibility speak
                                                        if (!StaticDeclarations.IS_ACCESSIBILITY_MODE && StaticDeclarations.audioManager.isSpeakerphoneOn())
                                                            StaticDeclarations.textToSpeech.speak(tvPaymentType.getText().toString(), TextToSpeech.QUEUE_ADD, null);

                                                        StaticDeclarations.ingenicoSdk.onLoadingStart("Swipe Card", false);

                                                        // A paymentMethod starting with "Call", or a
                                                        // fundingSource containing "CALL", sends the request
                                                        // to decryptedTrackDataRequest instead of a reader
                                                        // sale. Both checks are case-sensitive.
                                                        if (!paymentMethod.trim().startsWith("Call") && !(fundingSource.trim().contains("CALL"))) {

                                                            // The request gets the formatter's currency code,
                                                            // the total, the total less tip, the discount, the
                                                            // promo text and the tip, all in cents except the
                                                            // text.
                                                            Ingenico.getInstance().payment().processCreditSaleTransactionWithCardReader(StaticDeclarations.ingenicoSdk.getCardSaleTransactionRequest(StaticDeclarations.currencyFormat.getCurrency().getCurrencyCode(), totalVal, totalVal - tipVal, disVal, etPromoCode.getText().toString(), tipVal), new IngenicoCreditSaleTransactionCallbackImpl());
                                                        } else {
                                                            StaticDeclarations.isSessionRenewed = false;
                                                            PaymentActivity.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (MainActivity.getInstance() != null) {
                                                                        MainActivity.getInstance().decryptedTrackDataRequest("");
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    } else {
                                                        if (MainActivity.getInstance() != null) {
                                                            MainActivity.getInstance().maintainIngenicoSession();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    };

                                    ingenicoPaymentScheduler.schedule(ingenicoPaymentTimerTask, 400);
                                }
                            }

                            // The Credit choice is sent to the front seat on every action press,
                            // whichever payment path ran or was skipped above.
                            sendPaymentMethodToFrontSeat("Credit");
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_type_credit_msg));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case R.id.buttonVoucher:
                    sendPaymentMethodToFrontSeat("Voucher");
                    break;
                case R.id.buttonApp:
                    sendPaymentMethodToFrontSeat("App");
                    break;
                case R.id.tvTip1:
                    if (isLongClick) {
                        try {
                            // Read out through speaker only if speakerphone is on.
                            if (StaticDeclarations.audioManager.isSpeakerphoneOn())
                                StaticDeclarations.textToSpeech.speak(tvTip1.getText().toString() + getString(R.string.payment_trip_tip_notify), TextToSpeech.QUEUE_ADD, null);

                            // A preset applies its percentage to the fare field: with "15%" and a
                            // fare of 20.00 the tip text becomes the currency symbol followed by
                            // 3.00. Fare and surcharge are re-read from their fields first. The
                            // setText also runs the tip watcher, which recomputes the same total
                            // and schedules the front-seat send.
                            fare = StaticDeclarations.currencyFormat.parse(etFareVal.getText().toString()).floatValue();
                            surcharge = StaticDeclarations.currencyFormat.parse(etSurchargeVal.getText().toString()).floatValue();
                            tipVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, fare * Double.parseDouble(tvTip1.getText().toString().split("%")[0]) / 100));

                            float tipAmount = StaticDeclarations.currencyFormat.parse(tipVal.getText().toString()).floatValue();
                            total_fare = fare + extra;
                            total_fare += tipAmount;
                            total_fare = total_fare + surcharge - discount;
                            tvTotalAmountScreen1.setText(StaticFunctions.formatCurrency(total_fare));
                            tvTotalAmountScreen2.setText(StaticFunctions.formatCurrency(total_fare));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(tvTip1.getText().toString() + getString(R.string.payment_tip1_value));
                    }

                    break;
                case R.id.tvTip2:
                    if (isLongClick) {
                        try {

                            // Read out through speaker only if speakerphone is on.
                            if (StaticDeclarations.audioManager.isSpeakerphoneOn())
                                StaticDeclarations.textToSpeech.speak(tvTip2.getText().toString() + getString(R.string.payment_trip_tip_notify), TextToSpeech.QUEUE_ADD, null);

                            // Same steps as the first preset, using this label's percentage.
                            fare = StaticDeclarations.currencyFormat.parse(etFareVal.getText().toString()).floatValue();
                            surcharge = StaticDeclarations.currencyFormat.parse(etSurchargeVal.getText().toString()).floatValue();
                            tipVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, fare * Double.parseDouble(tvTip2.getText().toString().split("%")[0]) / 100));

                            float tipAmount = StaticDeclarations.currencyFormat.parse(tipVal.getText().toString()).floatValue();
                            total_fare = fare + extra;
                            total_fare += tipAmount;
                            total_fare = total_fare + surcharge - discount;
                            tvTotalAmountScreen1.setText(StaticFunctions.formatCurrency(total_fare));
                            tvTotalAmountScreen2.setText(StaticFunctions.formatCurrency(total_fare));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(tvTip2.getText().toString() + getString(R.string.payment_tip2_value));
                    }
                    break;
                case R.id.tvTip3:
                    if (isLongClick) {
                        try {
                            // Read out through speaker only if speakerphone is on.
                            if (StaticDeclarations.audioManager.isSpeakerphoneOn())
                                StaticDeclarations.textToSpeech.speak(tvTip3.getText().toString() + getString(R.string.payment_trip_tip_notify), TextToSpeech.QUEUE_ADD, null);

                            // Same steps as the first preset, using this label's percentage.
                            fare = StaticDeclarations.currencyFormat.parse(etFareVal.getText().toString()).floatValue();
                            surcharge = StaticDeclarations.currencyFormat.parse(etSurchargeVal.getText().toString()).floatValue();
                            tipVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, fare * Double.parseDouble(tvTip3.getText().toString().split("%")[0]) / 100));

                            float tipAmount = StaticDeclarations.currencyFormat.parse(tipVal.getText().toString()).floatValue();
                            total_fare = fare + extra;
                            total_fare += tipAmount;
                            total_fare = total_fare + surcharge - discount;
                            tvTotalAmountScreen1.setText(StaticFunctions.formatCurrency(total_fare));
                            tvTotalAmountScreen2.setText(StaticFunctions.formatCurrency(total_fare));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(tvTip3.getText().toString() + getString(R.string.payment_tip3_value));
                    }
                    break;
                case R.id.tvTip4:
                    if (isLongClick) {
                        try {
                            // Read out through speaker only if speakerphone is on.
                            if (StaticDeclarations.audioManager.isSpeakerphoneOn())
                                StaticDeclarations.textToSpeech.speak(tvTip4.getText().toString() + getString(R.string.payment_trip_tip_notify), TextToSpeech.QUEUE_ADD, null);

                            // Same steps as the first preset, using this label's percentage.
                            fare = StaticDeclarations.currencyFormat.parse(etFareVal.getText().toString()).floatValue();
                            surcharge = StaticDeclarations.currencyFormat.parse(etSurchargeVal.getText().toString()).floatValue();
                            tipVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, fare * Double.parseDouble(tvTip4.getText().toString().split("%")[0]) / 100));

                            float tipAmount = StaticDeclarations.currencyFormat.parse(tipVal.getText().toString()).floatValue();
                            total_fare = fare + extra;
                            total_fare += tipAmount;
                            total_fare = total_fare + surcharge - discount;
                            tvTotalAmountScreen1.setText(StaticFunctions.formatCurrency(total_fare));
                            tvTotalAmountScreen2.setText(StaticFunctions.formatCurrency(total_fare));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(tvTip4.getText().toString() + getString(R.string.payment_tip4_value));
                    }
                    break;
                case R.id.btnProcessPayment:
                    if (isLongClick) {
                        // With Credit selected, performClick goes through onClick and therefore
                        // through the same gesture mapping as a tap on Credit. Other payment types
                        // show a non-cancelable spinner and ask the front seat to process the
                        // payment.
                        if (isCreditCardSelected)
                            btnCredit.performClick();
                        else {

                            processPaymentDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            processPaymentDialog.setTitle(getString(R.string.payment_trip_process_payment_button));
                            processPaymentDialog.setMessage(getString(R.string.payment_trip_process_payment_dialog_msg));
                            processPaymentDialog.setCancelable(false);

                            // The isShowing check means a second press while waiting neither
                            // stacks dialogs nor sends the request again. The 2003 result
                            // dismisses the spinner.
                            if (!processPaymentDialog.isShowing()) {
                                processPaymentDialog.show();

                                StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_trip_process_payment_dialog_msg));

                                sendPaymentProcessingToFrontSeat();
                            }
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(btnProcessPayment.getText().toString() + " long click to activate.");
                    }
                    break;
                case R.id.btnNext:
                    if (isLongClick) {
                        // Shows the second panel, where the card-sale task's visibility check can
                        // pass.
                        llTripPaymentScreen1.setVisibility(View.GONE);
                        llTripPaymentScreen2.setVisibility(View.VISIBLE);

                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_trip_fare_screen_shown));
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_trip_process_payment_next_button));
                    }

                    break;

                //Tip dialog
                case R.id.btnClear:
                    if (isLongClick) {
                        // Removes the last character and lets the keypad watcher reformat the
                        // rest: 5.23 becomes 5.2, which the watcher turns into 52 and then 0.52.
                        // An empty field is left as it is.
                        String tip = etTipDialogVal.getText().toString();
                        if (tip != null && tip.length() > 0) {
                            // Read out through speaker only if speakerphone is on.
                            if (StaticDeclarations.audioManager.isSpeakerphoneOn())
                                StaticDeclarations.textToSpeech.speak(tip.substring(tip.length() - 1) + ", removed,", TextToSpeech.QUEUE_ADD, null);

                            tip = tip.substring(0, tip.length() - 1);
                            etTipDialogVal.setText(tip);
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_clear));
                    }
                    break;

                case R.id.btnEnter:
                    try {
                        if (isLongClick) {
                            // Applies the keypad value: "5.23" is parsed and shown through
                            // formatCurrency, which runs the tip watcher. A text that cannot be
                            // parsed throws after the dialog has already closed, and the exception
                            // is only printed.
                            tipDialog.dismiss();
                            tipVal.setText(StaticFunctions.formatCurrency(Double.parseDouble(etTipDialogVal.getText().toString())));

                            // Read out through speaker only if speakerphone is on.
                            if (StaticDeclarations.audioManager.isSpeakerphoneOn())
                                StaticDeclarations.textToSpeech.speak(getString(R.string.payment_tip_value) + tipVal.getText().toString(), TextToSpeech.QUEUE_ADD, null);
                            // Clearing the flag before the reset means the watcher run caused by
                            // "0.00" only sets the flag again, so the next digit is reformatted
                            // from 0.00.
                            isTipEntered = false;
                            etTipDialogVal.setText("0.00");
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_done));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.tvTotalLbl1:
                    StaticFunctions.accessibilityTextToSpeech(tvTotalAmountLbl1.getText().toString());

                    break;

                case R.id.tvTotalLbl2:
                    StaticFunctions.accessibilityTextToSpeech(tvTotalAmountLbl2.getText().toString());

                    break;

                case R.id.tvTotalAmountVal1:
                    StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_total_value) + tvTotalAmountScreen1.getText().toString());

                    break;

                case R.id.tvTotalAmountVal2:
                    StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_total_value) + tvTotalAmountScreen2.getText().toString());

                    break;

                case R.id.etCreditCardVal:
                    StaticFunctions.accessibilityTextToSpeech(etCreditCardVal.getText().toString());

                    break;

                case R.id.etCreditExpiryVal:
                    StaticFunctions.accessibilityTextToSpeech(etCardExpiryVal.getText().toString());

                    break;

                case R.id.tvPaymentType:
                    StaticFunctions.accessibilityTextToSpeech(tvPaymentType.getText().toString());

                    break;

                case R.id.tvPaymentTypeLbl:
                    StaticFunctions.accessibilityTextToSpeech(tvPaymentTypeLbl.getText().toString());

                    break;
                case R.id.btn1:
                    if (isLongClick)
                        etTipDialogVal.append(btn1.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val1));
                    }
                    break;
                case R.id.btn2:
                    if (isLongClick)
                        etTipDialogVal.append(btn2.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val2));
                    }
                    break;
                case R.id.btn3:
                    if (isLongClick)
                        etTipDialogVal.append(btn3.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val3));
                    }
                    break;
                case R.id.btn4:
                    if (isLongClick)
                        etTipDialogVal.append(btn4.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val4));
                    }
                    break;
                case R.id.btn5:
                    if (isLongClick)
                        etTipDialogVal.append(btn5.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val5));
                    }
                    break;
                case R.id.btn6:
                    if (isLongClick)
                        etTipDialogVal.append(btn6.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val6));
                    }
                    break;
                case R.id.btn7:
                    if (isLongClick)
                        etTipDialogVal.append(btn7.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val7));
                    }
                    break;

                case R.id.btn8:
                    if (isLongClick)
                        etTipDialogVal.append(btn8.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val8));
                    }
                    break;

                case R.id.btn9:
                    if (isLongClick)
                        etTipDialogVal.append(btn9.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val9));
                    }
                    break;
                case R.id.btnZero:
                    if (isLongClick)
                        etTipDialogVal.append(btnZero.getText().toString());
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.payment_tip_val0));
                    }
                    break;
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:guiEvents] \n[" + e.getLocalizedMessage() + "]");
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // In accessibility mode a tap only describes the view; in other modes a tap performs the
        // action.
        if (StaticDeclarations.IS_ACCESSIBILITY_MODE)
            guiEvents(v, false);
        else
            guiEvents(v, true);
    }

    @Override
    public boolean onLongClick(View v) {
        // Mirrors onClick: a long press acts in accessibility mode and only describes the view
        // otherwise. Returning true consumes the press.
        if (StaticDeclarations.IS_ACCESSIBILITY_MODE)
            guiEvents(v, true);
        else
            guiEvents(v, false);

        return true;
    }

 /* Send Messages Start */

    private void sendTipUpdateToFrontSeat() {
        // The front-seat senders below all follow one pattern: a JSON object whose MessageType
        // equals message.what, sent as a string through MainActivity's messenger. They do nothing
        // when MainActivity or its messenger is missing, and failures are logged.
        try {
            if (MainActivity.getInstance() != null) {
                JSONObject jsonObject = new JSONObject();
                // The shown tip is parsed and sent as a plain US-formatted number, so a display of
                // $3.00 sends "3.00".
                jsonObject.put("tip", String.format(Locale.US, "%.2f", StaticDeclarations.currencyFormat.parse(tipVal.getText().toString()).doubleValue()));
                jsonObject.put("MessageType", 3001);

                if (MainActivity.getInstance().backseatServiceMessenger != null) {
                    Message message = Message.obtain();
                    message.what = 3001;
                    message.obj = jsonObject.toString();
                    MainActivity.getInstance().backseatServiceMessenger.send(message);
                }
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:sendTipUpdateToFrontSeat] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    private void sendPromoCodeToFrontSeat(String msg) {
        try {
            if (MainActivity.getInstance() != null) {
                JSONObject object = new JSONObject();
                // Sends whatever text the promo field held when the delayed task ran, including an
                // empty string.
                object.put("PromoCode", msg);
                object.put("MessageType", 3003);
                if (MainActivity.getInstance().backseatServiceMessenger != null) {
                    Message message = Message.obtain();
                    message.what = 3003;
                    message.obj = object.toString();
                    MainActivity.getInstance().backseatServiceMessenger.send(message);
                }
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:sendPromoCodeToFrontSeat] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    private void sendPaymentMethodToFrontSeat(String msg) {
        try {
            if (MainActivity.getInstance() != null) {
                JSONObject object = new JSONObject();
                object.put("paymentMethod", msg);
                object.put("MessageType", 3002);
                // selectedPaymentType changes only when a MainActivity instance exists, but it
                // changes even if the messenger is missing and nothing is sent.
                selectedPaymentType = msg;
                if (MainActivity.getInstance().backseatServiceMessenger != null) {
                    Message message = Message.obtain();
                    message.what = 3002;
                    message.obj = object.toString();
                    MainActivity.getInstance().backseatServiceMessenger.send(message);
                }
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:sendPaymentMethodToFrontSeat] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    private void sendPaymentProcessingToFrontSeat() {
        try {
            if (MainActivity.getInstance() != null) {
                // The spoken notice is given before the message is built and is given even if the
                // messenger turns out to be missing.
                StaticFunctions.accessibilityTextToSpeech("Payment request sent to front seat device");

                JSONObject object = new JSONObject();
                // The request carries an empty paymentprocessingreq value; only the message type
                // marks it.
                object.put("paymentprocessingreq", "");
                object.put("MessageType", 3004);
                if (MainActivity.getInstance().backseatServiceMessenger != null) {
                    Message message = Message.obtain();
                    message.what = 3004;
                    message.obj = object.toString();
                    MainActivity.getInstance().backseatServiceMessenger.send(message);
                }
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:sendPaymentProcessingToFrontSeat] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    private void sendIngenicoPaymentRespToFrontSeat(final String transId, final String authCode, final String cardNum) {
        try {
            if (MainActivity.getInstance() != null) {
                JSONObject object = new JSONObject();
                // Both card paths use this message: the reader path sends the full id, auth code
                // and redacted card number, the point-of-sale path the last five id characters
                // with empty strings. Failures here are also shown as a long toast.
                object.put("transactionId", transId);
                object.put("authCode", authCode);
                object.put("cardNum", cardNum);
                object.put("MessageType", 3005);
                if (MainActivity.getInstance().backseatServiceMessenger != null) {
                    Message message = Message.obtain();
                    message.what = 3005;
                    message.obj = object.toString();
                    MainActivity.getInstance().backseatServiceMessenger.send(message);
                }
            }
        } catch (Exception e) {
            String errorMsg = "[Exception in PaymentActivity:sendIngenicoPaymentRespToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
            Log.d("Backseat", errorMsg);
            StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
        }
    }

    private void sendCreditCardPaymentReqToFrontSeat(String creditCardNumber, String expiry) {
        try {
            if (MainActivity.getInstance() != null) {
                JSONObject object = new JSONObject();
                // Uses 2009 as its message type, the same code whose incoming message fills the
                // card number and expiry fields.
                object.put("CreditCardNumber", creditCardNumber);
                object.put("CreditCardExpiry", expiry);
                object.put("MessageType", 2009);
                if (MainActivity.getInstance().backseatServiceMessenger != null) {
                    Message message = Message.obtain();
                    message.what = 2009;
                    message.obj = object.toString();
                    MainActivity.getInstance().backseatServiceMessenger.send(message);
                }
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:sendCreditCardPaymentReqToFrontSeat] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    /* Send Messages End */

    private void sendPaymentReceiptData(final String cardBalance, final String fare, final String extra,
                                        final String tip, final String discount, final String totalAmount, final String creditCardNumber) {
        try {
            // Does nothing while ReceiptActivity.receiptActivity is set. Otherwise it opens the
            // receipt screen with the amounts as strings and finishes this screen.
            if (ReceiptActivity.receiptActivity == null) {
                StaticFunctions.accessibilityTextToSpeech(getString(R.string.receipt_activity));

                Intent intent = new Intent(PaymentActivity.this, ReceiptActivity.class);
                intent.putExtra("confirmationNumber", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1");
                // totalFare comes from the field total_fare in US format with two decimals, so
                // 18.7 becomes "18.70", while totalAmount is the second panel's total text as
                // displayed.
                intent.putExtra("totalFare", String.format(Locale.US, "%.2f", total_fare));
                intent.putExtra("cardBalance", cardBalance);
                intent.putExtra("fare", fare);
                intent.putExtra("extra", extra);
                intent.putExtra("tip", tip);
                intent.putExtra("discount", discount);
                intent.putExtra("totalAmount", totalAmount);
                intent.putExtra("creditCardNumber", creditCardNumber);
                intent.putExtra("clientName", clientName);
                intent.putExtra("selectedPaymentType", selectedPaymentType);
                startActivity(intent);
                // finish() runs right after startActivity, so back from the receipt screen does
                // not return to this one.
                finish();
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in PaymentActivity:showPaymentReceipt] \n[" + e.getLocalizedMessage() + "]");
        }
    }
}

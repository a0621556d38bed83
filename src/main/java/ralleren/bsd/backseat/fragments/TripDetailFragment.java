/*
 * Shows the current trip's fare, extras, tip, total and minimum or flat fare, along with the
 * driver's name and photo taken from the stored heartbeat info. The views are bound in
 * onViewCreated. onResume then sets their visibility from the meter state and the trip, and
 * updateTripDetail reconciles the shared fare strings in StaticDeclarations with tripData,
 * computes TOTAL_FARE, hands it to TripPaymentFragment and redraws the amounts. Taps and long
 * presses go through guiEvents, which runs a button's action in one mode and speaks its label in
 * the other. The email/text dialog stores the entered contact details back into
 * StaticDeclarations. A static reference to the attached instance is kept in step with onAttach
 * and onDetach.
 */
package ralleren.bsd.backseat.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.HeartBeatInfo;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.Locale;

/**
 * This class is used to display the trip details like fare, extra, tip and total.
 * When the fare is updated it refreshes the current view. The driver details shown
 * on the trip detail screen are read from the stored HeartBeatInfo.
 */
public class TripDetailFragment extends Fragment implements View.OnClickListener,
        View.OnLongClickListener {

    public static String TAG = "Trip Detail Screen";
    /**
     * Shared instance reference: set when the instance is created by getInstance, overwritten with
     * the attached instance in onAttach, and cleared in onDetach, so a later getInstance call
     * after detaching creates a new, unattached fragment.
     */
    public static TripDetailFragment tripDetailFragment;
    /**
     * These view references stay null until initializeUXVariables runs from onViewCreated, so
     * onResume and updateTripDetail need the view to exist before they touch them.
     */
    public TextView tvDriverName, tvFareVal,
            tvExtraVal, tvTipVal, tvTotalVal, tvTripDetailInquiryResponse,
            tvTripDetailTipLbl, tvTripDetailMinFlatFareLbl, tvTripDetailMinFlatFareVal,
            tvTripDetailBalDueLbl, tvTripDetailBalDueVal,
            tvTripDetailAmountPaidLbl, tvTripDetailAmountPaidVal;
    /**
     * Fetched in onResume and used by both dialog buttons to hide the keyboard, so the dialog
     * relies on onResume having run before it is opened.
     */
    private InputMethodManager inputMethodManager;
    public Button btnSeeMore, btnCheckCardBal, btn_email_text;
    private ImageView iv_driver_snap;
    public RelativeLayout rlDriverLayout;

    /**
     * Lazily creates the instance when none is stored; the result is only bound to views once
     * Android attaches it and creates its view.
     */
    public static TripDetailFragment getInstance() {
        if (tripDetailFragment == null)
            tripDetailFragment = new TripDetailFragment();
        return tripDetailFragment;
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_tripdetail, container, false);
    }

    /**
     * Binding runs after the view exists; a failure is written to the log file, shown as a toast
     * and logged, and leaves the fields null for later calls to trip over inside their own catch
     * blocks.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            initializeUXVariables(view);
        } catch (Exception ex) {
            String Str = "[Exception in TripDetailFragment:onViewCreated] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", Str + "\n");
            StaticFunctions.showToast(Str, Toast.LENGTH_LONG);
            Log.d("Backseat", Str);
        }
    }

    /**
     * Each resume re-applies audio routing, keyboard state, the global context, row visibility,
     * the tip seed, the payment amount and the inquiry message, so state changed while the screen
     * was away is picked up again.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            // Speaker is forced on when no wired headset is plugged in, or when swiper setup is
            // complete and this is not a battery-check call; for example, with a headset plugged
            // in and setup not complete, the routing is left unchanged.
            if (!StaticDeclarations.audioManager.isWiredHeadsetOn() ||
                    (StaticDeclarations.IS_SWIPER_SETUP_COMPLETED && !StaticDeclarations.isBatteryCheckCall)) {
                StaticFunctions.setLoudSpeaker(true);
            }
            // Keeps the soft keyboard hidden when the screen comes back into view.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The global context is refreshed on every resume so it refers to the current hosting
            // activity.
            StaticDeclarations.GLOBAL_CONTEXT = getActivity();
            if (MainActivity.getInstance() != null) {
                // With meter state 2 the inquiry line is hidden; in any other state the
                // balance-due and amount-paid rows are removed from the layout instead, and
                // nothing in this fragment makes them visible again.
                if (MainActivity.getInstance().isMeterON == 2) {
                    tvTripDetailInquiryResponse.setVisibility(View.INVISIBLE);
                } else {
                    tvTripDetailBalDueLbl.setVisibility(View.GONE);
                    tvTripDetailBalDueVal.setVisibility(View.GONE);
                    tvTripDetailAmountPaidLbl.setVisibility(View.GONE);
                    tvTripDetailAmountPaidVal.setVisibility(View.GONE);
                }
            }
            rlDriverLayout.setVisibility(View.VISIBLE);
            // Seeds the shared tip from the trip so that totals computed later include the trip's
            // current tip.
            if (StaticDeclarations.tripData != null) {
                StaticDeclarations.TIP = StaticDeclarations.tripData.getCurrentTip();
            }
            if (StaticDeclarations.tripData != null) {
                // Once a positive card balance is known there is nothing left to check, so the
                // balance button is hidden.
                if (StaticDeclarations.tripData.getCardBalance() > 0.0) {
                    btnCheckCardBal.setVisibility(View.INVISIBLE);
                }
            }
            // Refreshes the payment screen's amount before deciding whether to show the inquiry
            // message.
            TripPaymentFragment.getInstance().setPaymentAmount();
            // The inquiry message only shows while the payment screen is not in view and the meter
            // state is not 2, and only when the text is longer than two characters; shorter text
            // leaves the line invisible but still taking up layout space.
            if (!StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG) && MainActivity.getInstance().isMeterON != 2) {
                if (StaticDeclarations.tripData != null && StaticDeclarations.INQUIRY_RESPONSE.length() > 2) {
                    tvTripDetailInquiryResponse.setVisibility(View.VISIBLE);
                    tvTripDetailInquiryResponse.setText(StaticDeclarations.INQUIRY_RESPONSE);
                } else {
                    tvTripDetailInquiryResponse.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            String Str = "[Exception in TripDetailFragment:onResume] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", Str + "\n");
            StaticFunctions.showToast(Str, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Records this attached instance so that getInstance returns the fragment Android is actually
     * showing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        tripDetailFragment = this;
    }

    /**
     * Clears the shared reference so no code keeps reaching a detached fragment through
     * getInstance.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        tripDetailFragment = null;
    }

    /**
     * Looks up every view by id in the inflated layout, then wires the listeners, which must come
     * after the lookups because clickListener dereferences these fields.
     */
    private void initializeUXVariables(View stringData) {
        try {
            rlDriverLayout = (RelativeLayout) stringData.findViewById(R.id.rlDriverLayout);
            iv_driver_snap = (ImageView) stringData.findViewById(R.id.iv_driver_snap);
            tvDriverName = (TextView) stringData.findViewById(R.id.tvTripDetailDriverName);
            btnSeeMore = (Button) stringData.findViewById(R.id.btnSeeMore);
            btnCheckCardBal = (Button) stringData.findViewById(R.id.btn_check_card_balance);
            btn_email_text = (Button) stringData.findViewById(R.id.btn_email_text);

            tvFareVal = (TextView) stringData.findViewById(R.id.tvTripDetailFare_value);
            tvExtraVal = (TextView) stringData.findViewById(R.id.tvTripDetailExtras_value);
            tvTipVal = (TextView) stringData.findViewById(R.id.tvTripDetailTip_value);

            tvTripDetailMinFlatFareLbl = (TextView) stringData.findViewById(R.id.tvTripDetailMinFlatFare_lbl);
            tvTripDetailMinFlatFareVal = (TextView) stringData.findViewById(R.id.tvTripDetailMinFlatFare_value);

            tvTotalVal = (TextView) stringData.findViewById(R.id.tvTripDetailTotal_value);
            tvTripDetailTipLbl = (TextView) stringData.findViewById(R.id.tvTripDetailTip_lbl);
            tvTripDetailAmountPaidLbl = (TextView) stringData.findViewById(R.id.tvTripDetailAmountPaid_lbl);
            tvTripDetailAmountPaidVal = (TextView) stringData.findViewById(R.id.tvTripDetailAmountPaid_value);
            tvTripDetailInquiryResponse = (TextView) stringData.findViewById(R.id.tvTripDetailInquiryResponse);
            tvTripDetailBalDueLbl = (TextView) stringData.findViewById(R.id.tvTripDetailBalDue_lbl);
            tvTripDetailBalDueVal = (TextView) stringData.findViewById(R.id.tvTripDetailBalDue_value);
            clickListener();
        } catch (Exception ex) {
            String Str = "[Exception in TripDetailFragment:initializeUXVariables] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", Str + "\n");
            StaticFunctions.showToast(Str, Toast.LENGTH_LONG);
            Log.d("Backseat", Str);
        }

    }

    /**
     * Registers this fragment for both taps and long presses on nine views, but guiEvents acts
     * only on the see-more, check-balance and email/text buttons; the other six fall through to
     * its default case and do nothing.
     */
    private void clickListener() {
        try {
            iv_driver_snap.setOnClickListener(this);
            tvDriverName.setOnClickListener(this);
            btnSeeMore.setOnClickListener(this);
            btnCheckCardBal.setOnClickListener(this);
            btn_email_text.setOnClickListener(this);
            tvFareVal.setOnClickListener(this);
            tvExtraVal.setOnClickListener(this);
            tvTipVal.setOnClickListener(this);
            tvTotalVal.setOnClickListener(this);

            iv_driver_snap.setOnLongClickListener(this);
            tvDriverName.setOnLongClickListener(this);
            btnSeeMore.setOnLongClickListener(this);
            btnCheckCardBal.setOnLongClickListener(this);
            btn_email_text.setOnLongClickListener(this);
            tvFareVal.setOnLongClickListener(this);
            tvExtraVal.setOnLongClickListener(this);
            tvTipVal.setOnLongClickListener(this);
            tvTotalVal.setOnLongClickListener(this);
        } catch (Exception ex) {
            String Str = "[Exception in TripDetailFragment:clickListener] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", Str + "\n");
            StaticFunctions.showToast(Str, Toast.LENGTH_LONG);
            Log.d("Backseat", Str);
        }
    }

    /**
     * In normal mode a tap performs the action, while in accessibility mode a tap speaks the label
     * instead.
     */
    @Override
    public void onClick(View v) {
        try {
            if (StaticDeclarations.IS_ACCESSIBILITY_MODE)
                guiEvents(v, false);
            else
                guiEvents(v, true);
        } catch (Exception ex) {
            String Str = "[Exception in TripDetailFragment:onClick] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", Str + "\n");
            StaticFunctions.showToast(Str, Toast.LENGTH_LONG);
            Log.d("Backseat", Str);
        }
    }

    /**
     * Mirrors onClick with the roles swapped, and returns true so the long press is consumed and
     * no tap is delivered after it.
     */
    @Override
    public boolean onLongClick(View v) {
        if (StaticDeclarations.IS_ACCESSIBILITY_MODE)
            guiEvents(v, true);
        else
            guiEvents(v, false);
        return true;
    }

    /**
     * When isNormalMode is true the button's action runs; when it is false the button's label is
     * spoken through text-to-speech, so every button both acts and announces itself depending on
     * the gesture and the mode.
     */
    private void guiEvents(View v, boolean isNormalMode) {
        try {
            switch (v.getId()) {
                case R.id.btnSeeMore:
                    if (isNormalMode) {
                        // The check-balance button comes back when there is no trip, or when the
                        // trip's pay status is "0", its card balance is exactly 0.0 and balance
                        // checks are allowed; a trip with a balance of 5.00 keeps the button
                        // hidden.
                        if (StaticDeclarations.tripData == null || (StaticDeclarations.tripData.getTripPayStatus().equals("0") && StaticDeclarations.tripData.getCardBalance() == 0.0 && StaticDeclarations.ALLOW_CHECK_BALANCE)) {
                            btnCheckCardBal.setVisibility(View.VISIBLE);
                        }
                        // Works as a toggle: if the driver info screen is already showing, this
                        // goes home, otherwise it opens driver info.
                        if (StaticDeclarations.fragmentInView.equalsIgnoreCase(DriverInfoFragment.TAG)) {
                            ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                        } else
                            ((MainActivity) getActivity()).showFragment(DriverInfoFragment.TAG);
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.trip_detail_btn_driver_info));
                    }

                    break;
                case R.id.btn_check_card_balance:
                    if (isNormalMode) {
                        // Pressing again while the card type screen is showing takes the else
                        // branch, which undoes the first press.
                        if (!StaticDeclarations.fragmentInView.equalsIgnoreCase(CardTypeFragment.TAG)) {
                            btnCheckCardBal.setVisibility(View.INVISIBLE);
                            // Voucher trips are payment methods containing "Voucher" or ending in
                            // "-V" but not in "R-V"; for example "AB-V" matches and "XR-V" does
                            // not. These hide the swipe overlay, call onLoadingFinish on the SDK
                            // object held in StaticDeclarations, and go home instead of asking for
                            // a card type.
                            if (StaticDeclarations.tripData != null && (StaticDeclarations.tripData.getPaymentMethod().contains("Voucher") || (StaticDeclarations.tripData.getPaymentMethod().endsWith("-V") && !StaticDeclarations.tripData.getPaymentMethod().endsWith("R-V")))) {
                                if (MainActivity.getInstance() != null) {
                                    MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                                    StaticDeclarations.ingenicoSdk.onLoadingFinish();
                                    MainActivity.getInstance().showFragment(HomeFragment.TAG);
                                }
                            } else if (StaticDeclarations.tripData == null || (StaticDeclarations.tripData.getTripPayStatus().equals("0") && StaticDeclarations.tripData.getCardBalance() == 0.0))

                                ((MainActivity) getActivity()).showFragment(CardTypeFragment.TAG);
                        } else {
                            // Restores the button and returns home, so a second press cancels the
                            // card type screen that the first press opened.
                            btnCheckCardBal.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                        }
                    } else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.nav_btn_check_balance));
                    }
                    break;
                case R.id.btn_email_text:
                    if (isNormalMode)
                        showEmailTextDialog();
                    else {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.trip_detail_fragment_btn_email_text_btn));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            String Str = "[Exception in TripDetailFragment:guiEvents] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", Str + "\n");
            StaticFunctions.showToast(Str, Toast.LENGTH_LONG);
            Log.d("Backseat", Str);
        }
    }

    /**
     * Glide ties the request to this fragment's lifecycle and caches both the downloaded and the
     * transformed image on disk, so the same driver photo is not downloaded again on later
     * updates.
     */
    private void getDriverSnap(String imageUrl, ImageView iv_driver_snap) {
        try {
            Glide.with(this).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_driver_snap);
        } catch (Exception ex) {
            String Str = "[Exception in TripDetailFragment:getDriverSnap] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", Str + "\n");
            StaticFunctions.showToast(Str, Toast.LENGTH_LONG);
        }
    }

    /**
     * Fetches the driver details and updates the trip details on the UI thread.
     */
    public void updateTripDetail() {
        // The work is posted to the UI thread because it sets text and visibility on views, which
        // lets callers invoke this from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    HeartBeatInfo heartbeatInfo = AppSharedPreferences.getHeartBeatInfo(getActivity());
                    if (heartbeatInfo != null) {
                        // Driver name and picture are only applied when they are non-empty, so
                        // blank values in the heartbeat info leave what is already shown.
                        if (!heartbeatInfo.getDriverName().isEmpty()) {
                            tvDriverName.setText(heartbeatInfo.getDriverName());
                        }
                        if (!heartbeatInfo.getDriverPicture().isEmpty()) {
                            // The extension check ignores case, so "a.JPG" loads while "a.jpeg" or
                            // a URL with a query string after the extension does not.
                            if (heartbeatInfo.getDriverPicture().toLowerCase().endsWith(".png") ||
                                    heartbeatInfo.getDriverPicture().toLowerCase().endsWith(".jpg")) {
                                getDriverSnap(heartbeatInfo.getDriverPicture(), iv_driver_snap);
                            }
                        }
                    }
                    // A fare or extra string that does not parse as a number throws here, and the
                    // catch block then ends the whole update with the views unchanged.
                    double fare_update = Double.parseDouble(StaticDeclarations.FARE_UPDATE);
                    double extra_update = Double.parseDouble(StaticDeclarations.EXTRA_UPDATE);
                    if (StaticDeclarations.tripData != null) {
                        // A fare of 0.0 means no fare update has arrived yet, so values flow from
                        // the trip into the globals; otherwise the globals are pushed into the
                        // trip. For example, with FARE_UPDATE "12.5" and a trip fare of 10.0, the
                        // trip's fare becomes 12.5.
                        if (fare_update == 0.0) {
                            fare_update = StaticDeclarations.tripData.getCurrentFare();
                            extra_update = StaticDeclarations.tripData.getCurrentExtra();
                            StaticDeclarations.FARE_UPDATE = String.valueOf(fare_update);
                            StaticDeclarations.EXTRA_UPDATE = String.valueOf(extra_update);
                            // Rounding through a US-locale format keeps the decimal point
                            // parseable and trims the amount to cents, for example 7.456 becomes
                            // "7.46" and then 7.46.
                            StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", StaticDeclarations.tripData.getPaidAmount()));
                            StaticDeclarations.TIP = StaticDeclarations.tripData.getCurrentTip();
                        } else {
                            StaticDeclarations.tripData.setCurrentFare(fare_update);
                            StaticDeclarations.tripData.setCurrentExtra(extra_update);
                            StaticDeclarations.tripData.setPaidAmount(StaticDeclarations.PAID_AMOUNT);
                            StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                        }
                    }
                    // When either of these two globals is set, the total is the trip's total plus
                    // the tip, and with no trip TOTAL_FARE keeps its previous value. Otherwise it
                    // is fare plus extra plus tip, with empty strings counted as 0.00; for example
                    // "10.00" + "2.50" + 1.75 gives 14.25.
                    if (StaticDeclarations.icabbiData != null || AppConstants.ITC_DIM_ADDRESS != null) {
                        if (StaticDeclarations.tripData != null)
                            StaticDeclarations.TOTAL_FARE = (StaticDeclarations.tripData.getTotal() + StaticDeclarations.TIP);
                    } else {
                        String TotalFare = StaticDeclarations.FARE_UPDATE.isEmpty() ? "0.00" : StaticDeclarations.FARE_UPDATE;
                        String Extra = StaticDeclarations.EXTRA_UPDATE.isEmpty() ? "0.00" : StaticDeclarations.EXTRA_UPDATE;
                        StaticDeclarations.TOTAL_FARE = Double.parseDouble(TotalFare) + Double.parseDouble(Extra) + StaticDeclarations.TIP;
                    }
                    // Trims the total to cents for display and payment, for example 14.2549
                    // becomes 14.25.
                    StaticDeclarations.TOTAL_FARE = Double.parseDouble(String.format(Locale.US, "%.2f", StaticDeclarations.TOTAL_FARE));
                    // The payment screen gets the new total first, and then its tip calculation
                    // runs against that amount.
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().tripPaymentFragment.setPaymentAmount();
                    }
                    TripPaymentFragment.getInstance().calculateTip();

                    // The locals are shown rather than the strings, so the fare and extra shown
                    // are the same numbers that were just written to the trip or read from it.
                    tvFareVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, fare_update));
                    tvExtraVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, extra_update));
                    tvTipVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.TIP));
                    tvTotalVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.TOTAL_FARE));

                    // Tip rows are hidden only when a trip exists and says the tip does not apply;
                    // with no trip they stay visible.
                    if (StaticDeclarations.tripData != null && !StaticDeclarations.tripData.isTipApplicable()) {
                        tvTripDetailTipLbl.setVisibility(View.GONE);
                        tvTipVal.setVisibility(View.GONE);
                    } else {
                        tvTripDetailTipLbl.setVisibility(View.VISIBLE);
                        tvTipVal.setVisibility(View.VISIBLE);
                    }

                    // A fixed price above zero that differs from the minimum shows as a flat fare.
                    // Otherwise a positive minimum shows only while the fare has not passed it, so
                    // with a minimum of 8.00 a fare of 6.50 shows 8.00 and a fare of 9.00 hides
                    // the row. A fixed price equal to the minimum falls into the minimum branch.
                    if (StaticDeclarations.tripData != null && (StaticDeclarations.tripData.getMinPrice() > 0.0 || StaticDeclarations.tripData.getFixedPrice() > 0.0)) {
                        tvTripDetailMinFlatFareLbl.setVisibility(View.VISIBLE);
                        tvTripDetailMinFlatFareVal.setVisibility(View.VISIBLE);
                        if (StaticDeclarations.tripData.getFixedPrice() > 0.0 && StaticDeclarations.tripData.getFixedPrice() != StaticDeclarations.tripData.getMinPrice()) {
                            tvTripDetailMinFlatFareLbl.setText(getResources().getString(R.string.trip_detail_fragment_flat_fare));
                            tvTripDetailMinFlatFareVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.tripData.getFixedPrice()));
                        } else if (StaticDeclarations.tripData.getMinPrice() > 0.0) {
                            if (fare_update > StaticDeclarations.tripData.getMinPrice()) {  // If min price is not 0.0 and fares > then min price then hide min flat fare layout
                                tvTripDetailMinFlatFareLbl.setVisibility(View.GONE);
                                tvTripDetailMinFlatFareVal.setVisibility(View.GONE);
                            } else {
                                tvTripDetailMinFlatFareLbl.setText(getResources().getString(R.string.trip_detail_fragment_minimum_fare));
                                tvTripDetailMinFlatFareVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.tripData.getMinPrice()));
                            }
                        }
                    } else {
                        tvTripDetailMinFlatFareLbl.setVisibility(View.GONE);
                        tvTripDetailMinFlatFareVal.setVisibility(View.GONE);
                    }

                    // The same rule as in onResume is repeated so the button also hides as soon as
                    // an update reports a balance.
                    if (StaticDeclarations.tripData != null) {
                        if (StaticDeclarations.tripData.getCardBalance() > 0.0) {
                            btnCheckCardBal.setVisibility(View.INVISIBLE);
                        }
                    }
                    // The inquiry message rule from onResume is repeated so a new response shows
                    // without waiting for another resume.
                    if (!StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG) && MainActivity.getInstance().isMeterON != 2) {
                        if (StaticDeclarations.tripData != null && StaticDeclarations.INQUIRY_RESPONSE.length() > 2) {
                            tvTripDetailInquiryResponse.setVisibility(View.VISIBLE);
                            tvTripDetailInquiryResponse.setText(StaticDeclarations.INQUIRY_RESPONSE);
                        } else {
                            tvTripDetailInquiryResponse.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Logs the confirmation number so each update can be matched to its trip in
                    // logcat.
                    Log.d("Backseat:", "updateTripDetail:saveTripData: " + (StaticDeclarations.tripData == null ? "trip data null" : StaticDeclarations.tripData.getConfirmationNumber()));
                } catch (Exception ex) {
                    String Str = "[Exception in TripDetailFragment:updateTripDetail] \n[" + ex.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripDetailFragment", Str + "\n");
                    StaticFunctions.showToast(Str, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Builds a title-less dialog that is pre-filled with the stored email and phone values, so
     * reopening it shows what was saved last time.
     */
    private void showEmailTextDialog() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emailTxtView = layoutInflater.inflate(R.layout.dialog_email_text, null);

            final Dialog emailTxtDialog = new Dialog(getActivity());
            emailTxtDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            emailTxtDialog.setContentView(emailTxtView);

            final EditText etEmail = (EditText) emailTxtView.findViewById(R.id.etEmail);
            final EditText etPhoneNumber = (EditText) emailTxtView.findViewById(R.id.etPhoneNumber);
            final Button btnOk = (Button) emailTxtView.findViewById(R.id.btnOk);
            final Button btnCancel = (Button) emailTxtView.findViewById(R.id.btnCancel);

            etEmail.setText(StaticDeclarations.emailVal);
            etPhoneNumber.setText(StaticDeclarations.cellNumberVal);
            // Clearing the transformation method shows the digits as plain text with no masking
            // applied.
            etPhoneNumber.setTransformationMethod(null);
            // None of the overrides call super, so the platform watcher's own formatting is
            // replaced by the logic below. cursorComplement counts the characters after the cursor
            // so the cursor can be put back relative to the end after reformatting, and
            // backspacingFlag skips reformatting while deleting so punctuation can be removed.
            etPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
                private boolean backspacingFlag = false;
                private boolean editedFlag = false;
                private int cursorComplement;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    cursorComplement = s.length() - etPhoneNumber.getSelectionStart();
                    if (count > after) {
                        backspacingFlag = true;
                    } else {
                        backspacingFlag = false;
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String string = s.toString();
                    String phone = string.replaceAll("[^\\d]", "");

                    // Calling setText inside afterTextChanged runs this watcher again; editedFlag
                    // makes that nested call skip formatting and reset the flag. With the digits
                    // 5551234 the field becomes "(555) 123-4", and with 5551 it becomes "(555) 1".
                    // Exactly six digits gives "(555) 123-".
                    if (!editedFlag) {
                        if (phone.length() >= 6 && !backspacingFlag) {
                            editedFlag = true;
                            String ans = "(" + phone.substring(0, 3) + ") " +
                                    phone.substring(3, 6) + "-" +
                                    phone.substring(6);
                            etPhoneNumber.setText(ans);
                            // Puts the cursor back the same distance from the end as before; when
                            // typing at the end the complement is 0 and the cursor stays at the
                            // end.
                            etPhoneNumber.setSelection(etPhoneNumber.getText().length() - cursorComplement);
                        } else if (phone.length() >= 3 && !backspacingFlag) {
                            editedFlag = true;
                            String ans = "(" + phone.substring(0, 3) + ") " +
                                    phone.substring(3);
                            etPhoneNumber.setText(ans);
                            etPhoneNumber.setSelection(etPhoneNumber.getText().length() - cursorComplement);
                        }
                    } else {
                        editedFlag = false;
                    }
                }
            });
            // With both fields empty, the empties are stored, a prompt is shown and the dialog
            // stays open. Otherwise each non-empty field is validated, email first, and an invalid
            // value returns with the dialog open and the stored values unchanged. Only valid input
            // is saved before the dialog closes.
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String emailInput = etEmail.getText().toString();
                    String cellInput = etPhoneNumber.getText().toString();
                    inputMethodManager.hideSoftInputFromWindow(btnOk.getWindowToken(), 0);
                    if (emailInput.isEmpty() && cellInput.isEmpty()) {
                        StaticDeclarations.emailVal = emailInput;
                        StaticDeclarations.cellNumberVal = cellInput;
                        StaticFunctions.showToast("Enter email or phone number", Toast.LENGTH_LONG);
                    } else {
                        if (!emailInput.isEmpty() && !StaticFunctions.isEmailValid(emailInput)) {
                            StaticFunctions.showToast("Please enter valid email", Toast.LENGTH_SHORT);
                            return;
                        } else if (!cellInput.isEmpty() && !StaticFunctions.isCellNumberValid(cellInput)) {
                            StaticFunctions.showToast("Please enter valid phone number", Toast.LENGTH_SHORT);
                            return;
                        }
                        StaticDeclarations.emailVal = emailInput;
                        StaticDeclarations.cellNumberVal = cellInput;
                        // Clearing the fields runs the watcher with no digits, which matches
                        // neither formatting branch and leaves the field empty.
                        etEmail.setText("");
                        etPhoneNumber.setText("");
                        emailTxtDialog.dismiss();
                    }
                }
            });
            // Cancel hides the keyboard and closes the dialog without storing anything typed.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputMethodManager.hideSoftInputFromWindow(btnCancel.getWindowToken(), 0);
                    emailTxtDialog.dismiss();
                }
            });
            emailTxtDialog.show();
        } catch (Exception ex) {
            String Str = "[Exception in TripDetailFragment:showEmailTextDialog] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", Str + "\n");
            StaticFunctions.showToast(Str, Toast.LENGTH_LONG);
        }
    }
}

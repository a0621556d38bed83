/*
 * Presents the trip's payment type choices as tappable icons, shows or hides each icon from the
 * payment icon list held by HomeFragment, and routes a choice either back to the home screen or
 * through a passenger count dialog that hands the chosen card type to MainActivity. Taps and long
 * presses both end in guiEvents, which either speaks a description or performs the action
 * depending on the accessibility mode flag. onResume reapplies the icons, speaks a prompt and arms
 * a three-minute timer that returns to the home screen if no card type has been chosen by then.
 * State is shared through static fields of StaticDeclarations and BackSeatStatus and through the
 * singletons of this fragment, HomeFragment and MainActivity.
 */
package ralleren.bsd.backseat.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This fragment shows all the card type selection options.
 */

public class CardTypeFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Held statically so that every caller of getInstance gets the same fragment object.
     */
    private static CardTypeFragment cardTypeFragment; // Shared instance of CardTypeFragment
    /**
     * Compared case-insensitively with StaticDeclarations.fragmentInView to decide whether this
     * fragment is the one currently on screen.
     */
    public static String TAG = "Select Card Type"; // Tag of this fragment
    /**
     * The pending inactivity timeout; onResume replaces it and onDestroy and the task itself
     * cancel it.
     */
    public TimerTask cardTypeTimerTask;
    /**
     * One Timer serves the whole fragment; its background thread runs the timeout task, and purge
     * drops cancelled tasks from its queue.
     */
    public Timer cardTypeScheduler = new Timer();
    /**
     * Kept as a field so that onResume, the timeout and a new selection can dismiss a dialog left
     * open from before.
     */
    public Dialog passengerCountDialog;
    // UX variables
    private ImageView ivCard, ivCash, ivCityRide, ivWeHo, ivBeverlyHills, ivClose, ivBellCab;

    /**
     * Empty public constructor; Android needs one to re-create a fragment.
     */
    public CardTypeFragment() {

    }

    /**
     * Method to get CardTypeFragment object.
     *
     * @return CardTypeFragment instance.
     */
    public static CardTypeFragment getInstance() {
        // The instance is created only on the first call; every later call returns that same
        // object.
        if (cardTypeFragment == null) {
            cardTypeFragment = new CardTypeFragment();
        }
        return cardTypeFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // As in every handler here, an exception is written to the log file, shown as a long toast
        // and logged instead of being rethrown.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception ex) {
            String error = "[" + "Exception in CardTypeFragment:onCreate" + "] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(CardTypeFragment.class.getSimpleName(), error + "\n");
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    /**
     * Inflates the layout of this fragment.
     *
     * @param inflater For inflating layout
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_card_type, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // View lookups can only run here, after onCreateView has inflated the layout.
            initializeUXVariables(view);
        } catch (Exception ex) {
            String error = "[" + "Exception in CardTypeFragment:onViewCreated" + "] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(CardTypeFragment.class.getSimpleName(), error + "\n");
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything below runs only when this fragment is the one marked as in view; otherwise
        // onResume does nothing beyond the super call.
        if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
            // The loud speaker is turned on when no wired headset is plugged in, or when swiper
            // setup is complete and this is not a battery check call.
            if (!StaticDeclarations.audioManager.isWiredHeadsetOn() || (StaticDeclarations.IS_SWIPER_SETUP_COMPLETED && !StaticDeclarations.isBatteryCheckCall))
                StaticFunctions.setLoudSpeaker(true);
            try {
                // Static helpers such as the toast and speech functions use this global context,
                // so it is pointed at the current activity first.
                StaticDeclarations.GLOBAL_CONTEXT = getActivity();
                // Icons are refreshed on every resume so that changes to HomeFragment's payment
                // icon list show up each time the screen returns.
                changePaymentMethodIcons();
                if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
                    StaticFunctions.normalTextToSpeech(getResources().getString(R.string.select_payment_options));

                    // A dialog left open from an earlier visit is closed so the screen starts from
                    // the bare icon choices.
                    if (passengerCountDialog != null && passengerCountDialog.isShowing())
                        passengerCountDialog.dismiss();

                    // Cancelling the previous task first keeps only one timeout pending; without
                    // it each resume would add another three-minute task.
                    if (cardTypeTimerTask != null) {
                        cardTypeTimerTask.cancel();
                        cardTypeScheduler.purge();
                    }

                    // The task body runs on the Timer thread, so all view and fragment changes are
                    // posted to the UI thread.
                    cardTypeTimerTask = new TimerTask() {
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The task cancels itself and purges the timer so the field no
                                    // longer refers to a live scheduled task.
                                    if (cardTypeTimerTask != null) {
                                        cardTypeTimerTask.cancel();
                                        cardTypeScheduler.purge();
                                    }

                                    // The timeout acts only if this screen is still in view and
                                    // trip data exists with an empty card type, meaning no payment
                                    // type was picked.
                                    if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG) && StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCardType().isEmpty()) {
                                        if (passengerCountDialog != null && passengerCountDialog.isShowing())
                                            passengerCountDialog.dismiss();

                                        if (MainActivity.getInstance() != null)
                                            MainActivity.getInstance().showFragment(HomeFragment.TAG);

                                        // Because && binds tighter than ||, this reads as (no trip
                                        // data, or pay status "0" with a card balance of exactly
                                        // 0.0 and balance checks allowed) and MainActivity exists;
                                        // for example status "0", balance 0.0 and
                                        // ALLOW_CHECK_BALANCE true shows the check balance button.
                                        if ((StaticDeclarations.tripData == null || StaticDeclarations.tripData.getTripPayStatus().equals("0") && StaticDeclarations.tripData.getCardBalance() == 0.0 && StaticDeclarations.ALLOW_CHECK_BALANCE)
                                                && MainActivity.getInstance() != null) {
                                            MainActivity.getInstance().tripdetailFragment.btnCheckCardBal.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        }
                    };
                    // 180000 ms is 3 × 60 × 1000, so the timeout fires three minutes after each
                    // resume.
                    cardTypeScheduler.schedule(cardTypeTimerTask, 180000); // 3 minutes
                }
            } catch (Exception ex) {
                String error = "[" + "Exception in CardTypeFragment:onResume" + "] " + "\n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(CardTypeFragment.class.getSimpleName(), error + "\n");
                StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            }
        }
    }

    // Method to change payment method icons at runtime on the basis of incoming data
    private void changePaymentMethodIcons() {
        try {
            // With an empty list the loop is skipped and every icon keeps the visibility set by
            // the layout.
            if (HomeFragment.getInstance().paymentIconInfoList.size() > 0) {
                for (int i = 0; i <= HomeFragment.getInstance().paymentIconInfoList.size() - 1; i++) {
                    String iconLink = HomeFragment.getInstance().paymentIconInfoList.get(i).getIconLink();
                    String iconID = HomeFragment.getInstance().paymentIconInfoList.get(i).getIconID();
                    boolean hasLink = false;

                    /*To identify link is imageable or not*/
                    if (!iconLink.isEmpty()) {
                        if ((iconLink.endsWith("png") || iconLink.endsWith("jpg") || iconLink.endsWith("jpeg"))) {
                            hasLink = true;
                        }

                    }


                    // Icon IDs "1" to "6" map to the six payment image views; any other ID is
                    // ignored, and if an ID appears twice the later entry decides the icon.
                    if (iconID.equalsIgnoreCase("1")) {
                        //Cash
                        if (hasLink) {
                            ivCash.setVisibility(View.VISIBLE);
                            // The cash icon is loaded as a bitmap, while the others use
                            // dontAnimate; DiskCacheStrategy.ALL keeps both the downloaded source
                            // and the resized result on disk.
                            Glide.with(getActivity()).load(iconLink).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(ivCash);
                        } else {
                            ivCash.setVisibility(View.GONE);
                        }
                    } else if (iconID.equalsIgnoreCase("2")) {
                        //Credit Card
                        if (hasLink) {
                            ivCard.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(iconLink).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(ivCard);
                        } else {
                            ivCard.setVisibility(View.GONE);
                        }
                    } else if (iconID.equalsIgnoreCase("3")) {
                        //City Ride
                        if (hasLink) {
                            ivCityRide.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(iconLink).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(ivCityRide);
                        } else {
                            ivCityRide.setVisibility(View.GONE);
                        }
                    } else if (iconID.equalsIgnoreCase("4")) {
                        //WeHo
                        if (hasLink) {
                            // Whether the WeHo icon is shown also sets the City Ride scale type:
                            // FIT_XY when WeHo is present, FIT_CENTER when it is hidden.
                            ivCityRide.setScaleType(ImageView.ScaleType.FIT_XY);
                            ivWeHo.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(iconLink).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(ivWeHo);
                        } else {
                            ivWeHo.setVisibility(View.GONE);
                            ivCityRide.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    } else if (iconID.equalsIgnoreCase("5")) {
                        //Beverly Hills
                        if (hasLink) {
                            ivBeverlyHills.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(iconLink).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(ivBeverlyHills);
                        } else {
                            ivBeverlyHills.setVisibility(View.GONE);
                        }
                    } else if (iconID.equalsIgnoreCase("6")) {
                        //Bell Cab
                        if (hasLink) {
                            ivBellCab.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(iconLink).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(ivBellCab);
                        } else {
                            ivBellCab.setVisibility(View.GONE);
                        }
                    }
                }

            }
        } catch (Exception ex) {
            // A failure partway through the loop leaves the icons already handled as they were set
            // and the rest unchanged.
            String error = "[" + "Exception in CardTypeFragment:changePaymentMethodIcons" + "] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(CardTypeFragment.class.getSimpleName(), error + "\n");
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling the pending timeout here stops it from firing after the fragment is
            // destroyed.
            if (cardTypeTimerTask != null) {
                cardTypeTimerTask.cancel();
                cardTypeScheduler.purge();
            }
        } catch (Exception ex) {
            String error = "[" + "Exception in CardTypeFragment:onDestroy" + "] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(CardTypeFragment.class.getSimpleName(), error + "\n");
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
        }
        // super.onDestroy sits outside the try block, so it runs even if cancelling the task
        // threw.
        super.onDestroy();
    }

    /**
     * Method to initialize all UX variables.
     */
    private void initializeUXVariables(View view) {
        try {
            ivClose = view.findViewById(R.id.iv_close);
            ivCash = view.findViewById(R.id.ivCash);
            ivCard = view.findViewById(R.id.ivCard);
            ivCityRide = view.findViewById(R.id.ivCityRide);
            ivWeHo = view.findViewById(R.id.ivWeHo);
            // The Beverly Hills image is bound to the ivTorrance id, and guiEvents matches it by
            // that same id.
            ivBeverlyHills = view.findViewById(R.id.ivTorrance);
            ivBellCab = view.findViewById(R.id.ivBellCab);

            // Listeners are attached only after every lookup, since each set call needs its view
            // to be found first.
            clickListener(); // Assign click listener to all required buttons

        } catch (Exception ex) {
            String error = "[" + "Exception in CardTypeFragment:initializeUXVariables" + "] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(CardTypeFragment.class.getSimpleName(), error + "\n");
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    /**
     * Method to assign click and long click listeners to all UX elements.
     */
    private void clickListener() {
        try {
            // This fragment is the click and long-click listener for all seven images; guiEvents
            // tells them apart by view id.
            ivClose.setOnClickListener(this);
            ivCash.setOnClickListener(this);
            ivCard.setOnClickListener(this);
            ivCityRide.setOnClickListener(this);
            ivWeHo.setOnClickListener(this);
            ivBeverlyHills.setOnClickListener(this);
            ivBellCab.setOnClickListener(this);


            ivClose.setOnLongClickListener(this);
            ivCash.setOnLongClickListener(this);
            ivCard.setOnLongClickListener(this);
            ivCityRide.setOnLongClickListener(this);
            ivWeHo.setOnLongClickListener(this);
            ivBeverlyHills.setOnLongClickListener(this);
            ivBellCab.setOnLongClickListener(this);
        } catch (Exception ex) {
            String error = "[" + "Exception in CardTypeFragment:clickListener" + "] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(CardTypeFragment.class.getSimpleName(), error + "\n");
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // In accessibility mode a tap only speaks the description; in normal mode a tap
            // performs the action.
            if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                guiEvents(view, false);
            } else {
                guiEvents(view, true);
            }
        } catch (Exception ex) {
            String error = "[" + "Exception in CardTypeFragment:onClick" + "] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(CardTypeFragment.class.getSimpleName(), error + "\n");
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    /**
     * The mapping is the reverse of onClick: in accessibility mode a long press performs the
     * action, otherwise it only speaks.
     */
    @Override
    public boolean onLongClick(View view) {
        if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
            guiEvents(view, true);
        } else {
            guiEvents(view, false);
        }
        // Returning true consumes the long press so it does not also trigger a click.
        return true;
    }

    /**
     * Method to handle all the click events performed on particular UX elements.
     *
     * @param view          On which event was performed
     * @param performAction True to perform the element's action, false to only speak its description.
     */
    private void guiEvents(View view, boolean performAction) {
        try {
            // Views with an id not listed below fall through the switch and nothing happens.
            switch (view.getId()) {
                case R.id.ivBellCab:
                    if (!performAction) {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_bell_cab));
                    } else {
                        // The Bell Cab choice reads the icon list by position 5, not by icon ID;
                        // with six or fewer entries the fixed fallback text is used instead, for
                        // example a list of four entries gives the fallback status message and
                        // dialog title.
                        BackSeatStatus.statusMsg = HomeFragment.getInstance().paymentIconInfoList.size() > 5 ? HomeFragment.getInstance().paymentIconInfoList.get(5).getIconName() : "TCTP Senior Taxi - Ask PAX to Swipe Card";
                        showPassengerCountDialog(HomeFragment.getInstance().paymentIconInfoList.size() > 5 ? HomeFragment.getInstance().paymentIconInfoList.get(5).getIconName() : "TCTP Senior Taxi");
                        // The chosen icon link is stored for the later prepaid card sale, or an
                        // empty string when the list is too short.
                        StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK = HomeFragment.getInstance().paymentIconInfoList.size() > 5 ? HomeFragment.getInstance().paymentIconInfoList.get(5).getIconLink() : "";
                    }
                    break;

                case R.id.ivCard:
                    if (!performAction) {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_credit));
                    } else {
                        // Credit returns home first and then sets the status to the name at
                        // position 1 plus " Payment", or "Credit Card Payment" when the list has
                        // one entry or none.
                        showHomeScreenAndCardBalanceButton();
                        BackSeatStatus.statusMsg = (HomeFragment.getInstance().paymentIconInfoList.size() > 1 ? HomeFragment.getInstance().paymentIconInfoList.get(1).getIconName() : "Credit Card") + " Payment";
                    }
                    break;

                case R.id.ivCash:
                    if (!performAction) {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_cash));
                    } else {
                        showHomeScreenAndCardBalanceButton();
                        // Cash uses a fixed status message and, like credit, skips the passenger
                        // count dialog.
                        BackSeatStatus.statusMsg = "Cash/Credit Card Payment";
                    }
                    break;

                case R.id.ivCityRide:
                    if (!performAction) {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_city_ride));
                    } else {
                        // City Ride uses position 2 of the icon list for its status message,
                        // dialog title and icon link, each needing at least three entries.
                        BackSeatStatus.statusMsg = HomeFragment.getInstance().paymentIconInfoList.size() > 2 ? HomeFragment.getInstance().paymentIconInfoList.get(2).getIconName() : "City Ride - Ask PAX to Swipe Card";
                        showPassengerCountDialog(HomeFragment.getInstance().paymentIconInfoList.size() > 2 ? HomeFragment.getInstance().paymentIconInfoList.get(2).getIconName() : "City Ride");

                        //PREPAID CARD ICON LINK
                        StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK = HomeFragment.getInstance().paymentIconInfoList.size() > 2 ? HomeFragment.getInstance().paymentIconInfoList.get(2).getIconLink() : "";
                    }
                    break;

                // This is the Beverly Hills image; it uses position 4 of the icon list, which
                // needs at least five entries.
                case R.id.ivTorrance:
                    if (!performAction) {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_beverly_hills));
                    } else {
                        BackSeatStatus.statusMsg = HomeFragment.getInstance().paymentIconInfoList.size() > 4 ? HomeFragment.getInstance().paymentIconInfoList.get(4).getIconName() : "TCTP dial a Taxi - Ask PAX to Swipe Card";
                        showPassengerCountDialog(HomeFragment.getInstance().paymentIconInfoList.size() > 4 ? HomeFragment.getInstance().paymentIconInfoList.get(4).getIconName() : "TCTP dial a Taxi");
                        StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK = HomeFragment.getInstance().paymentIconInfoList.size() > 4 ? HomeFragment.getInstance().paymentIconInfoList.get(4).getIconLink() : "";
                    }
                    break;

                // WeHo uses position 3 of the icon list, which needs at least four entries.
                case R.id.ivWeHo:
                    if (!performAction) {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_weho));
                    } else {
                        BackSeatStatus.statusMsg = HomeFragment.getInstance().paymentIconInfoList.size() > 3 ? HomeFragment.getInstance().paymentIconInfoList.get(3).getIconName() : "WeHo - Ask PAX to Swipe Card";
                        showPassengerCountDialog(HomeFragment.getInstance().paymentIconInfoList.size() > 3 ? HomeFragment.getInstance().paymentIconInfoList.get(3).getIconName() : "WeHo");
                        StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK = HomeFragment.getInstance().paymentIconInfoList.size() > 3 ? HomeFragment.getInstance().paymentIconInfoList.get(3).getIconLink() : "";
                    }
                    break;

                // Close returns home with the same check balance rule but leaves the status
                // message unchanged.
                case R.id.iv_close:
                    if (!performAction) {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.card_type_fragment_close));
                    } else {
                        showHomeScreenAndCardBalanceButton();
                    }
                    break;
            }

        } catch (Exception ex) {
            String error = "[" + "Exception in CardTypeFragment:guiEvents" + "] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(CardTypeFragment.class.getSimpleName(), error + "\n");
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }

    /**
     * Method to determine whether to show CHECK CARD button or not and to show HomeFragment.
     */
    private void showHomeScreenAndCardBalanceButton() {
        try {
            // With no trip data the check balance button is always shown; otherwise it needs pay
            // status "0", a card balance of exactly 0.0 and balance checks allowed, and in any
            // other case its visibility is left as it was.
            if (StaticDeclarations.tripData == null) {
                // Enable
                TripDetailFragment.getInstance().btnCheckCardBal.setVisibility(View.VISIBLE);
            } else if (StaticDeclarations.tripData.getTripPayStatus().equals("0") && StaticDeclarations.tripData.getCardBalance() == 0.0 && StaticDeclarations.ALLOW_CHECK_BALANCE) {
                // Enable
                TripDetailFragment.getInstance().btnCheckCardBal.setVisibility(View.VISIBLE);

            }

            // The home screen is shown after the button state is set, and only when MainActivity
            // exists.
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().showFragment(HomeFragment.TAG);
            }
        } catch (Exception ex) {
            // Unlike the other handlers, this one only writes to the log file and shows no toast.
            String error = "[" + "Exception in CardTypeFragment:showHomeScreenAndCardBalanceButton" + "] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(CardTypeFragment.class.getSimpleName(), error + "\n");
        }
    }

    /**
     * Method to show passenger count dialog after card type has been selected.
     */
    private void showPassengerCountDialog(final String cardType) {
        try {

            // Any earlier dialog is closed before a new one replaces the field, so only one
            // passenger dialog is on screen at a time.
            if (passengerCountDialog != null)
                passengerCountDialog.dismiss();

            passengerCountDialog = new Dialog(getActivity());
            passengerCountDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Width according to screen width
            int width = (int) (displayMetrics.widthPixels * 0.9);

            // Height according to screen height
            int height = (int) (displayMetrics.heightPixels * 0.9);

            // The window size is set before the content and before show so the dialog opens at the
            // computed size.
            passengerCountDialog.getWindow().setLayout(width, height);
            passengerCountDialog.setContentView(R.layout.dialog_passenger_count);

            final Button btnPassenger1 = passengerCountDialog.findViewById(R.id.btnPassenger1);
            final Button btnPassenger2 = passengerCountDialog.findViewById(R.id.btnPassenger2);
            final Button btnPassenger3 = passengerCountDialog.findViewById(R.id.btnPassenger3);
            final Button btnPassenger4 = passengerCountDialog.findViewById(R.id.btnPassenger4);
            final Button btnPassengerDialogCancel = passengerCountDialog.findViewById(R.id.btnPassengerDialogCancel);
            // Button lookups come after setContentView, because the dialog only holds these views
            // once its layout is set.
            passengerCountDialog.show();

            // Showing the dialog resets the session renewed flag before any passenger count is
            // chosen.
            StaticDeclarations.isSessionRenewed = false;

            // Passenger 1 count button click changes
            btnPassenger1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each count button closes the dialog, stores its own label as the passenger
                    // count and requests track data for the card type passed in when the dialog
                    // was opened.
                    passengerCountDialog.dismiss();

                    // The stored count is the button's text, so the layout's labels decide the
                    // value.
                    StaticDeclarations.passengerCount = btnPassenger1.getText().toString(); // Store value in static variable

                    // The track data request is sent only when MainActivity exists; otherwise the
                    // count is stored but nothing further happens.
                    if (MainActivity.getInstance() != null)
                        MainActivity.getInstance().decryptedTrackDataRequest(cardType);
                }
            });

            // Passenger 2 count button click changes
            btnPassenger2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passengerCountDialog.dismiss();

                    StaticDeclarations.passengerCount = btnPassenger2.getText().toString(); // Store value in static variable

                    if (MainActivity.getInstance() != null)
                        MainActivity.getInstance().decryptedTrackDataRequest(cardType);
                }
            });

            // Passenger 3 count button click changes
            btnPassenger3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passengerCountDialog.dismiss();
                    StaticDeclarations.passengerCount = btnPassenger3.getText().toString(); // Store value in static variable

                    if (MainActivity.getInstance() != null)
                        MainActivity.getInstance().decryptedTrackDataRequest(cardType);
                }
            });

            // Passenger 4 count button click changes
            btnPassenger4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passengerCountDialog.dismiss();

                    StaticDeclarations.passengerCount = btnPassenger4.getText().toString(); // Store value in static variable

                    if (MainActivity.getInstance() != null)
                        MainActivity.getInstance().decryptedTrackDataRequest(cardType);
                }
            });

            // Cancel button closes the dialog
            btnPassengerDialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only closes the dialog; no passenger count is stored and no request
                    // is made, and the status message and icon link set by guiEvents stay as they
                    // were.
                    passengerCountDialog.dismiss();
                }
            });
        } catch (Exception ex) {
            String error = "[" + "Exception in CardTypeFragment:showPassengerCountDialog" + "] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(CardTypeFragment.class.getSimpleName(), error + "\n");
            StaticFunctions.showToast(error, Toast.LENGTH_LONG);
            Log.d("Backseat", error);
        }
    }
}

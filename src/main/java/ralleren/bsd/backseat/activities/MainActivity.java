/*
 * Main tablet screen that ties the app together through shared static state in StaticDeclarations.
 * onCreate sets the globals, builds the three panes, starts and binds BackSeatService (and
 * UsbService when a USB meter is used), opens the Bluetooth links and asks the back office for
 * settings. callbackResponseReceived takes both front-seat messages (codes 2000 and up) and
 * back-office answers (below 2000). The processing-company answer initializes the Ingenico SDK,
 * whose status handler and transaction callbacks update flags, the trip and the front seat. Meter
 * frames are relayed between the Bluetooth tunnel and the USB meter. killMainActivity and
 * onDestroy deregister this activity and close the links so another instance can take over.
 */
package ralleren.bsd.backseat.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.ReadMagneticCardDataCallback;
import com.alnolix.mpos.sdk.callbacks.ReversePendingTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.squareup.sdk.pos.PosSdk;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;

import ralleren.bsd.backseat.BuildConfig;
import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.CustomViewGroup;
import ralleren.bsd.backseat.classes.DownloadFile;
import ralleren.bsd.backseat.classes.IcabbiData;
import ralleren.bsd.backseat.classes.IngenicoSdk;
import ralleren.bsd.backseat.classes.PclSwiper;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticClasses;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.BluetoothFragment;
import ralleren.bsd.backseat.fragments.CardTypeFragment;
import ralleren.bsd.backseat.fragments.DriverInfoFragment;
import ralleren.bsd.backseat.fragments.GoogleMapFragment;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.NavigationFragment;
import ralleren.bsd.backseat.fragments.TripDetailFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;
import ralleren.bsd.backseat.icabbi.ICabbi_Bluetooth;
import ralleren.bsd.backseat.icabbi.Meter_Tunnel_Bluetooth;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.network.HttpVolleyRequests;
import ralleren.bsd.backseat.receivers.MyAdminReceiver;
import ralleren.bsd.backseat.services.BackSeatService;
import ralleren.bsd.backseat.services.UsbService;
import ralleren.bsd.backseat.services.UsbServiceConnectionCallback;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Main screen of the tablet: hosts the navigation and trip-detail panes and the main pane, owns
 * the links to the front seat (BackSeatService), the USB and Bluetooth meters, the card readers
 * and the back office.
 */
public class MainActivity extends AppCompatActivity implements CallbackResponseListener,
        ICabbi_Bluetooth.BluetoothConnectionCallback, Meter_Tunnel_Bluetooth.BluetoothConnectionCallback,
        UsbServiceConnectionCallback {

    /**
     * The live instance, returned by getInstance. It is set in onCreate and cleared on destroy or
     * kill, but only while it still points at the closing instance.
     */
    private static MainActivity mainActivity;

    /**
     * Set when BackSeatService connects and nulled on disconnect or destroy; every send checks it
     * for null first.
     */
    public Messenger backseatServiceMessenger;
    /**
     * Messenger of the bound UsbService. It is used to register this activity as the service's
     * listener and to pass it meter frames.
     */
    private Messenger usbServiceMessenger;
    public HttpVolleyRequests mHttpRequest;

    public HomeFragment homeFragment;
    public TripPaymentFragment tripPaymentFragment;
    public TripDetailFragment tripdetailFragment;

    /**
     * Bluetooth link to iCabbi, created only when a valid dome-light address is saved. Other
     * classes read it, so it may be null.
     */
    public ICabbi_Bluetooth icabbi;
    /**
     * Bluetooth tunnel that carries meter frames; it stays null when Bluetooth was off at startup.
     */
    private Meter_Tunnel_Bluetooth meterTunnel;

    public View swipeOverlay, llSwipeScreenPaymentLayout, btnSwipeCancel, tvInternet;
    public TextView tvSwipeTitle, tvPaymentAmountLbl, tvPaymentAmountVal;
    public CoordinatorLayout coordinatorLayout;
    public InputMethodManager inputMethodManager;

    /**
     * Last trip values from the front seat's fare update. Each keeps its previous value when an
     * update leaves its key out.
     */
    public double currentLatitude = 0, currentLongitude = 0;
    public String currentLocation = "";
    public String tripState = "";
    public int isMeterON = 0;
    public boolean isCardInserted = false;
    public boolean isSystemBarEnabled = true;
    public boolean isRequestToStartService = false;
    /**
     * Amount still to pre-authorize; a successful preAuthRequest resets it to 0.
     */
    public double amountToPreAuth = 0;
    /**
     * The card last swiped, parsed in cardDataRead. The prepaid sale answer reads its number.
     */
    public CreditCard CreditCard_ITC;

    /**
     * Guards initializeIngenico so the SDK is initialized and the status handler registered at
     * most once per instance.
     */
    private boolean isIngenicoInitialized = false;

    public static MainActivity getInstance() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An exception at any setup step is logged and stops the steps after it.
        try {
            super.onCreate(savedInstanceState);
            // The instance is published first, so getInstance and the global context already work
            // for code reached from the rest of onCreate.
            mainActivity = this;
            StaticDeclarations.GLOBAL_CONTEXT = this;
            setContentView(R.layout.activity_main);

            String serverUrl = AppSharedPreferences.getServerURL(this);
            // A saved server URL wins; an empty one falls back to the build's default.
            AppConstants.SERVER_URL = serverUrl.isEmpty() ? BuildConfig.SERVER_URL : serverUrl;

            // US formats are used for currency and percent, so amounts show with a dot and a
            // dollar sign unless the currency is changed below.
            StaticDeclarations.currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
            StaticDeclarations.percentFormat = NumberFormat.getPercentInstance(Locale.US);
            // A CURRENCY_SYMBOL other than "$" is passed to Currency.getInstance as a currency
            // code, which throws for a code it does not know.
            if (!StaticDeclarations.CURRENCY_SYMBOL.equals("$"))
                StaticDeclarations.currencyFormat.setCurrency(Currency.getInstance(StaticDeclarations.CURRENCY_SYMBOL));
            StaticDeclarations.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            StaticDeclarations.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            StaticDeclarations.devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            StaticDeclarations.componentName = new ComponentName(this, MyAdminReceiver.class);
            // Any speech engine left by an earlier instance is shut down before the new one
            // replaces it.
            if (StaticDeclarations.textToSpeech != null)
                StaticDeclarations.textToSpeech.shutdown();
            StaticDeclarations.textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // US English is set only once the engine reports success; this callback can
                    // arrive after onCreate has returned.
                    if (status == TextToSpeech.SUCCESS)
                        StaticDeclarations.textToSpeech.setLanguage(Locale.US);
                }
            });
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mHttpRequest = new HttpVolleyRequests(this, this);
            // Each instance gets new reader helpers, which the rest of the app reaches through
            // StaticDeclarations.
            StaticDeclarations.ingenicoSdk = new IngenicoSdk();
            StaticDeclarations.pclSwiper = new PclSwiper(this);

            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            tvInternet = findViewById(R.id.tvInternet);
            swipeOverlay = findViewById(R.id.swipeOverlay);
            llSwipeScreenPaymentLayout = findViewById(R.id.llSwipeScreenPaymentLayout);
            tvSwipeTitle = (TextView) findViewById(R.id.tvSwipeTitle);
            tvPaymentAmountLbl = (TextView) findViewById(R.id.tvPaymentAmountLbl);
            tvPaymentAmountVal = (TextView) findViewById(R.id.tvPaymentAmountVal);
            btnSwipeCancel = findViewById(R.id.btnSwipeCancel);
            btnSwipeCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelSwipe();
                }
            });

            // These fragments come from getInstance and are shared across activity instances,
            // which is why killMainActivity removes them.
            homeFragment = HomeFragment.getInstance();
            tripPaymentFragment = TripPaymentFragment.getInstance();
            tripdetailFragment = TripDetailFragment.getInstance();
            // The main pane's screens stay with the activity (detached while not shown), as the
            // panes call into them at any time
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flNavigationPane, NavigationFragment.getInstance(), NavigationFragment.TAG)
                    .replace(R.id.flTripDetailPane, tripdetailFragment, TripDetailFragment.TAG);
            // Each main-pane screen is added and detached in the same transaction: it keeps its
            // instance but shows no view until showFragment attaches it. HomeFragment is not in
            // this list; showFragment adds it the first time it is shown.
            Fragment[] mainPaneFragments = new Fragment[]{tripPaymentFragment, CardTypeFragment.getInstance(),
                    DriverInfoFragment.getInstance(), GoogleMapFragment.getInstance(), BluetoothFragment.getInstance()};
            String[] mainPaneTags = new String[]{TripPaymentFragment.TAG, CardTypeFragment.TAG,
                    DriverInfoFragment.TAG, GoogleMapFragment.TAG, BluetoothFragment.TAG};
            for (int i = 0; i < mainPaneFragments.length; i++)
                transaction.add(R.id.flMainPane, mainPaneFragments[i], mainPaneTags[i]).detach(mainPaneFragments[i]);
            // commitNow runs the transaction at once, so the showFragment call right after it
            // finds these fragments already added and detached.
            transaction.commitNow();
            showFragment(HomeFragment.TAG);

            // The service is started as well as bound, so it keeps running after this activity
            // unbinds.
            startService(new Intent(this, BackSeatService.class));
            bindService(new Intent(this, BackSeatService.class), backseatServiceConnection, Context.BIND_AUTO_CREATE);
            // UsbService is bound only when the USB meter flag is set. Otherwise its messenger
            // stays null and onMeterMessage drops the frames.
            if (StaticDeclarations.bUSBMeter)
                bindService(new Intent(this, UsbService.class), usbServiceConnection, Context.BIND_AUTO_CREATE);
            startBluetoothLinks();

            requestMultiplePermissionsAndContinue();
            fetchCreditCardProcessingCompanies();
            // The hardware-address answer goes to NavigationFragment, not to this activity.
            new HttpVolleyRequests(this, NavigationFragment.getInstance()).postHttp(StaticClasses.APIs.SDGetHardwareAddresses, deviceParams(), false, 1);
            StaticFunctions.checkPlayStoreUpdate();
        } catch (Exception e) {
            String msg = "[Exception in MainActivity:onCreate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", msg + "\n");
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            StaticDeclarations.GLOBAL_CONTEXT = this;
            StaticDeclarations.IS_APP_ON_PAUSE = false;
            // Media links are fetched again only when the home screen is added and holds none, so
            // a fetch that failed or never ran is retried on each resume.
            if (homeFragment.isAdded() && (homeFragment.mediaInfoList == null || homeFragment.mediaInfoList.isEmpty()))
                homeFragment.refreshMediaLinks();
        } catch (Exception e) {
            String msg = "[Exception in MainActivity:onResume] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", msg + "\n");
        }
    }

    @Override
    protected void onPause() {
        // Set before super.onPause and cleared again in onResume.
        StaticDeclarations.IS_APP_ON_PAUSE = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Message 200003 removes this activity from BackSeatService's listeners. It goes out
            // before unbinding, while the messenger still reaches the service.
            sendListenerMessage(200003);
            // A non-null messenger is the mark that the service connected; unbinding happens only
            // then.
            if (backseatServiceMessenger != null)
                unbindService(backseatServiceConnection);
            if (usbServiceMessenger != null)
                unbindService(usbServiceConnection);
            stopBluetoothLinks();
            backseatServiceMessenger = null;
            usbServiceMessenger = null;
            // Cleared only if it is still this instance, so a newer MainActivity that is already
            // published keeps its place.
            if (mainActivity == this)
                mainActivity = null;
        } catch (Exception e) {
            String msg = "[Exception in MainActivity:onDestroy] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", msg + "\n");
        }
        super.onDestroy();
    }

    /**
     * Closes this instance before LauncherActivity starts a new one.
     */
    public void killMainActivity() {
        try {
            // Deregistration and link shutdown happen here rather than waiting for onDestroy, so
            // the links are closed before the next instance opens its own.
            sendListenerMessage(200003);
            stopBluetoothLinks();
            if (mainActivity == this)
                mainActivity = null;
            // The panes are shared instances: free them for the MainActivity that follows
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : getSupportFragmentManager().getFragments())
                transaction.remove(fragment);
            // The main pane's screens not in view are detached, which getFragments leaves out
            for (String tag : new String[]{HomeFragment.TAG, TripPaymentFragment.TAG, CardTypeFragment.TAG,
                    DriverInfoFragment.TAG, GoogleMapFragment.TAG, BluetoothFragment.TAG}) {
                Fragment detached = getSupportFragmentManager().findFragmentByTag(tag);
                // isDetached picks only the screens the loop above did not queue, so no fragment
                // is removed twice.
                if (detached != null && detached.isDetached())
                    transaction.remove(detached);
            }
            // AllowingStateLoss lets the removal go through even after state was saved, and
            // commitNow completes it before finish is called.
            transaction.commitNowAllowingStateLoss();
            finish();
        } catch (Exception e) {
            String msg = "[Exception in MainActivity:killMainActivity] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", msg + "\n");
        }
    }

    private final ServiceConnection backseatServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A null binder leaves the messenger null, so nothing tries to send through it.
            if (service == null)
                return;
            backseatServiceMessenger = new Messenger(service);
            // Registers this activity as a listener as soon as the service can be reached.
            sendListenerMessage(200002);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            backseatServiceMessenger = null;
        }
    };

    private final ServiceConnection usbServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                if (service == null)
                    return;
                usbServiceMessenger = new Messenger(service);
                Message msg = Message.obtain();
                msg.what = UsbService.ADD_CALLBACK_LISTNER;
                // The activity itself travels in msg.obj. That works only inside one process,
                // because a Messenger cannot parcel a non-Parcelable object to another process.
                msg.obj = MainActivity.this;
                usbServiceMessenger.send(msg);
                // Clears the pending-start flag now that UsbService has connected.
                isRequestToStartService = false;
            } catch (Exception e) {
                String err = "[Exception in MainActivity:usbServiceConnection] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            usbServiceMessenger = null;
        }
    };

    /**
     * Adds (200002) or removes (200003) this activity as a listener of the front-seat messages.
     */
    private void sendListenerMessage(int what) {
        try {
            // Does nothing until the service has connected.
            if (backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = what;
                msg.obj = this;
                backseatServiceMessenger.send(msg);
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:sendListenerMessage] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * Sends a message to the front seat through BackSeatService.
     */
    private void sendMessageToFrontSeat(int messageType, JSONObject jsonObject) {
        try {
            // The type goes both into the JSON and into msg.what, and the JSON travels as a
            // string. The put also changes the caller's object.
            jsonObject.put("MessageType", messageType);
            // Without a bound service the message is dropped, not queued.
            if (backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = messageType;
                msg.obj = jsonObject.toString();
                backseatServiceMessenger.send(msg);
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:sendMessageToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * Shows the fragment with the given tag in the main pane.
     */
    public void showFragment(final String tag) {
        // Posted to the UI thread so any thread can call this method; when called on the UI thread
        // it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment fragment;
                    // Tags are matched ignoring case; any tag that is not recognized shows the
                    // home screen.
                    if (tag.equalsIgnoreCase(TripPaymentFragment.TAG))
                        fragment = TripPaymentFragment.getInstance();
                    else if (tag.equalsIgnoreCase(CardTypeFragment.TAG))
                        fragment = CardTypeFragment.getInstance();
                    else if (tag.equalsIgnoreCase(DriverInfoFragment.TAG))
                        fragment = DriverInfoFragment.getInstance();
                    else if (tag.equalsIgnoreCase(GoogleMapFragment.TAG))
                        fragment = GoogleMapFragment.getInstance();
                    else if (tag.equalsIgnoreCase(BluetoothFragment.TAG))
                        fragment = BluetoothFragment.getInstance();
                    else
                        fragment = HomeFragment.getInstance();
                    // fragmentInView records the tag exactly as given, even when the screen fell
                    // back to home.
                    StaticDeclarations.fragmentInView = tag;
                    StaticDeclarations.IS_TRIP_DETAIL_FRAGMENT_VISIBLE = true;
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // Every other main-pane fragment that is still attached gets detached, which
                    // keeps its instance for later. The side panes use other container ids and
                    // stay as they are.
                    for (Fragment shown : getSupportFragmentManager().getFragments())
                        if (shown != fragment && shown.getId() == R.id.flMainPane && !shown.isDetached())
                            transaction.detach(shown);
                    // A detached screen is reattached, and a screen never added (home on its first
                    // show) is added under the tag. A screen already showing is left alone.
                    if (fragment.isDetached())
                        transaction.attach(fragment);
                    else if (!fragment.isAdded())
                        transaction.add(R.id.flMainPane, fragment, tag);
                    // AllowingStateLoss lets a front-seat message switch screens even after the
                    // activity saved its state; in that case the change is not restored with that
                    // state.
                    transaction.commitAllowingStateLoss();
                } catch (Exception e) {
                    String msg = "[Exception in MainActivity:showFragment] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("MainActivity", msg + "\n");
                }
            }
        });
    }

    public void showCustomToast(final String msg, final int duration, final boolean isHighlight) {
        // Runs on the UI thread, so callback threads can call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StaticFunctions.createSnackBar(coordinatorLayout, msg, "DISMISS", duration, isHighlight);
            }
        });
    }

    public void customDialog(final String title, final String msg, final boolean isCancelable, final boolean toCloseApp, final boolean toSpeak) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is built on the global context when one is set, so it appears
                    // over whichever screen set that context last; otherwise it uses this
                    // activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(StaticDeclarations.GLOBAL_CONTEXT != null ? StaticDeclarations.GLOBAL_CONTEXT : MainActivity.this);
                    builder.setTitle(title).setMessage(msg).setCancelable(isCancelable)
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // toCloseApp finishes this activity, not the whole process.
                                    if (toCloseApp)
                                        finish();
                                }
                            });
                    builder.create().show();
                    // Speech starts as the dialog appears, not when it is dismissed.
                    if (toSpeak)
                        StaticFunctions.normalTextToSpeech(msg);
                } catch (Exception e) {
                    String err = "[Exception in MainActivity:customDialog] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
                }
            }
        });
    }

    public void createAlertDialog(Activity activity, String title, String msg) {
        StaticFunctions.createAlertDialog(activity, title, msg, false);
    }

    /*================================================================================
    //--------------------------- Front seat (DIM) messages ---------------------------
    //----------------------------------------------------------------------------*/
    @Override
    public void callbackResponseReceived(final int code, final JSONObject json, final int status) {
        try {
            // Codes 2000 and above are front-seat messages and lower codes are back-office API
            // answers. Only 2002 and 2005 are handled among the front-seat codes; any other
            // front-seat code is ignored.
            if (code >= 2000) {
                if (code == 2002) {
                    fareUpdate(json);
                } else if (code == 2005) {
                    showPaymentView(json.optBoolean("showPaymentView"));
                }
            } else {
                backOfficeResponse(code, json, status);
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * Fare update (2002) from the front seat.
     */
    private void fareUpdate(JSONObject json) throws Exception {
        // The raw message is stored whole before any field is read.
        StaticDeclarations.fareDetailObj = json;
        String confirmationNo = json.optString("ConfirmationNo", null);
        String heldConfirmationNo = StaticDeclarations.tripData == null ? null : StaticDeclarations.tripData.getConfirmationNumber();
        // A fare for another trip than the one held (a card asked about before any fare, with nothing paid, is kept) starts from nothing paid
        if (StaticDeclarations.tripData == null || confirmationNo != null && !confirmationNo.equals(heldConfirmationNo)
                && !("-1".equals(heldConfirmationNo) && StaticDeclarations.PAID_AMOUNT == 0)) {
            // Example: a trip held as A and a message for B resets the trip. A trip held as "-1"
            // (card inquired before any fare) with PAID_AMOUNT 0 is kept, so the inquiry's card
            // and balance survive. A message without ConfirmationNo never resets a trip that is
            // held.
            StaticDeclarations.tripData = new TripData();
            StaticDeclarations.PAID_AMOUNT = 0;
            StaticDeclarations.INQUIRY_RESPONSE = "";
        }
        TripData trip = StaticDeclarations.tripData;
        // A missing fare or extras counts as 0, while a missing tip keeps the previous TIP.
        double fare = json.optDouble("fare", 0), extra = json.optDouble("extras", 0);
        // Formatting with Locale.US gives a dot separator, so 12.5 becomes "12.50".
        // onIcabbiMessage parses these strings back into numbers.
        StaticDeclarations.FARE_UPDATE = String.format(Locale.US, "%.2f", fare);
        StaticDeclarations.EXTRA_UPDATE = String.format(Locale.US, "%.2f", extra);
        StaticDeclarations.TIP = json.optDouble("tip", StaticDeclarations.TIP);
        StaticDeclarations.DISCOUNT = json.optDouble("discount", 0);
        trip.setCurrentFare(fare);
        trip.setCurrentExtra(extra);
        trip.setCurrentTip(StaticDeclarations.TIP);
        // The DIM's total holds the tip; the trip pane adds the tip to the trip's total
        trip.setTotal(json.optDouble("total", fare + extra + StaticDeclarations.TIP) - StaticDeclarations.TIP);
        // A missing key makes the tip applicable.
        trip.setTipApplicable(json.optBoolean("isTiApplicable", true));
        if (json.has("paymentMethod"))
            trip.setPaymentMethod(json.getString("paymentMethod"));
        if (json.has("ConfirmationNo"))
            trip.setConfirmationNumber(json.getString("ConfirmationNo"));
        if (json.has("tripState")) {
            tripState = json.getString("tripState");
            trip.setTripState(tripState);
        }
        isMeterON = json.optInt("isMeterON", isMeterON);
        currentLatitude = json.optDouble("currentLatitude", currentLatitude);
        currentLongitude = json.optDouble("currentLongitude", currentLongitude);
        currentLocation = json.optString("deviceLocation", currentLocation);
        boolean isDropOffRequired = json.optBoolean("isDropOffRequired", false);
        // The map opens only when the flag changes from not required to required, so repeated
        // updates that still require a drop-off do not keep pulling the screen back.
        if (isDropOffRequired && !StaticDeclarations.IS_DROP_OFF_REQUIRED) {
            StaticDeclarations.IS_DROP_OFF_REQUIRED = true;
            showFragment(GoogleMapFragment.TAG);
        }
        // The flag follows every message, so a later false lets the next true open the map again.
        StaticDeclarations.IS_DROP_OFF_REQUIRED = isDropOffRequired;
        // The trip pane refreshes only while it is added.
        if (tripdetailFragment.isAdded())
            tripdetailFragment.updateTripDetail();
    }

    /**
     * Payment screen request (2005) from the front seat.
     */
    private void showPaymentView(boolean show) {
        if (show) {
            // In accessibility mode the full PaymentActivity is used instead of the pane, and it
            // is started only when it is not already active.
            if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                if (!PaymentActivity.isPaymentActivityActive)
                    startActivity(new Intent(this, PaymentActivity.class));
            } else {
                showFragment(TripPaymentFragment.TAG);
            }
        } else if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)) {
            // Hiding the payment view returns to home only when the payment pane is the screen in
            // view, so any other screen in view is left alone.
            showFragment(HomeFragment.TAG);
        }
    }

    public void sendSwiperConnectivityStatusToFrontSeat(String status) {
        try {
            JSONObject json = new JSONObject();
            // Message 3008 carries the status text and the current connected flag; the callers
            // shown set that flag before calling.
            json.put("swiperStatus", status);
            json.put("isSwiperConnected", StaticDeclarations.IS_INGENICO_CONNECTED);
            sendMessageToFrontSeat(3008, json);
        } catch (Exception e) {
            String err = "[Exception in MainActivity:sendSwiperConnectivityStatusToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    public void sendShutDownCallToFrontSeat(String msg) {
        try {
            JSONObject json = new JSONObject();
            // Message 3009 passes the shutdown text to the front seat.
            json.put("shutDownMsg", msg);
            sendMessageToFrontSeat(3009, json);
        } catch (Exception e) {
            String err = "[Exception in MainActivity:sendShutDownCallToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * Sends the tablet's status to the front seat (3016) and to the back office (API 30).
     */
    public void pimStatusUpdate() {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("statusMsg", BackSeatStatus.statusMsg);
            // Flags travel as "1" or "0" strings, and the same map feeds both messages.
            params.put("ingenicoConnectivityStatus", StaticDeclarations.IS_INGENICO_CONNECTED ? "1" : "0");
            params.put("pimBatteryCharging", BackSeatStatus.pimBatteryCharging);
            params.put("bluetoothConnectivityStatus", icabbi != null && icabbi.isConnectionAlive() ? "1" : "0");
            params.put("pimMeterStatus", StaticDeclarations.IS_METER_CONNECTED ? "1" : "0");
            params.put("pimInternetStatus", StaticFunctions.isNetworkConnected(this) ? "1" : "0");
            params.put("vehicleId", AppSharedPreferences.getVehicleNo(this));
            // The front seat gets the map before DeviceIMEI is added, so only the back-office post
            // carries the device id.
            sendMessageToFrontSeat(3016, new JSONObject(params));
            params.put("DeviceIMEI", StaticFunctions.getDeviceID(this));
            mHttpRequest.postHttp(StaticClasses.APIs.PIMOrBannerStatusUpdate, params, false, 1);
        } catch (Exception e) {
            String err = "[Exception in MainActivity:pimStatusUpdate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * Refreshes the home screen's status: the internet banner and the status sent out.
     */
    public void homeScreenStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The no-internet banner shows only while the network is down.
                    tvInternet.setVisibility(StaticFunctions.isNetworkConnected(MainActivity.this) ? View.GONE : View.VISIBLE);
                    // statusMsg becomes "PIM Ready" once either reader is ready; otherwise it
                    // keeps whatever the reader handlers set last.
                    if (StaticDeclarations.IS_SWIPER_SETUP_COMPLETED || StaticDeclarations.IS_PCL_SWIPER_CONNECTED)
                        BackSeatStatus.statusMsg = "PIM Ready";
                    pimStatusUpdate();
                } catch (Exception e) {
                    String err = "[Exception in MainActivity:homeScreenStatus] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
                }
            }
        });
    }

    /*================================================================================
    //--------------------------------- Back office ----------------------------------
    //----------------------------------------------------------------------------*/
    private Map<String, String> deviceParams() {
        // A new map is made for each call, so callers can add their own keys.
        Map<String, String> params = new HashMap<String, String>();
        params.put("DeviceIMEI", StaticFunctions.getDeviceID(this));
        return params;
    }

    public void fetchGeneralSettings() {
        mHttpRequest.postHttp(StaticClasses.APIs.GET_FETCH_GENERAL_SETTINGS, deviceParams(), false, 1);
    }

    public void fetchCreditCardProcessingCompanies() {
        mHttpRequest.postHttp(StaticClasses.APIs.SDGetCreditCardProcessingCompany, deviceParams(), false, 1);
    }

    public void sendBackOfficeAlert(String msg) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("msg", msg);
        // The alert carries the shared DRIVER_ID as its user.
        params.put("user", StaticDeclarations.DRIVER_ID);
        mHttpRequest.postHttp(StaticClasses.APIs.AddEmergencyMsgFromDevice, params, false, 3);
    }

    public void sendEmailText(boolean isResend, String confirmationNumber) {
        // Nothing is sent when neither an email nor a phone number was given.
        if (StaticDeclarations.emailVal.isEmpty() && StaticDeclarations.cellNumberVal.isEmpty())
            return;
        Map<String, String> params = new HashMap<String, String>();
        params.put("ConfirmationNo", confirmationNumber);
        params.put("Email", StaticDeclarations.emailVal);
        params.put("CellNumber", StaticDeclarations.cellNumberVal);
        // the answer goes to the receipt screen that asked, as its rating's does
        new HttpVolleyRequests(this, ReceiptActivity.receiptActivity != null ? ReceiptActivity.receiptActivity : this).postHttp(StaticClasses.APIs.SEND_TRIP_EMAIL_TO_CUSTOMER, params, false, 3);
    }

    public void performPaymentReq(String cardType, String paymentType, String cardNum, String authCode, double amount, String processor, String txnType) {
        Map<String, String> params = deviceParams();
        // Without trip data the confirmation number is "-1".
        params.put("ConfirmationNo", StaticDeclarations.tripData == null ? "-1" : StaticDeclarations.tripData.getConfirmationNumber());
        params.put("CardType", cardType);
        params.put("PaymentType", paymentType);
        params.put("CardNumber", cardNum);
        params.put("AuthCode", authCode);
        // The amount goes with two decimals and a dot; for example, 7.5 is sent as "7.50".
        params.put("Amount", String.format(Locale.US, "%.2f", amount));
        params.put("Processor", processor);
        params.put("TransactionType", txnType);
        // The transaction id is read from shared state when the request is sent, not passed in by
        // the caller.
        params.put("TransactionId", StaticDeclarations.transactionID);
        mHttpRequest.postHttp(StaticClasses.APIs.PERFORM_PAYMENT, params, false, 3);
    }

    private void backOfficeResponse(int code, JSONObject json, int status) throws Exception {
        // Failed answers are ignored, so earlier settings stay in place.
        if (status != 1)
            return;
        if (code == StaticClasses.APIs.GET_FETCH_GENERAL_SETTINGS) {
            // Each setting keeps its current value when the answer lacks it.
            StaticDeclarations.tip1 = json.optString("tip1", StaticDeclarations.tip1);
            StaticDeclarations.tip2 = json.optString("tip2", StaticDeclarations.tip2);
            StaticDeclarations.tip3 = json.optString("tip3", StaticDeclarations.tip3);
            StaticDeclarations.SDPIMSleepTimer = json.optInt("SDPIMSleepTimer", StaticDeclarations.SDPIMSleepTimer);
            StaticDeclarations.InLoadAPI_URL = json.optString("InLoadAPI_URL", StaticDeclarations.InLoadAPI_URL);
            StaticDeclarations.CalculateTipByFareOnly = json.optBoolean("CalculateTipByFareOnly", StaticDeclarations.CalculateTipByFareOnly);
            StaticDeclarations.ALLOW_CHECK_BALANCE = json.optBoolean("ALLOW_CHECK_BALANCE", StaticDeclarations.ALLOW_CHECK_BALANCE);
            StaticDeclarations.AllowDetailedException = json.optBoolean("AllowDetailedException", StaticDeclarations.AllowDetailedException);
        } else if (code == StaticClasses.APIs.SDGetCreditCardProcessingCompany) {
            // Credentials for the card reader SDK. They must be in place before initializeIngenico
            // below, which does nothing while userName is empty.
            IngenicoSdk.API_KEY = json.optString("API_KEY", IngenicoSdk.API_KEY);
            IngenicoSdk.CLIENT_VERSION = json.optString("CLIENT_VERSION", IngenicoSdk.CLIENT_VERSION);
            IngenicoSdk.HOSTNAME = json.optString("HOSTNAME", IngenicoSdk.HOSTNAME);
            IngenicoSdk.userName = json.optString("userName", IngenicoSdk.userName);
            IngenicoSdk.userPassword = json.optString("userPassword", IngenicoSdk.userPassword);
            // A missing flag turns Square off, and its client is created only when an application
            // id comes with the answer.
            StaticDeclarations.IS_SQUARE_PAYMENT_METHOD = json.optBoolean("IS_SQUARE_PAYMENT_METHOD", false);
            if (StaticDeclarations.IS_SQUARE_PAYMENT_METHOD && json.has("SquareApplicationId"))
                StaticDeclarations.posClient = PosSdk.createClient(this, json.getString("SquareApplicationId"));
            initializeIngenico();
            // With an ITC DIM address set, the reader is connected now instead of waiting for the
            // front-seat handshake.
            if (AppConstants.ITC_DIM_ADDRESS != null)
                performIngenicoConnectivity();
        } else if (code == StaticClasses.APIs.SDGetAppStoreVersion) {
            // An update counts as available only when a download link comes with it, and the
            // download then starts at once.
            StaticDeclarations.IsLatestAppAvailableForDownload = json.optBoolean("IsUpdateAvailable") && json.has("DownloadLink");
            if (StaticDeclarations.IsLatestAppAvailableForDownload)
                new DownloadFile(this, null).execute(json.getString("DownloadLink"));
        }
    }

    /*================================================================================
    //------------------------------ Settings dialog ---------------------------------
    //----------------------------------------------------------------------------*/
    public void openSettingsDialog() {
        try {
            final Dialog passwordDialog = new Dialog(this);
            passwordDialog.setContentView(R.layout.dialog_settings_password);
            final EditText etPassword = (EditText) passwordDialog.findViewById(R.id.etSettingsPassword);
            passwordDialog.findViewById(R.id.btnSettingsPasswordOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry is compared with the shared SDPIMPassword. A wrong entry shows an
                    // error on the field and keeps the dialog open.
                    if (etPassword.getText().toString().equals(StaticDeclarations.SDPIMPassword)) {
                        passwordDialog.dismiss();
                        showSettings();
                    } else {
                        etPassword.setError("Wrong password");
                    }
                }
            });
            passwordDialog.show();
        } catch (Exception e) {
            String err = "[Exception in MainActivity:openSettingsDialog] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    private void showSettings() {
        final Dialog settingsDialog = new Dialog(this);
        settingsDialog.setContentView(R.layout.dialog_settings);
        final EditText etVehicleNo = (EditText) settingsDialog.findViewById(R.id.etVehicleNo);
        final EditText etWifiName = (EditText) settingsDialog.findViewById(R.id.etWifiName);
        final EditText etWifiPassword = (EditText) settingsDialog.findViewById(R.id.etWifiPassword);
        final EditText etServerUrl = (EditText) settingsDialog.findViewById(R.id.etServerUrl);
        etVehicleNo.setText(AppSharedPreferences.getVehicleNo(this));
        etWifiName.setText(AppSharedPreferences.getWifiName(this));
        etWifiPassword.setText(AppSharedPreferences.getWifiPassword(this));
        etServerUrl.setText(AppConstants.SERVER_URL);
        settingsDialog.findViewById(R.id.btnSettingsCardReader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsDialog.dismiss();
                showFragment(BluetoothFragment.TAG);
            }
        });
        settingsDialog.findViewById(R.id.btnSettingsSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AppSharedPreferences.setVehicleNo(MainActivity.this, etVehicleNo.getText().toString().trim());
                    AppSharedPreferences.setWifiName(MainActivity.this, etWifiName.getText().toString().trim());
                    // Unlike the other fields, the Wi-Fi password is stored untrimmed.
                    AppSharedPreferences.setWifiPassword(MainActivity.this, etWifiPassword.getText().toString());
                    String serverUrl = etServerUrl.getText().toString().trim();
                    AppSharedPreferences.setServerURL(MainActivity.this, serverUrl);
                    // The new URL takes effect at once for later requests; an empty field reverts
                    // to the build default, as in onCreate.
                    AppConstants.SERVER_URL = serverUrl.isEmpty() ? BuildConfig.SERVER_URL : serverUrl;
                    // Message 200004 goes to BackSeatService only when the service is bound and a
                    // Wi-Fi name is saved.
                    if (backseatServiceMessenger != null && !AppSharedPreferences.getWifiName(MainActivity.this).isEmpty()) {
                        Message msg = Message.obtain();
                        msg.what = 200004;
                        backseatServiceMessenger.send(msg);
                    }
                    settingsDialog.dismiss();
                } catch (Exception e) {
                    String err = "[Exception in MainActivity:showSettings:save] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
                }
            }
        });
        settingsDialog.show();
    }

    public void requestMultiplePermissionsAndContinue() {
        try {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            List<String> missing = new ArrayList<String>();
            for (String permission : permissions) {
                // Only the permissions not yet granted are asked for; when all are granted, no
                // dialog appears.
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    missing.add(permission);
            }
            if (!missing.isEmpty())
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), AppConstants.REQUESTING_ALL_PERMISSIONS);
        } catch (Exception e) {
            String err = "[Exception in MainActivity:requestMultiplePermissionsAndContinue] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /*================================================================================
    //------------------------------ Kiosk / lock mode -------------------------------
    //----------------------------------------------------------------------------*/
    public void fullLockMode() {
        // Hides the system bar on the current screen, then covers the bars with strips that block
        // touch.
        StaticFunctions.hideSystemBar(StaticDeclarations.GLOBAL_CONTEXT != null ? StaticDeclarations.GLOBAL_CONTEXT : this);
        setSystemUIEnabled(false);
    }

    public void setSystemUIEnabled(boolean enabled) {
        try {
            isSystemBarEnabled = enabled;
            if (enabled) {
                // Enabling removes both strips and nulls them. Disabling adds strips only when
                // none exist, so repeated calls do not stack them.
                if (StaticDeclarations.blockingViewTop != null)
                    StaticDeclarations.windowManager.removeView(StaticDeclarations.blockingViewTop);
                if (StaticDeclarations.blockingViewBottom != null)
                    StaticDeclarations.windowManager.removeView(StaticDeclarations.blockingViewBottom);
                StaticDeclarations.blockingViewTop = null;
                StaticDeclarations.blockingViewBottom = null;
            } else if (StaticDeclarations.blockingViewTop == null) {
                StaticDeclarations.blockingViewTop = addBlockingView(Gravity.TOP);
                StaticDeclarations.blockingViewBottom = addBlockingView(Gravity.BOTTOM);
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:setSystemUIEnabled] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    // A touch-swallowing strip over the status bar (top) or the navigation bar (bottom)
    private CustomViewGroup addBlockingView(int gravity) {
        // The strip is 50 scaled pixels tall, e.g. 100 px at a scaled density of 2.
        // TYPE_APPLICATION_OVERLAY needs permission to draw over other apps, and
        // FLAG_NOT_FOCUSABLE keeps key input with the app.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, (int) (50 * getResources().getDisplayMetrics().scaledDensity),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSPARENT);
        params.gravity = gravity;
        CustomViewGroup view = new CustomViewGroup(this);
        StaticDeclarations.windowManager.addView(view, params);
        return view;
    }

    /*================================================================================
    //------------------------------- Card readers -----------------------------------
    //----------------------------------------------------------------------------*/
    private void initializeIngenico() {
        try {
            // Initialization runs at most once per instance, and only after the processing-company
            // answer has set a user name; until then calls here do nothing.
            if (!isIngenicoInitialized && !IngenicoSdk.userName.isEmpty()) {
                Ingenico.getInstance().initialize(getApplicationContext(), IngenicoSdk.API_KEY, IngenicoSdk.userName, IngenicoSdk.userPassword);
                Ingenico.getInstance().device().registerConnectionStatusUpdates(deviceStatusHandler);
                // The flag is set only after both calls return, so if either throws it stays false
                // and the next call tries again.
                isIngenicoInitialized = true;
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:initializeIngenico] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    private final DeviceStatusHandler deviceStatusHandler = new DeviceStatusHandler() {
        @Override
        public void onConnected() {
            // A connection marks the reader ready and starts the SDK login at once.
            StaticDeclarations.IS_INGENICO_CONNECTED = true;
            StaticDeclarations.IS_SWIPER_INITIALIZING = false;
            StaticDeclarations.isDeviceSetupCall = true;
            BackSeatStatus.statusMsg = "Swiper connected";
            sendSwiperConnectivityStatusToFrontSeat("Swiper connected");
            StaticDeclarations.ingenicoSdk.doLogin();
        }

        @Override
        public void onDisconnected() {
            StaticDeclarations.IS_INGENICO_CONNECTED = false;
            // A disconnect also clears setup-completed, so homeScreenStatus no longer sets "PIM
            // Ready" because of this reader.
            StaticDeclarations.IS_SWIPER_SETUP_COMPLETED = false;
            StaticDeclarations.IS_SWIPER_INITIALIZING = false;
            BackSeatStatus.statusMsg = "Swiper not connected";
            sendSwiperConnectivityStatusToFrontSeat("Swiper not connected");
        }

        @Override
        public void onError(String error) {
            // An error only ends the initializing state, which lets performIngenicoConnectivity
            // try again; the connected flags stay as they were.
            StaticDeclarations.IS_SWIPER_INITIALIZING = false;
            StaticFunctions.WriteinLogFile("Swiper Status", "Swiper error: " + error + "\n");
        }
    };

    /**
     * Connects the card reader after the front-seat handshake: the saved reader, or a search.
     */
    public void performIngenicoConnectivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    initializeIngenico();
                    // Without credentials, the processing-company request is sent again. Its
                    // answer calls initializeIngenico, and also calls this method when an ITC
                    // address is set.
                    if (!isIngenicoInitialized) {
                        fetchCreditCardProcessingCompanies();
                        return;
                    }
                    // No new setup starts while a PCL reader is connected, the reader is already
                    // connected, or a setup is running.
                    if (StaticDeclarations.IS_PCL_SWIPER_CONNECTED || StaticDeclarations.IS_INGENICO_CONNECTED
                            || StaticDeclarations.IS_SWIPER_INITIALIZING) {
                        if (StaticDeclarations.IS_INGENICO_CONNECTED) // connected before the handshake: the front seat hears of it now
                            sendSwiperConnectivityStatusToFrontSeat("Swiper connected");
                        return;
                    }
                    Device device = AppSharedPreferences.getBluetoothDeviceInfo(MainActivity.this);
                    // A saved reader is set up directly. With no saved reader, an RP450c over
                    // Bluetooth is set up with the last argument true.
                    if (device != null) {
                        StaticDeclarations.selectedIngenicoDevice = device;
                        StaticDeclarations.ingenicoSdk.setupRoamSDK(device.getConnectionType(), device.getDeviceType(), false);
                    } else {
                        StaticDeclarations.ingenicoSdk.setupRoamSDK(com.valnetia.roamreaderunifiedapi.constants.CommunicationType.Bluetooth,
                                com.valnetia.roamreaderunifiedapi.constants.DeviceType.RP450c, true);
                    }
                } catch (Exception e) {
                    String err = "[Exception in MainActivity:performIngenicoConnectivity] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
                }
            }
        });
    }

    public void onDeviceSelected(Device device) {
        try {
            initializeIngenico();
            StaticDeclarations.selectedIngenicoDevice = device;
            // The choice is saved, so performIngenicoConnectivity uses this reader next time.
            AppSharedPreferences.setBluetoothDeviceInfo(this, device);
            // The connected flag is cleared before setup; onConnected sets it again for the new
            // reader.
            StaticDeclarations.IS_INGENICO_CONNECTED = false;
            StaticDeclarations.ingenicoSdk.setupRoamSDK(device.getConnectionType(), device.getDeviceType(), false);
            // The screen moves from the reader list to home only when that list is the screen in
            // view.
            if (StaticDeclarations.fragmentInView.equalsIgnoreCase(BluetoothFragment.TAG))
                showFragment(HomeFragment.TAG);
        } catch (Exception e) {
            String err = "[Exception in MainActivity:onDeviceSelected] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * An unpaired Bluetooth reader: the system's Bluetooth screen pairs it.
     */
    public void onPairButtonClicked() {
        try {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        } catch (Exception e) {
            String err = "[Exception in MainActivity:onPairButtonClicked] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * Pairs the reader found on the audio jack.
     */
    public void pairWithDevice() {
        try {
            Ingenico.getInstance().device().requestPairing(new AudioJackPairingListener() {
                @Override
                public void onPairConfirmation(String devicePairCode, String deviceName) {
                    // The pairing code is confirmed straight away, without being shown.
                    Ingenico.getInstance().device().confirmPairing(true);
                }

                @Override
                public void onPairSucceeded() {
                    // Each outcome ends the loading state and shows a snackbar.
                    StaticDeclarations.ingenicoSdk.onLoadingFinish();
                    showCustomToast("Swiper paired", -1, false);
                }

                @Override
                public void onPairNotSupported() {
                    StaticDeclarations.ingenicoSdk.onLoadingFinish();
                    showCustomToast("Pairing not supported", -1, true);
                }

                @Override
                public void onPairFailed() {
                    StaticDeclarations.ingenicoSdk.onLoadingFinish();
                    showCustomToast("Pairing failed", -1, true);
                }
            });
        } catch (Exception e) {
            String err = "[Exception in MainActivity:pairWithDevice] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    public void onStateChanged(String state) {
        // Only "CONNECTED", in any letter case, counts as connected; any other state text counts
        // as disconnected.
        boolean connected = "CONNECTED".equalsIgnoreCase(state);
        // Acts only when the state changes, so repeated states send no duplicate messages. A PCL
        // reader sets both connection flags, so the rest of the code treats it as the card reader.
        if (connected != StaticDeclarations.IS_PCL_SWIPER_CONNECTED) {
            StaticDeclarations.IS_PCL_SWIPER_CONNECTED = connected;
            StaticDeclarations.IS_INGENICO_CONNECTED = connected;
            sendSwiperConnectivityStatusToFrontSeat(connected ? "Swiper connected" : "Swiper not connected");
            homeScreenStatus();
        }
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false on a device without Bluetooth, where the default adapter is null.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The swiper is not connected or not logged in: reconnect or log in again.
     */
    public void ingenicoConnectionOrLoginIssue() {
        try {
            // When the reader is not connected, a reconnect starts; when it is connected, the
            // session was the problem, so it logs in again.
            if (!StaticDeclarations.IS_INGENICO_CONNECTED) {
                showCustomToast("Swiper not connected", -1, true);
                sendSwiperConnectivityStatusToFrontSeat("Swiper not connected");
                performIngenicoConnectivity();
            } else {
                maintainIngenicoSession();
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:ingenicoConnectionOrLoginIssue] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    public void maintainIngenicoSession() {
        // Shows a wait indicator, then starts a new SDK login.
        StaticDeclarations.ingenicoSdk.onLoadingStart("Please wait", true);
        StaticDeclarations.ingenicoSdk.doLogin();
    }

    public void preAuthRequest(double amount) {
        try {
            // Amounts are sent in cents after rounding, so 12.50 becomes 1250, and the first two
            // amount arguments carry the same value. The location is passed as text, longitude
            // first.
            Ingenico.getInstance().payment().processCreditAuthTransactionWithCardReader(
                    StaticDeclarations.ingenicoSdk.getCardAuthTransactionRequest(String.valueOf(currentLongitude), String.valueOf(currentLatitude),
                            (int) Math.round(amount * 100), (int) Math.round(amount * 100), 0, 0),
                    new TransactionCallbackImpl() {
                        @Override
                        public void done(Integer responseCode, TransactionResponse response) {
                            StaticDeclarations.ingenicoSdk.onLoadingFinish();
                            swipeOverlay.setVisibility(View.GONE);
                            // Success needs code 0, a response and a held trip. The trip then
                            // keeps the transaction id and amount, and its pay status becomes "1";
                            // creditSaleTransactionCallback later moves it to "2".
                            if (responseCode == 0 && response != null && StaticDeclarations.tripData != null) {
                                amountToPreAuth = 0;
                                StaticDeclarations.tripData.setCachedTransactionId(response.getTransactionId());
                                StaticDeclarations.tripData.setPreAuthAmount(amount);
                                StaticDeclarations.tripData.setTripPayStatus("1");
                            } else {
                                showCustomToast("Pre-auth failed: " + StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode), -1, true);
                            }
                        }
                    });
        } catch (Exception e) {
            String err = "[Exception in MainActivity:preAuthRequest] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    public void clearPendingTransactions() {
        try {
            // Pending transactions are reversed only when the SDK reports some, and the reversal's
            // result is only logged.
            if (Ingenico.getInstance().payment().hasPendingTransactions()) {
                Ingenico.getInstance().payment().reverseAllPendingTransactions(new ReversePendingTransactionCallback() {
                    @Override
                    public void done(Integer errorCode) {
                        StaticFunctions.WriteinLogFile("Ingenico Transactions", "Pending transactions reversed: " + errorCode + "\n");
                    }
                });
            }
            // The local charge state is reset at once, without waiting for the reversal.
            StaticDeclarations.AMOUNT_TO_CHARGE = 0;
            StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
        } catch (Exception e) {
            String err = "[Exception in MainActivity:clearPendingTransactions] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    // Progress and application selection common to the card-reader transactions started here
    private abstract class TransactionCallbackImpl implements TransactionCallback {
        @Override
        public void updateProgress(Integer stage, String message) {
            // Each progress stage shows its text in the loading indicator.
            StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.ingenicoSdk.getProgressMessage(stage), true);
        }

        @Override
        public void applicationSelection(List<ApplicationIdentifier> applications, ApplicationSelectionCallback callback) {
            // The card's first application is chosen without asking the cardholder.
            callback.done(applications.get(0));
        }
    }

    /**
     * Result of the post-auth completion started by TripPaymentFragment.postAuthRequest: the trip's
     * card payment, handled as the fragment's card sale result (front seat, API 27, signature, receipt).
     */
    public TransactionCallback creditSaleTransactionCallback = new TransactionCallbackImpl() {
        @Override
        public void done(final Integer responseCode, final TransactionResponse response) {
            // The result is handled on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StaticDeclarations.ingenicoSdk.onLoadingFinish();
                    // Only an approved completion (code 0) with a trip held moves the pay status
                    // to "2"; the fragment receives every result, failed ones too.
                    if (responseCode == 0 && StaticDeclarations.tripData != null)
                        StaticDeclarations.tripData.setTripPayStatus("2");
                    tripPaymentFragment.ingenicoLogResult(responseCode, response);
                }
            });
        }
    };

    /**
     * Reads a card for a prepaid ride card (cardType set) or a "Call" funding check (cardType
     * empty); the result goes to the front seat (3007), a prepaid card also to the inquiry (API 23).
     */
    public void decryptedTrackDataRequest(final String cardType) {
        try {
            // When the reader is not connected, the reconnect path runs and this read is dropped;
            // the caller must ask again.
            if (!StaticDeclarations.IS_INGENICO_CONNECTED) {
                ingenicoConnectionOrLoginIssue();
                return;
            }
            StaticDeclarations.IS_PREPAID_CARD_REQUEST = !cardType.isEmpty();
            if (!cardType.isEmpty()) {
                if (StaticDeclarations.tripData == null)
                    StaticDeclarations.tripData = new TripData();
                StaticDeclarations.tripData.setCardType(cardType);
                // loginSuccess comes back here once the session is renewed
                if (!StaticDeclarations.isSessionRenewed) {
                    maintainIngenicoSession();
                    return;
                }
            }
            // The in-progress flag is set before the overlay shows, so cancelSwipe aborts only a
            // read that was actually started.
            StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = true;
            tvSwipeTitle.setText("Please swipe your card");
            // The amount rows are hidden, because a card read shows only the swipe prompt.
            llSwipeScreenPaymentLayout.setVisibility(View.GONE);
            swipeOverlay.setVisibility(View.VISIBLE);
            Ingenico.getInstance().device().readMagneticCardData(new ReadMagneticCardDataCallback() {
                @Override
                public void done(final Integer errorCode, final String cardData) {
                    // The SDK's answer is moved to the UI thread, since cardDataRead changes
                    // views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cardDataRead(cardType, errorCode, cardData);
                        }
                    });
                }
            });
        } catch (Exception e) {
            String err = "[Exception in MainActivity:decryptedTrackDataRequest] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    private void cardDataRead(String cardType, int errorCode, String cardData) {
        try {
            swipeOverlay.setVisibility(View.GONE);
            StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
            // A failed or empty read goes to the front seat as unsuccessful, with the error's text
            // and "0.00" as the maximum charge.
            if (errorCode != 0 || cardData == null) {
                StaticFunctions.sendDecryptedTrackResponseMessageToFrontSeat(cardType, "", StaticDeclarations.ingenicoSdk.getResponseCodeString(errorCode), "0.00", false);
                showCustomToast("Card read failed", -1, true);
                return;
            }
            // The card is parsed before the branch, so both the Call check and the prepaid flow
            // keep it in CreditCard_ITC.
            CreditCard_ITC = new CreditCard(cardData);
            // A Call check only reports that a card was read; no card number goes to the front
            // seat.
            if (cardType.isEmpty()) {
                StaticFunctions.sendDecryptedTrackResponseMessageToFrontSeat(cardType, "", "Card read", "0.00", true);
            } else {
                Map<String, String> params = deviceParams();
                params.put("CardNumber", CreditCard_ITC.getCardNumber());
                params.put("CardExpiry", CreditCard_ITC.getExpirationDate());
                params.put("CardType", cardType);
                params.put("PassengerCount", StaticDeclarations.passengerCount);
                params.put("ConfirmationNo", StaticDeclarations.tripData == null ? "-1" : StaticDeclarations.tripData.getConfirmationNumber());
                // From the payment screen the inquired card pays the fare (sale), elsewhere its balance is asked for
                if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)) {
                    // Example: 30.00 due with a card balance of 18.25 sends "18.25", so the sale
                    // asks for no more than the card holds or the trip owes. tripData is set,
                    // since decryptedTrackDataRequest created it for a prepaid card.
                    params.put("Amount", String.format(Locale.US, "%.2f", Math.min(StaticDeclarations.DUE_AMOUNT, StaticDeclarations.tripData.getCardBalance())));
                    // The answer goes to a PrepaidCardListener that holds this card type and tells
                    // a sale from an inquiry by the code.
                    new HttpVolleyRequests(this, new PrepaidCardListener(cardType)).postHttp(StaticClasses.APIs.PROCESS_MJM_SALE, params, false, 1);
                } else {
                    new HttpVolleyRequests(this, new PrepaidCardListener(cardType)).postHttp(StaticClasses.APIs.PROCESS_MJM_INQUIRY, params, false, 1);
                }
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:cardDataRead] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    // Answer of the prepaid card inquiry (API 23): balance and maximum charge to the trip and the DIM
    private class PrepaidCardListener implements CallbackResponseListener {
        private final String cardType;

        PrepaidCardListener(String cardType) {
            this.cardType = cardType;
        }

        @Override
        public void callbackResponseReceived(int code, JSONObject json, int status) {
            try {
                boolean success = status == 1;
                // The message key is tried in both capitalizations, and is empty when neither is
                // present.
                String message = json.optString("ResponseMessage", json.optString("responseMessage", ""));
                if (code == StaticClasses.APIs.PROCESS_MJM_SALE) {
                    prepaidCardSaleResponse(json, success, message);
                    return;
                }
                // MaxCharge defaults to "0.00" and is passed on whether or not the inquiry
                // succeeded.
                String maxCharge = json.optString("MaxCharge", "0.00");
                if (success) {
                    // Only a successful inquiry updates the trip, creating one if none is held,
                    // and records the card type in InQuirySuccessCardType.
                    if (StaticDeclarations.tripData == null)
                        StaticDeclarations.tripData = new TripData();
                    StaticDeclarations.tripData.setCardType(cardType);
                    StaticDeclarations.tripData.setCardBalance(json.optDouble("Balance", 0));
                    StaticDeclarations.tripData.setAuthCode(json.optString("AuthCode", ""));
                    StaticDeclarations.InQuirySuccessCardType = cardType;
                }
                // The message is stored and sent on to the front seat in both cases.
                StaticDeclarations.INQUIRY_RESPONSE = message;
                StaticFunctions.sendDecryptedTrackResponseMessageToFrontSeat(cardType, json.optString("AuthCode", ""), message, maxCharge, success);
                tripdetailFragment.updateTripDetail();
            } catch (Exception e) {
                String err = "[Exception in MainActivity:PrepaidCardListener] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
            }
        }
    }

    /**
     * Answer of the prepaid card sale (API 24): the amount paid goes to the trip, the front seat
     * (3013) and the back office (API 27); then the receipt, or the payment methods for the rest.
     */
    private void prepaidCardSaleResponse(JSONObject json, boolean success, String message) {
        // The prepaid request ends on any answer, whether it succeeded or not.
        StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
        TripData trip = StaticDeclarations.tripData;
        TripPaymentFragment tripPaymentFragment = TripPaymentFragment.getInstance();
        if (!success) {
            tripPaymentFragment.sendPrePaySaleResponseToFrontSeat(message, false);
            showCustomToast("Card Sale Failed: " + message, -1, true);
            return;
        }
        double amount = json.optDouble("Amount", 0);
        trip.setCardBalance(json.optDouble("Balance", 0));
        trip.setAuthCode(json.optString("AuthCode", ""));
        trip.setCardNumber(CreditCard_ITC.getCardNumber());
        trip.setFinalSaleResponse(message.isEmpty() ? "Approved" : message);
        // Rounding through a two-decimal string keeps float error out of the running total: paying
        // 0.10 and then 0.20 stores 0.3, not 0.30000000000000004.
        StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", StaticDeclarations.PAID_AMOUNT + amount));
        trip.setPaidAmount(StaticDeclarations.PAID_AMOUNT);
        tripPaymentFragment.setPaymentAmount();
        tripPaymentFragment.sendPrePaySaleResponseToFrontSeat(trip.getFinalSaleResponse(), true);
        // Reported to the back office as a PREPAID SALE for the amount in the answer, with the
        // card type also sent as the processor.
        performPaymentReq(trip.getCardType(), "PREPAID", trip.getCardNumber(), trip.getAuthCode(), amount, trip.getCardType(), "SALE");
        // Example: with a TOTAL_FARE of 25.00, a PAID_AMOUNT now at 25.00 opens the receipt with
        // the card's remaining balance, while 20.00 returns to payment selection for the other
        // 5.00.
        if (StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE)
            tripPaymentFragment.showPaymentReceipt(trip.getConfirmationNumber(), String.format(Locale.US, "%.2f", trip.getCardBalance()));
        else
            tripPaymentFragment.showPaymentSelection();
    }

    /**
     * Cancel on the swipe overlay: closes it and ends the pending card request.
     */
    private void cancelSwipe() {
        try {
            swipeOverlay.setVisibility(View.GONE);
            llSwipeScreenPaymentLayout.setVisibility(View.GONE);
            // An abort goes to the Ingenico SDK only for its own read in progress; a read on a PCL
            // reader is not aborted here.
            if (StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS && StaticDeclarations.IS_INGENICO_CONNECTED && !StaticDeclarations.IS_PCL_SWIPER_CONNECTED)
                Ingenico.getInstance().payment().abortTransaction();
            // All three request flags are cleared whether or not an abort was sent.
            StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
            StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
            StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
            StaticDeclarations.ingenicoSdk.onLoadingFinish();
        } catch (Exception e) {
            String err = "[Exception in MainActivity:cancelSwipe] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * Card number and expiry of a swiped card, from its track data.
     */
    public static class CreditCard {
        private String cardNumber = "", expirationDate = "";

        CreditCard(String trackData) {
            // Track 1: %B<PAN>^<NAME>^<YYMM>...  Track 2: ;<PAN>=<YYMM>...
            int t1 = trackData.indexOf("%B");
            // Track 1 is used when %B is present: "%B4111111111111111^NAME^2512..." gives the
            // number 4111111111111111 and the expiry "2512", in YYMM order as on the track.
            if (t1 >= 0) {
                String[] parts = trackData.substring(t1 + 2).split("\\^");
                cardNumber = parts[0];
                // The expiry is taken only when a third field exists with at least four
                // characters; otherwise it stays empty.
                if (parts.length > 2 && parts[2].length() >= 4)
                    expirationDate = parts[2].substring(0, 4);
            } else {
                // Track 2: ";4111111111111111=2512..." gives the same values. With no ';', t2 is
                // -1 and the search starts at 0, so the number is the text before '=' from the
                // start.
                int t2 = trackData.indexOf(';');
                int eq = trackData.indexOf('=', t2 + 1);
                // When no '=' follows, both fields stay empty.
                if (eq > t2) {
                    cardNumber = trackData.substring(t2 + 1, eq);
                    // The four expiry digits are taken only when the text runs that far past '='.
                    if (trackData.length() >= eq + 5)
                        expirationDate = trackData.substring(eq + 1, eq + 5);
                }
            }
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getExpirationDate() {
            return expirationDate;
        }
    }

    /*================================================================================
    //------------------------- Bluetooth and USB meter links ------------------------
    //----------------------------------------------------------------------------*/
    private void startBluetoothLinks() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // If Bluetooth is missing or off at startup, neither link is made and both stay null;
            // nothing in this class retries them.
            if (adapter == null || !adapter.isEnabled())
                return;
            meterTunnel = new Meter_Tunnel_Bluetooth();
            meterTunnel.setBluetoothConnectionCallback(this);
            meterTunnel.start();
            String address = AppSharedPreferences.getDomeLightAddress(this);
            // The iCabbi link starts only for a saved address that checkBluetoothAddress accepts,
            // which means upper-case hex pairs separated by colons.
            if (!address.isEmpty() && BluetoothAdapter.checkBluetoothAddress(address)) {
                icabbi = new ICabbi_Bluetooth(adapter.getRemoteDevice(address));
                icabbi.setBluetoothConnectionCallback(this);
                icabbi.start();
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:startBluetoothLinks] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    // Closes the links before a new MainActivity opens its own on the same channel
    private void stopBluetoothLinks() {
        if (icabbi != null)
            icabbi.cancel();
        if (meterTunnel != null)
            meterTunnel.cancel();
    }

    /**
     * A job or payment message from iCabbi: its fare goes to the trip.
     */
    @Override
    public void onIcabbiMessage(JSONObject message) {
        try {
            StaticFunctions.WriteinLogFile("iCabbi", "Received: " + message.toString() + "\n");
            // iCabbi data is created on the first message and updated field by field; keys that
            // are absent keep their older values.
            if (StaticDeclarations.icabbiData == null)
                StaticDeclarations.icabbiData = new IcabbiData();
            IcabbiData data = StaticDeclarations.icabbiData;
            if (message.has("job_id"))
                data.setJobID(message.getString("job_id"));
            if (message.has("payment_id"))
                data.setPaymentID(message.getString("payment_id"));
            if (message.has("price")) {
                data.setPrice(message.getString("price"));
                StaticDeclarations.FARE_UPDATE = data.getPrice();
            }
            if (message.has("extra")) {
                data.setExtra(message.getString("extra"));
                StaticDeclarations.EXTRA_UPDATE = data.getExtra();
            }
            if (message.has("email"))
                data.setEmail(message.getString("email"));
            if (StaticDeclarations.tripData == null)
                StaticDeclarations.tripData = new TripData();
            // The total is rebuilt from the shared fare and extra strings, which may come from
            // iCabbi or from the last fare update; "20.00" and "3.50" give 23.5. A non-numeric
            // value makes parseDouble throw, and the total is then left unchanged.
            StaticDeclarations.tripData.setTotal(Double.parseDouble(StaticDeclarations.FARE_UPDATE) + Double.parseDouble(StaticDeclarations.EXTRA_UPDATE));
            if (tripdetailFragment.isAdded())
                tripdetailFragment.updateTripDetail();
        } catch (Exception e) {
            String err = "[Exception in MainActivity:onIcabbiMessage] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    @Override
    public void onConnectionStatusChange(boolean isSuccess, BluetoothDevice dev) {
        StaticFunctions.WriteinLogFile("Bluetooth", (dev == null ? "" : dev.getAddress()) + (isSuccess ? " connected" : " disconnected") + "\n");
        // btMeterAvailable is read from the tunnel's own state, not from isSuccess.
        StaticDeclarations.btMeterAvailable = meterTunnel != null && meterTunnel.isConnectionAlive;
    }

    /**
     * A frame from the DIM through the Bluetooth tunnel goes on to the USB meter.
     */
    @Override
    public void onMeterMessage(byte[] message) {
        try {
            if (usbServiceMessenger != null) {
                Message msg = Message.obtain();
                // Code 1000 carries the raw frame to UsbService; frames are dropped while the
                // service is not bound.
                msg.what = 1000;
                msg.obj = message;
                usbServiceMessenger.send(msg);
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:onMeterMessage] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * A frame from the USB meter goes back to the DIM through the Bluetooth tunnel.
     */
    @Override
    public void meterMessageReceived(byte[] message) {
        // Any frame from the USB meter marks the meter connected. The frame is forwarded only
        // while the tunnel link is alive and is dropped otherwise.
        StaticDeclarations.IS_METER_CONNECTED = true;
        if (meterTunnel != null && meterTunnel.isConnectionAlive)
            meterTunnel.write(message);
    }
}

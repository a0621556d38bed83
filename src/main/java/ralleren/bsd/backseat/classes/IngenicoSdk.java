/*
 * Wraps a card-reader payment SDK singleton for the back-seat app, covering reader connection,
 * merchant login and logoff, reader setup, firmware checks and the building of sale, pre-auth and
 * auth-complete requests. The usual path runs from setupRoamSDK, which connects the reader,
 * through doLogin and LoginCallbackImpl into loginSuccess. From there, doDeviceSetup runs when
 * StaticDeclarations.isDeviceSetupCall is set; otherwise the trip payment action waiting in
 * MainActivity is resumed. A successful reader setup schedules checkFirmwareUpdate 4 seconds
 * later, which leads to doFirmwareUpdate or checkDeviceSetup. State is shared through
 * StaticDeclarations flags, the MainActivity singleton and three Handler/Runnable pairs that hold
 * pending retries. Before each SDK call the loudspeaker is switched off if a wired headset is in,
 * and each callback switches it back on unless a battery check or swipe call is in progress.
 */
package ralleren.bsd.backseat.classes;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.CheckDeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.CheckFirmwareUpdateCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.EmailReceiptCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.LogoffCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.FirmwareInfo;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.CardTypeFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static ralleren.bsd.backseat.common.StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS;
import static ralleren.bsd.backseat.common.StaticFunctions.setLoudSpeaker;

public class IngenicoSdk {

    /**
     * Public static, so one value is shared by every instance of this class and by any code that
     * reads it through the class.
     */
    public static String API_KEY = "";
    public static String CLIENT_VERSION = "";
    public static String HOSTNAME = "";

    //username and password variables used to store the previous login username and password
    public static String userName = "";
    /**
     * Static like userName, so doLogin on any instance sends the same stored credentials;
     * loginSuccess overwrites userName but nothing here changes the password.
     */
    public static String userPassword = "";

    /**
     * Set true only when a login response has code 0, and set false on a failed login or a
     * successful logoff; doDeviceSetup and doFirmwareUpdate do nothing useful while it is false.
     */
    public boolean isIngenicoLogin = false;

    /**
     * The constructor fills this list, and the audio-jack path of setupRoamSDK hands it to the SDK
     * as the set of device types to use.
     */
    private List<DeviceType> audioJackDeviceTypes = new ArrayList<DeviceType>();

    /**
     * Created lazily by onLoadingStart and dismissed by onLoadingFinish. It is never set back to
     * null, so after a dismiss the next onLoadingStart finds it not showing and builds a fresh
     * dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * new Handler() binds to the Looper of the constructing thread, so this object must be created
     * on a thread that has one, such as the main thread, and every retry posted below runs on that
     * thread.
     */
    private Handler retryDeviceSetupHandler = new Handler();
    /**
     * Reassigned each time a setup retry is scheduled; removeCallbacks with this field only
     * cancels the runnable most recently stored in it.
     */
    private Runnable retryDeviceSetupRunnable;

    private Handler retryLoginHandler = new Handler();
    /**
     * Holds the pending 4-second login retry; LoginCallbackImpl cancels it whenever any login
     * response arrives, so an answer that comes in early stops the queued retry.
     */
    private Runnable retryLoginRunnable;

    private Handler checkFirmwareUpdateHandler = new Handler();
    /**
     * Holds the delayed firmware check posted after a successful reader setup.
     */
    private Runnable checkFirmwareUpdateRunnable;

    /**
     * Registers the three audio-jack device types, in order, so the list is ready before any
     * setupRoamSDK call with CommunicationType.AudioJack.
     */
    public IngenicoSdk() {
        audioJackDeviceTypes.add(DeviceType.G4x);
        audioJackDeviceTypes.add(DeviceType.RP450c);
        audioJackDeviceTypes.add(DeviceType.RP350x);
    }

    /**
     * Prepares the reader for the given transport. The audio jack needs two audio permissions;
     * every other transport needs Bluetooth, Bluetooth admin, fine and coarse location and both
     * audio permissions. If any of these is missing, only a toast is shown. Every exception is
     * caught and logged, so callers never see a failure.
     */
    public void setupRoamSDK(CommunicationType type, DeviceType deviceType, boolean isAutoConnect) {
        try {
            // Raised before any permission check, so it is already true even when setup stops at a
            // missing permission.
            StaticDeclarations.IS_SWIPER_INITIALIZING = true;
            StaticFunctions.WriteinLogFile("Swiper Status", "Setup RoamSDK call " + type + "\n");
            if (CommunicationType.AudioJack == type) {
                if (ActivityCompat.checkSelfPermission(StaticDeclarations.GLOBAL_CONTEXT, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(StaticDeclarations.GLOBAL_CONTEXT, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // The type list must be set before initialize so the SDK knows which
                    // audio-jack readers to look for.
                    Ingenico.getInstance().device().setDeviceTypes(audioJackDeviceTypes);
                    Ingenico.getInstance().device().initialize(StaticDeclarations.GLOBAL_CONTEXT);
                    // Recorded only when initialize returned without throwing; a thrown exception
                    // skips this line and goes to the outer catch.
                    StaticDeclarations.isSetupRoamSDKCalled = true;
                } else {
                    StaticFunctions.showToast("Audio Permission Required, Please restart app", Toast.LENGTH_LONG);
                }
                // Runs whether or not the permissions were granted. Clearing the selected device
                // and its saved info means doFirmwareUpdate later finds a null device and refuses
                // to update over this transport.
                StaticDeclarations.selectedIngenicoDevice = null;
                AppSharedPreferences.clearIngenicoDeviceInfo(StaticDeclarations.GLOBAL_CONTEXT);
            } else {
                if (ActivityCompat.checkSelfPermission(StaticDeclarations.GLOBAL_CONTEXT, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(StaticDeclarations.GLOBAL_CONTEXT, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(StaticDeclarations.GLOBAL_CONTEXT, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(StaticDeclarations.GLOBAL_CONTEXT, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(StaticDeclarations.GLOBAL_CONTEXT, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(StaticDeclarations.GLOBAL_CONTEXT, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // Only three device types are mapped; any other value leaves the SDK's current
                    // device type as it was and still goes on to connect.
                    switch (deviceType) {
                        case RP450c:
                            Ingenico.getInstance().device().setDeviceType(DeviceType.RP450c);
                            break;
                        case RP750x:
                            Ingenico.getInstance().device().setDeviceType(DeviceType.RP750x);
                            break;
                        case MOBY3000:
                            Ingenico.getInstance().device().setDeviceType(DeviceType.MOBY3000);
                            break;
                    }

                    // With auto-connect, a new IngenicoUSbAutoConnectivity is stored in
                    // StaticDeclarations, and IS_DEVICE_TYPE_450 records whether the requested
                    // type was RP450c. A failure in this block is logged under its own tag and
                    // does not reach the outer catch.
                    if (isAutoConnect) {
                        try {
                            StaticDeclarations.IS_DEVICE_TYPE_450 = deviceType == DeviceType.RP450c;
                            StaticDeclarations.ingenicoUSbAutoConnectivity = new IngenicoUSbAutoConnectivity();
                        } catch (Exception ex) {
                            String msg = "[Exception in " + "IngenicoSdk" + ":" + "setupRoamSDK:Auto Connectivity" + "] \n[" + ex.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
                        }
                    } else {
                        // Without auto-connect, a reader that is not yet connected is connected
                        // through connectToBluetoothReader with the stored selection, which does
                        // nothing for a null device. If the reader is already connected, only
                        // shouldConnectUSB is raised.
                        if (!StaticDeclarations.IS_INGENICO_CONNECTED) {
                            connectToBluetoothReader(StaticDeclarations.selectedIngenicoDevice);
                        } else {
                            StaticDeclarations.shouldConnectUSB = true;
                        }
                    }
                } else {
                    // The toast mentions audio, but it is also shown when a Bluetooth or location
                    // permission is what is missing.
                    StaticFunctions.showToast("Audio Permission Required, Please restart app", Toast.LENGTH_LONG);
                }
            }
        } catch (Exception ex) {
            String msg = "[Exception in " + "IngenicoSdk" + ":" + "setupRoamSDK" + "] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
        }
    }


    /**
     * Mutes the loudspeaker first when a wired headset is in, then asks the SDK to log off; the
     * speaker, the login flag and the SDK release are all handled in LogoffCallbackImpl.
     */
    public void ingenicoLogOut() {
        try {
            if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                setLoudSpeaker(false);
            }
            Ingenico.getInstance().user().logOff(new LogoffCallbackImpl());
        } catch (Exception ex) {
            String msg = "[Exception in " + "IngenicoSdk" + ":" + "ingenicoLogOut" + "] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
        }
    }

    /**
     * Logs in with the static userName and userPassword. It is also the target of the 4-second
     * retries in LoginCallbackImpl and in the doDeviceSetup exception path, so any change here
     * affects those loops too.
     */
    public void doLogin() {
        try {
            if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                setLoudSpeaker(false);
            }
            Ingenico.getInstance().user().login(userName, userPassword, new LoginCallbackImpl());
        } catch (Exception ex) {
            String msg = "[Exception in " + "IngenicoSdk" + ":" + "doLogin" + "] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
        }
    }

    /**
     * The SDK may call back off the UI thread, so the whole response is handled in a Runnable on
     * MainActivity's UI thread. When MainActivity.getInstance() is null, the response is dropped
     * with no flag change or retry.
     */
    private class LoginCallbackImpl implements LoginCallback {
        @Override
        public void done(final Integer responseCode, final UserProfile userProfile) {
            if (MainActivity.getInstance() != null) MainActivity.getInstance().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                retryLoginHandler.removeCallbacks(retryLoginRunnable);
                                // responseCode is an Integer and is unboxed here; a null code
                                // would throw a NullPointerException, which the catch below logs.
                                if (responseCode == 0) {
                                    isIngenicoLogin = true;
                                    StaticFunctions.showToast("Ingenico logged-in as " + userName, Toast.LENGTH_LONG);
                                    BackSeatStatus.statusMsg = "Swiper logged-in successfully";
                                    StaticFunctions.WriteinLogFile("Swiper Status", BackSeatStatus.statusMsg + "\n");
                                    // On success, loginSuccess takes over and decides between
                                    // reader setup and resuming a pending payment.
                                    loginSuccess(userName);
                                } else {
                                    isIngenicoLogin = false;
                                    String msg = "Swiper login failed: " + getResponseCodeString(responseCode);
                                    StaticFunctions.WriteinLogFile("Swiper Status", msg + "\n");
                                    BackSeatStatus.statusMsg = msg;
                                    // Both the local progress dialog and the shared waiting dialog
                                    // are closed before choosing how to react to the failure.
                                    onLoadingFinish();
                                    ingenicoWaitingDialogFinish();
                                    // Code 4901, labelled "Network Error" by
                                    // getResponseCodeString, schedules doLogin again after 4000
                                    // ms. This repeats for as long as each new response is 4901,
                                    // with no limit on attempts.
                                    if (responseCode == 4901) {
                                        retryLoginRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                retryLoginHandler.removeCallbacks(retryLoginRunnable);
                                                doLogin();
                                            }
                                        };
                                        retryLoginHandler.postDelayed(retryLoginRunnable, 4000);
                                    } else if (responseCode.toString().startsWith("2")) {
                                        if (MainActivity.getInstance() != null) {
                                            MainActivity.getInstance().customDialog("Ingenico Error", getResponseCodeString(responseCode) + ".\n Contact back Office", false, false, true);
                                        }
                                    } else {
                                        // Any other code, such as 4944 "Login Failed", shows a
                                        // short toast and hands recovery to
                                        // MainActivity.ingenicoConnectionOrLoginIssue.
                                        StaticFunctions.showCustomToast(StaticDeclarations.GLOBAL_CONTEXT, msg, Toast.LENGTH_SHORT);
                                        if (MainActivity.getInstance() != null) {
                                            MainActivity.getInstance().ingenicoConnectionOrLoginIssue();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                String msg = "[Exception in " + "IngenicoSdk LoginCallback" + "] \n[" + ex.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
                            }
                        }
                    }
            );
        }
    }

    /**
     * Releases the SDK singleton whatever the logoff result, then restores the speaker under the
     * same battery-check and swipe conditions used elsewhere; only a code of 0 clears
     * isIngenicoLogin. Unlike the login callback, this does not switch to the UI thread.
     */
    public class LogoffCallbackImpl implements LogoffCallback {

        @Override
        public void done(final Integer responseCode) {
            try {
                if (StaticDeclarations.audioManager.isWiredHeadsetOn())
                    setLoudSpeaker(false);
                // Because release comes before the result check, a failed logoff still leaves the
                // SDK released while isIngenicoLogin stays true.
                Ingenico.getInstance().release();
                if (responseCode == 0) {
                    if (!StaticDeclarations.isBatteryCheckCall && !IS_SWIPE_CALL_IN_PROGRESS) {
                        setLoudSpeaker(true);
                    }
                    isIngenicoLogin = false;
                    StaticFunctions.showToast("Ingenico Logged off Successfully", Toast.LENGTH_LONG);
                } else {
                    if (!StaticDeclarations.isBatteryCheckCall && !IS_SWIPE_CALL_IN_PROGRESS) {
                        setLoudSpeaker(true);
                    }
                    StaticFunctions.showToast("Ingenico Logged off failed.", Toast.LENGTH_LONG);
                }
            } catch (Exception ex) {
                String msg = "[Exception in " + "IngenicoSdk" + ":" + "LogoffCallbackImpl" + "] \n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
            }

        }
    }

    /**
     * Stores the user name in the static field and in preferences under USER_NAME. If a reader
     * setup is pending, that runs next; otherwise the trip action waiting for a fresh session is
     * resumed.
     */
    public void loginSuccess(String userName) {
        try {
            // userName is static, so this.userName writes the shared field that doLogin reads on
            // later calls.
            this.userName = userName;
            PrefHelper.set(StaticDeclarations.GLOBAL_CONTEXT, "USER_NAME", userName);
            onLoadingFinish();
            // isDeviceSetupCall stays true from the start of doDeviceSetup until a setup succeeds,
            // so every login finished in the meantime goes back into reader setup instead of
            // resuming a payment.
            if (StaticDeclarations.isDeviceSetupCall) {
                ingenicoWaitingDialogFinish();
                doDeviceSetup();
            } else {
                if (!StaticDeclarations.isBatteryCheckCall && !IS_SWIPE_CALL_IN_PROGRESS) {
                    setLoudSpeaker(true);
                }
                // Marks the session as renewed before any payment branch runs, even when tripData
                // or MainActivity is null and nothing is resumed.
                StaticDeclarations.isSessionRenewed = true;
                if (StaticDeclarations.tripData != null && MainActivity.getInstance() != null) {
                    // The first match wins. Example: pay status "0" with amountToPreAuth 1500
                    // sends a pre-auth for 1500. Pay status "1" with isAutoPostAuthRequest set
                    // runs the post-auth. A credit-card request while the trip payment fragment is
                    // in view runs payWithCard.
                    if (MainActivity.getInstance().amountToPreAuth > 0 && StaticDeclarations.tripData.getTripPayStatus().equals("0")) {
                        MainActivity.getInstance().preAuthRequest(MainActivity.getInstance().amountToPreAuth);
                    } else if (StaticDeclarations.tripData.getTripPayStatus().equals("1") && MainActivity.getInstance().tripPaymentFragment.isAutoPostAuthRequest) {
                        MainActivity.getInstance().tripPaymentFragment.postAuthRequest();
                    } else if (StaticDeclarations.IS_CREDIT_CARD_REQUEST && StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)) {
                        TripPaymentFragment.getInstance().payWithCard();
                    } else if (StaticDeclarations.IS_PREPAID_CARD_REQUEST && (StaticDeclarations.fragmentInView.equalsIgnoreCase(CardTypeFragment.TAG) || StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG))) {
                        MainActivity.getInstance().decryptedTrackDataRequest(StaticDeclarations.tripData.getCardType());
                    } else {
                        ingenicoWaitingDialogFinish();
                        StaticFunctions.showToast("Fused request", Toast.LENGTH_LONG);
                    }
                }
            }
        } catch (Exception ex) {
            String msg = "[Exception in " + "IngenicoSdk" + ":" + "loginSuccess" + "] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
        }
    }

    /**
     * Does nothing unless the login flag is set and the SDK reports a connected reader, so a call
     * before login or connection returns without a retry.
     */
    private void doDeviceSetup() {
        if (isIngenicoLogin && Ingenico.getInstance().device().connected()) {
            if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                setLoudSpeaker(false);
            }
            // While a battery check is running, setup is not started. The else branch below shows
            // a cancelable wait dialog and calls this method again every 2000 ms until the flag
            // clears.
            if (!StaticDeclarations.isBatteryCheckCall) {
                BackSeatStatus.statusMsg = "Swiper connected";
                // Set before calling setup so that a re-login during a failed attempt is routed
                // back here by loginSuccess.
                StaticDeclarations.isDeviceSetupCall = true;
                StaticFunctions.WriteinLogFile("Swiper Status", "Setting up card reader\n");
                Ingenico.getInstance().device().setup(new DeviceSetupCallback() {
                    @Override
                    public void done(final Integer responseCode) {
                        try {
                            if (!StaticDeclarations.isBatteryCheckCall && !IS_SWIPE_CALL_IN_PROGRESS) {
                                setLoudSpeaker(true);
                            }
                            onLoadingFinish();
                            ingenicoWaitingDialogFinish();

                            // Only a code of 0 clears isDeviceSetupCall; every other result leaves
                            // it set for the retry path.
                            if (responseCode == 0) {
                                StaticDeclarations.isDeviceSetupCall = false;
                                BackSeatStatus.statusMsg = "Swiper ready";
                                StaticFunctions.WriteinLogFile("Swiper Status", "Swiper ready\n");
                                // "Swiper ready" is spoken only when there is no trip or the
                                // trip's confirmation number is "-1", so no spoken prompt is given
                                // during a trip that has a confirmation number.
                                if (StaticDeclarations.tripData == null || StaticDeclarations.tripData.getConfirmationNumber().equals("-1")) {
                                  StaticFunctions.normalTextToSpeech("Swiper ready");
                                }
                                StaticDeclarations.IS_SWIPER_SETUP_COMPLETED = true;
                                if (MainActivity.getInstance() != null) {
                                    MainActivity.getInstance().sendSwiperConnectivityStatusToFrontSeat("Swiper ready");
                                    MainActivity.getInstance().homeScreenStatus();
                                }
                                // The firmware check starts 4000 ms after setup succeeds, and it
                                // runs only once for each successful setup.
                                checkFirmwareUpdateRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        checkFirmwareUpdateHandler.removeCallbacks(checkFirmwareUpdateRunnable);
                                        checkFirmwareUpdate();
                                    }
                                };
                                checkFirmwareUpdateHandler.postDelayed(checkFirmwareUpdateRunnable, 4000);
                            } else {
                                BackSeatStatus.statusMsg = "Retrying swiper initialization";
                                StaticFunctions.WriteinLogFile("Swiper Status", "Retrying swiper initialization Error: " + getResponseCodeString(responseCode) + "\n");
                                if (StaticDeclarations.tripData == null || StaticDeclarations.tripData.getConfirmationNumber().equals("-1")) {
                                    StaticFunctions.normalTextToSpeech("retrying swiper initialization");
                                }
                                // After 4000 ms the retry marks setup as needed and not completed.
                                // For 6001 ("Payment Device Not Available") or 4939 ("Device Setup
                                // Error"), it also marks the reader as disconnected.
                                // MainActivity's connection or login handler then decides how to
                                // reconnect.
                                retryDeviceSetupRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        StaticDeclarations.isDeviceSetupCall = true;
                                        StaticDeclarations.IS_SWIPER_SETUP_COMPLETED = false;
                                        retryDeviceSetupHandler.removeCallbacks(retryDeviceSetupRunnable);
                                        if (responseCode == 6001 || responseCode == 4939) {
                                            StaticDeclarations.IS_INGENICO_CONNECTED = false;
                                        }
                                        if (MainActivity.getInstance() != null) {
                                            MainActivity.getInstance().ingenicoConnectionOrLoginIssue();
                                        }
                                    }
                                };
                                retryDeviceSetupHandler.postDelayed(retryDeviceSetupRunnable, 4000);
                                // The toast shows the label from getResponseCodeString, for
                                // example "doDeviceSetup:Device Setup Error" for 4939.
                                StaticFunctions.showToast("doDeviceSetup:" + getResponseCodeString(responseCode), Toast.LENGTH_LONG);
                            }
                        } catch (Exception ex) {
                            BackSeatStatus.statusMsg = "Retrying swiper initialization";
                            if (StaticDeclarations.tripData == null || StaticDeclarations.tripData.getConfirmationNumber().equals("-1"))
                                StaticFunctions.normalTextToSpeech("retrying swiper initialization");
                            retryDeviceSetupRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    StaticDeclarations.isDeviceSetupCall = true;
                                    StaticDeclarations.IS_SWIPER_SETUP_COMPLETED = false;
                                    retryDeviceSetupHandler.removeCallbacks(retryDeviceSetupRunnable);
                                    doLogin();
                                }
                            };
                            retryDeviceSetupHandler.postDelayed(retryDeviceSetupRunnable, 4000);
                            String msg = "[Exception in " + "IngenicoSdk" + ":" + "doDeviceSetup" + "] \n[" + ex.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
                        }
                    }
                });
            } else {
                // Same flag as the normal path, so loginSuccess still routes to setup while the
                // battery-check wait is in progress.
                retryDeviceSetupRunnable = new Runnable() {
                    @Override
                    public void run() {
                        StaticDeclarations.isDeviceSetupCall = true;
                        retryDeviceSetupHandler.removeCallbacks(retryDeviceSetupRunnable);
                        doDeviceSetup();
                    }
                };
                // The wait dialog is shown through the shared StaticDeclarations.ingenicoSdk
                // instance, so that instance's progressDialog is the one affected.
                StaticDeclarations.ingenicoSdk.onLoadingStart("Please wait", true);
                retryDeviceSetupHandler.postDelayed(retryDeviceSetupRunnable, 2000);
            }
        }
    }

    /**
     * Closes the waiting dialog shared through StaticDeclarations by dismissing it for as long as
     * it reports showing, then drops the reference so later calls skip it. An exception is logged
     * and also shown as a toast.
     */
    public void ingenicoWaitingDialogFinish() {
        try {
            if (StaticDeclarations.customProgressDialog != null) {
                while (StaticDeclarations.customProgressDialog.isShowing()) {
                    StaticDeclarations.customProgressDialog.dismiss();
                }
                StaticDeclarations.customProgressDialog = null;
            }
        } catch (Exception e) {
            String msg = "[Exception in " + "IngenicoSdk" + ": " + "ingenicoWaitingDialogFinish" + " \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Asks the SDK whether the connected reader still needs setup. A request for setup leads to
     * doDeviceSetup; if none is needed nothing more happens, and an error code only gives a toast.
     * This method is reached from checkFirmwareUpdate when no update is offered.
     */
    private void checkDeviceSetup() {
        try {
            if (Ingenico.getInstance().device().connected()) {
                if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                    setLoudSpeaker(false);
                }
                Ingenico.getInstance().device().checkDeviceSetup(new CheckDeviceSetupCallback() {
                    @Override
                    public void done(final Integer responseCode, final Boolean setupRequired) {
                        // Restores the speaker and closes the progress dialog before looking at
                        // the result, so both happen even on an error code.
                        if (!StaticDeclarations.isBatteryCheckCall && !IS_SWIPE_CALL_IN_PROGRESS) {
                            setLoudSpeaker(true);
                        }
                        onLoadingFinish();
                        if (responseCode == 0) {
                            if (setupRequired) {
                                doDeviceSetup();
                            }
                        } else {
                            StaticFunctions.showToast("Error,Check device setup failed with" + getResponseCodeString(responseCode), Toast.LENGTH_LONG);
                        }
                    }
                });
            } else {
                StaticFunctions.showToast("Device is not connected", Toast.LENGTH_LONG);
            }
        } catch (Exception ex) {
            String msg = "[Exception in " + "IngenicoSdk" + ":" + "checkDeviceSetup" + "] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Runs from the delayed runnable posted after a successful setup. A Required or Optional
     * action starts doFirmwareUpdate, any other action moves on to checkDeviceSetup, and a
     * non-zero code only gives a toast with no retry.
     */
    private void checkFirmwareUpdate() {

        try {
            if (Ingenico.getInstance().device().connected()) {
                if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                    setLoudSpeaker(false);
                }
                Ingenico.getInstance().device().checkFirmwareUpdate(new CheckFirmwareUpdateCallback() {
                    @Override
                    public void done(final Integer responseCode, final FirmwareUpdateAction firmwareUpdateAction, final FirmwareInfo firmwareInfo) {
                        if (!StaticDeclarations.isBatteryCheckCall && !IS_SWIPE_CALL_IN_PROGRESS) {
                            setLoudSpeaker(true);
                        }
                        onLoadingFinish();
                        if (responseCode == 0) {
                            if (firmwareUpdateAction == FirmwareUpdateAction.Required || firmwareUpdateAction == FirmwareUpdateAction.Optional) {
                                doFirmwareUpdate();
                            } else {
                                checkDeviceSetup();
                            }
                        } else {
                            StaticFunctions.showToast("Error,Check Firmware Update Complete failed with error " + getResponseCodeString(responseCode), Toast.LENGTH_LONG);
                        }
                    }
                });
            } else {
                StaticFunctions.showToast("User not logged in or Device is not connected", Toast.LENGTH_LONG);
            }
        } catch (Exception ex) {
            String msg = "[Exception in " + "IngenicoSdk" + ":" + "checkFirmwareUpdate" + "] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Checks run in this order and the first one that fails shows its toast: login, connection,
     * device type, then transport. A null selected device counts as audio jack, which is always
     * the case after the audio-jack path of setupRoamSDK clears the selection.
     */
    private void doFirmwareUpdate() {
        try {
            if (!isIngenicoLogin) {
                StaticFunctions.showToast("User not logged in", Toast.LENGTH_LONG);
            } else if (!Ingenico.getInstance().device().connected()) {
                StaticFunctions.showToast("Device is not connected.", Toast.LENGTH_LONG);
            } else if (DeviceType.G4x == Ingenico.getInstance().device().getType() || DeviceType.RP350x == Ingenico.getInstance().device().getType()) {
                StaticFunctions.showToast("Firmware update for the selected device type is not supported.", Toast.LENGTH_LONG);
            } else if (StaticDeclarations.selectedIngenicoDevice == null || CommunicationType.AudioJack == StaticDeclarations.selectedIngenicoDevice.getConnectionType()) {
                StaticFunctions.showToast("Firmware update is not supported via Audiojack. Please connect via Bluetooth or USB and try again.", Toast.LENGTH_LONG);
            } else {
                // Non-cancelable, so the driver cannot dismiss the dialog while the update is
                // running.
                onLoadingStart("Starting firmware update", false);
                if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                    setLoudSpeaker(false);
                }
                Ingenico.getInstance().device().updateFirmware(new UpdateFirmwareCallback() {
                    @Override
                    public void downloadProgress(final Long doneBytes, final Long overallBytes) {
                        // Each progress event calls onLoadingStart again, which replaces the
                        // message while the dialog is showing; for example, 2048 of 4096 gives
                        // "Downloading firmware 2048/4096 bytes". %d formats the boxed Long values
                        // directly.
                        onLoadingStart(String.format("Downloading firmware %d/%d bytes", doneBytes, overallBytes), false);
                    }

                    @Override
                    public void updateProgress(final Integer doneBytes, final Integer overallBytes) {
                        onLoadingStart(String.format("Updating Swiper firmware %d/%d", doneBytes, overallBytes), false);
                        // The install progress is also copied to BackSeatStatus.statusMsg, so the
                        // status text follows the same counter as the dialog.
                        BackSeatStatus.statusMsg = String.format("Updating Swiper firmware %d/%d", doneBytes, overallBytes);
                    }

                    @Override
                    public void done(final Integer responseCode) {
                        if (!StaticDeclarations.isBatteryCheckCall && !IS_SWIPE_CALL_IN_PROGRESS) {
                            setLoudSpeaker(true);
                        }
                        onLoadingFinish();
                        final String result;
                        if (responseCode == 0) {
                            result = "Firmware update successful";
                        } else {
                            // The raw numeric code is shown here without using
                            // getResponseCodeString, for example "Firmware update failed with
                            // error 4919".
                            result = "Firmware update failed with error " + responseCode;
                        }
                        StaticFunctions.showToast(result, Toast.LENGTH_LONG);
                    }
                });
            }
        } catch (Exception ex) {
            String msg = "[Exception in " + "IngenicoSdk" + ":" + "doFirmwareUpdate" + "] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Posts the dialog work to MainActivity's UI thread and does nothing when there is no
     * MainActivity. If a dialog is already showing, only its text changes, and its cancelable
     * setting stays as it was when it was created.
     */
    public void onLoadingStart(final String msg, final boolean isdismiss) {
        try {
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty msg falls back to "Loading.." when a new dialog is
                        // built.
                        String message = TextUtils.isEmpty(msg) ? "Loading.." : msg;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage(msg);
                        } else {
                            // Built on StaticDeclarations.GLOBAL_CONTEXT with the app's dialog
                            // style and no title bar; isdismiss decides whether back or an outside
                            // tap can cancel it.
                            progressDialog = new ProgressDialog(StaticDeclarations.GLOBAL_CONTEXT, R.style.dialog);
                            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            progressDialog.setMessage(message);
                            progressDialog.setCancelable(isdismiss);
                            progressDialog.show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            String msg1 = "[Exception in " + "IngenicoSdk" + ":" + "onLoadingStart" + "] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", msg1 + "\n");
        }
    }

    /**
     * Dismisses on the calling thread without switching to the UI thread and keeps the reference,
     * so onLoadingStart can tell later from isShowing that a new dialog is needed.
     */
    public void onLoadingFinish() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            String msg = "[Exception in " + "IngenicoSdk" + ": " + "onLoadingFinish" + "] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Returns true when a bonded Bluetooth device's address equals the reader's identifier. A null
     * device never matches, so the loop runs to the end and the method returns false.
     */
    public boolean isPaired(Device device) {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice paired : pairedDevices) {
            if ((device != null) && (paired.getAddress().equals(device.getIdentifier()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mutes the speaker when a headset is in, then selects the reader before initializing the SDK
     * with it. A null device skips both steps silently, which is what happens when setupRoamSDK
     * runs with no stored selection.
     */
    public void connectToBluetoothReader(Device device) {
        try {
            if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                setLoudSpeaker(false);
            }
            if (device != null) {
                Ingenico.getInstance().device().select(device);
                Ingenico.getInstance().device().initialize(StaticDeclarations.GLOBAL_CONTEXT);
            }
        } catch (Exception ex) {
            String msg = "[Exception in " + "IngenicoSdk" + ":" + "connectToBluetoothReader" + "] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }

    }

    /**
     * Builds a credit sale request for one trip product. The amount is built with 0 in its fourth
     * position, the clerk ID is the driver ID cut to at most its last 4 characters, and "0.00",
     * "0.00" and null fill the last three arguments.
     */
    public CreditSaleTransactionRequest getCardSaleTransactionRequest(String currency, Integer baseAmount, Integer shippingAmount, Integer taxAmount, String orderId, Integer totalDiscountAmount) {

        Amount amount = new Amount(currency, baseAmount, shippingAmount, 0, taxAmount, orderId, totalDiscountAmount);
        String driverId = "";
        // Keeps only the last four characters of a longer ID, so "D123456" becomes "3456", while
        // "789" is used unchanged.
        if (StaticDeclarations.DRIVER_ID.length() > 4)
            driverId = StaticDeclarations.DRIVER_ID.substring(StaticDeclarations.DRIVER_ID.length() - 4);
        else driverId = StaticDeclarations.DRIVER_ID;

        return new CreditSaleTransactionRequest(amount, getProductList(amount),
                driverId, "0.00", "0.00",
                null);
    }

    /**
     * Always returns a new list with a single "Taxi Trip" product of quantity 1, priced at the
     * amount's subtotal.
     */
    private List<Product> getProductList(Amount amount) {
        List<Product> products = new ArrayList<Product>();
        products.add(new Product("Taxi Trip", amount.getSubtotal(), "Pick Up and dropoff address", "", 1));
        return products;
    }

    /**
     * Turns an SDK progress code into the prompt text for the driver or rider. A code with no
     * case, such as 1014 or 1500, gives "Progress Message:" followed by the number, for example
     * "Progress Message:1500".
     */
    public String getProgressMessage(int progressCode) {
        String data = "";
        int progress = progressCode;

        switch (progress) {
            case 1000:
                data = "Swipe, Insert, or Tap to Pay";
                break;
            case 1001:
                data = "Card Inserted";
                break;
            case 1002:
                data = "ICC Error Swipe Card";
                break;
            case 1003:
                data = "Application Selection Started";
                break;
            case 1004:
                data = "Application Selection Completed";
                break;
            case 1005:
                data = "First Pin Entry Prompt";
                break;
            case 1006:
                data = "Last Pin Entry Prompt";
                break;
            case 1007:
                data = "Pin Entry Failed";
                break;
            case 1008:
                data = "Pin Entry In Progress";
                break;
            case 1009:
                data = "Pin Entry Successful";
                break;
            case 1010:
                data = "Retry Pin Entry";
                break;
            case 1011:
                data = "Please Remove Card";
                break;
            case 1012:
                data = "Present Card Again";
                break;
            case 1013:
                data = "Card Removed";
                break;
            case 1016:
                data = "Please Insert Card.";
                break;
            case 1100:
                data = "Waiting for Card Swipe";
                break;
            case 1101:
                data = "Processing transaction..";
                break;
            case 1102:
                data = "Swipe Error Re-swipe MagStripe";
                break;
            case 1200:
                data = "Tap Detected";
                break;
            case 1201:
                data = "Use Contact Interface Instead Of Contactless";
                break;
            case 1202:
                data = "Error Reading Contactless Card";
                break;
            case 1203:
                data = "Restarting Contactless Interface";
                break;
            case 1204:
                data = "Try Contact Interface";
                break;
            case 1205:
                data = "Please See Phone";
                break;
            case 1206:
                data = "Multiple Contactless Cards Detected";
                break;
            case 1300:
                data = "Device Busy";
                break;
            case 1301:
                data = "Card Holder Pressed Cancel Key";
                break;
            case 1400:
                data = "Recording Transaction";
                break;
            case 1401:
                data = "Updating Transaction";
                break;
            case 1402:
                data = "Getting Payment Authorization";
                break;
            case 1403:
                data = "Sending Reversal";
                break;
            case 1404:
                data = "Getting Card Verification";
                break;
            case 1405:
                data = "Fetching Secure Card Entry Content";
                break;
            case 1406:
                data = "Loading Secure Card Entry Content";
                break;
            default:
                data = "Progress Message:" + progress;
        }

        return data;

    }

    /**
     * Turns an SDK response code into readable text for toasts, dialogs and log lines; callers
     * still branch on the raw number. An unknown code such as 7000 gives "Response Code: 7000".
     * Some labels end in a space, which shows up in the concatenated messages.
     */
    public String getResponseCodeString(int responseCode) {
        String codeString = "";
        switch (responseCode) {
            case 0:
                codeString = "Success";
                break;
            case 1000:
                codeString = "System Error";
                break;
            case 1001:
                codeString = "Unknown System Error";
                break;
            case 1002:
                codeString = "Connection Error";
                break;
            case 1003:
                codeString = "Database Error";
                break;
            case 2001:
                codeString = "Request Failure";
                break;
            case 2002:
                codeString = "Unknown Request Error";
                break;
            case 2003:
                codeString = "IP Locked";
                break;
            case 2004:
                codeString = "Permission Error";
                break;
            case 2005:
                codeString = "Invalid Request Format";
                break;
            case 2006:
                codeString = "Account Locked ";
                break;
            case 2010:
                codeString = "Invalid Api Version ";
                break;
            case 2011:
                codeString = "Invalid App Token ";
                break;
            case 2012:
                codeString = "Invalid Session Token ";
                break;
            case 2013:
                codeString = "Invalid Credentials";
                break;
            case 2100:
                codeString = "Missing Parameter";
                break;
            case 2200:
                codeString = "Parameter Format Error";
                break;
            case 2300:
                codeString = "Validation Error";
                break;
            case 2305:
                codeString = "UserName Validation Error";
                break;
            case 2400:
                codeString = "Entity Not Found";
                break;
            case 3000:
                codeString = "Internal Administrative Error";
                break;
            case 3040:
                codeString = "Entity Locked";
                break;
            case 3051:
                codeString = "Account Not Setup";
                break;
            case 4000:
                codeString = "Transaction Error";
                break;
            case 4050:
                codeString = "Unsupported SDK Version";
                break;
            case 4051:
                codeString = "Unsupported Firmware Version";
                break;
            case 4901:
                codeString = "Network Error";
                break;
            case 4903:
                codeString = "Read Magnetic Card Data Failed";
                break;
            case 4911:
                codeString = "Firmware Update ConnectionError";
                break;
            case 4912:
                codeString = "Firmware Update Interrupted";
                break;
            case 4916:
                codeString = "Invalid MerchantId";
                break;
            case 4917:
                codeString = "Firmware Update Not Allowed";
                break;
            case 4918:
                codeString = "Firmware Download Failed";
                break;
            case 4919:
                codeString = "Firmware Update Error";
                break;
            case 4920:
                codeString = "Check For Device Setup Failed";
                break;
            case 4921:
                codeString = "Transaction Cancel Failed";
                break;
            case 4922:
                codeString = "Check For Firmware Update Failed";
                break;
            case 4926:
                codeString = "Transaction Refused Because Of Transaction With Pending Signature";
                break;
            case 4927:
                codeString = "Invalid ClerkID";
                break;
            case 4932:
                codeString = "Transaction Reversal Card Removed Failed";
                break;
            case 4933:
                codeString = "Transaction Reversal Card Removed Success";
                break;
            case 4936:
                codeString = "Transaction Reversal Chip Decline  Failed";
                break;

            case 4937:
                codeString = "Transaction Reversal Chip Decline Success";
                break;
            case 4938:
                codeString = "Missing Signature";
                break;
            case 4939:
                codeString = "Device Setup Error";
                break;
            case 4940:
                codeString = "Transaction Declined";
                break;
            case 4944:
                codeString = "Login Failed";
                break;
            case 4945:
                codeString = "Transaction Cancelled";
                break;
            case 4946:
                codeString = "Network Malformed URL";
                break;
            case 4962:
                codeString = "Transaction Reversal Failed";
                break;

            case 4963:
                codeString = "Transaction Reversal Success";
                break;
            case 4967:
                codeString = "Missing TransactionID";
                break;
            case 4981:
                codeString = "Initialization Required";
                break;
            case 4983:
                codeString = "Invalid Card Application";
                break;
            case 4984:
                codeString = "Missing Client Version";
                break;
            case 4990:
                codeString = "Invalid Amount";
                break;
            case 4991:
                codeString = "Invalid Card";
                break;
            case 4993:
                codeString = "Invalid Transaction Request";
                break;
            case 4995:
                codeString = "Invalid Session";
                break;
            case 4996:
                codeString = "Missing Password";
                break;
            case 4997:
                codeString = "Missing User Name";
                break;
            case 4998:
                codeString = "Missing API Key ";
                break;
            case 4999:
                codeString = "Unknown Error";
                break;
            case 5100:
                codeString = "Decryption Error";
                break;
            case 6001:
                codeString = "Payment Device Not Available";
                break;
            case 6002:
                codeString = "Payment Device Timeouts";
                break;
            case 6003:
                codeString = "Not Supported by Payment Device";
                break;
            case 6004:
                codeString = "Payment Device Not Error";
                break;
            case 6005:
                codeString = "Card Blocked";
                break;
            case 6006:
                codeString = "Card Reader General Error";
                break;
            case 6007:
                codeString = "Bad Card Swipe";
                break;
            case 6008:
                codeString = "Application Blocked";
                break;
            case 6009:
                codeString = "Card Not Accepted";
                break;
            case 6010:
                codeString = "Bad Card Swipe ";
                break;
            case 6011:
                codeString = "P2P EEncrypt Error";
                break;
            default:
                codeString = "Response Code: " + responseCode;
        }
        return codeString;
    }

    /**
     * Prefers the server transaction ID and falls back to the client transaction ID. It returns
     * null when the response is null or both IDs are null or empty.
     */
    public String getTransactionIdFromResponse(TransactionResponse transactionResponse) {
        if (transactionResponse != null) {
            if (!TextUtils.isEmpty(transactionResponse.getTransactionId())) {
                return transactionResponse.getTransactionId();
            } else if (!TextUtils.isEmpty(transactionResponse.getClientTransactionId())) {
                return transactionResponse.getClientTransactionId();
            }
        }
        return null;
    }

    /**
     * Builds a USD pre-auth request for one trip product. requestOrTxn and PoNumber are passed
     * straight through, and the clerk ID is cut to at most four characters as in the sale request.
     */
    public CreditAuthTransactionRequest getCardAuthTransactionRequest(String requestOrTxn, String PoNumber, int preAuthAmount, int tax, int gratuity, int discount) {

        // If the length is more than 4, set the last 4 digits of it
        String driverId = "";
        if (StaticDeclarations.DRIVER_ID.length() > 4)
            driverId = StaticDeclarations.DRIVER_ID.substring(StaticDeclarations.DRIVER_ID.length() - 4);
        else driverId = StaticDeclarations.DRIVER_ID;

        // Uses the eight-argument Amount constructor, with tax in the third position, zeros in the
        // fourth and fifth, a fixed text in the slot where the sale request passes orderId, then
        // gratuity and discount.
        Amount amount = new Amount("USD", preAuthAmount, tax, 0, 0, "IT Curves Discount", gratuity, discount);
        List<Product> products = getProductList(amount);
        // Apart from the amount, products and IDs, every argument is a fixed value: nulls, empty
        // strings, true, Boolean false and the SDK's UCI format constant.
        return new CreditAuthTransactionRequest(amount, products, driverId, requestOrTxn, PoNumber, null, "", "", true, null, "", Boolean.valueOf(false), UCIFormat.Ingenico);
    }

    /**
     * Builds the request that completes an earlier pre-auth, identified by TXNid and authCode, for
     * the final amounts. The amount and product list are built exactly as in
     * getCardAuthTransactionRequest, so the two stay consistent.
     */
    public CreditAuthCompleteTransactionRequest getCreditAuthCompleteTransactionRequest(String TXNid, String authCode, String tripID, int preAuthAmount, int tax, int gratuity, int discount) {
        String driverId = "";
        // If the length is more than 4, set the last 4 digits of it
        if (StaticDeclarations.DRIVER_ID.length() > 4)
            driverId = StaticDeclarations.DRIVER_ID.substring(StaticDeclarations.DRIVER_ID.length() - 4);
        else driverId = StaticDeclarations.DRIVER_ID;

        Amount amount = new Amount("USD", preAuthAmount, tax, 0, 0, "IT Curves Discount", gratuity, discount);
        List<Product> products = getProductList(amount);

        // tripID is passed next to the auth code, and the last two arguments are null.
        return new CreditAuthCompleteTransactionRequest(TXNid, amount, products, driverId, authCode, tripID, null, null);
    }

    /**
     * Shows a non-cancelable progress dialog, mutes the speaker when a headset is in, and asks the
     * SDK to update the transaction txnGuid with the trip ID. The nested callbacks then restore
     * the speaker, close the dialog and request an email receipt.
     */
    public void updateTransaction(String txnGuid, String trip_idString) {
        try {
            onLoadingStart("updating transaction ...", false);
            if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                setLoudSpeaker(false);
            }
            // Both callbacks capture txnGuid, which is fine because the parameter is effectively
            // final and is read only after the update returns.
            Ingenico.getInstance().user().updateTransaction(txnGuid, null, trip_idString, true, true, new UpdateTransactionCallback() {
                @Override
                public void done(Integer responseCode) {
                    if (!StaticDeclarations.isBatteryCheckCall && !IS_SWIPE_CALL_IN_PROGRESS) {
                        setLoudSpeaker(true);
                    }
                    onLoadingFinish();
                    // The receipt is sent whatever the update result
                    Ingenico.getInstance().user().sendEmailReceipt(null, txnGuid, new EmailReceiptCallback() {
                        @Override
                        public void done(Integer responseCode) {
                            // This responseCode is the receipt result and hides the update's code;
                            // the label comes from the shared StaticDeclarations.ingenicoSdk
                            // instance, so a 0 shows "updateTransaction:sendEmailReceiptSuccess".
                            StaticFunctions.showToast("updateTransaction:sendEmailReceipt" + StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode), Toast.LENGTH_LONG);
                        }
                    });
                }
            });
        } catch (Exception ex) {
            // Only exceptions thrown while starting the update are caught here; anything thrown
            // later inside the callbacks is outside this try block.
            String msg = "[Exception in " + "IngenicoSdk" + ":" + "updateTransaction" + "] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }

    }
}

/*
 * Reads and writes the app's state in one private preferences file: settings, the chosen card
 * reader, hardware names and addresses, front-seat ids, driver details, device flags, trip data
 * and queued payment requests. Single strings go through getString and putString, which turn a
 * missing key into "" and a null value into "". Related keys are written in one editor so they are
 * saved together, and the readers of a group check a marker key to decide whether anything was
 * saved. Most writes use apply(), which saves in the background; the restart reason and trip data
 * use commit(), which writes before returning.
 */
package ralleren.bsd.backseat.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.json.JSONObject;

import ralleren.bsd.backseat.classes.HeartBeatInfo;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.common.StaticClasses.SharedPreferenceKeys;

import java.net.InetAddress;
import java.util.Map;

/**
 * The app's stored settings and state, each under its name in StaticClasses.SharedPreferenceKeys.
 */
public class AppSharedPreferences {

    /**
     * Every method here works on this one file, and so does any other code that calls
     * getPreferences, such as PrefHelper.
     */
    private static final String PREFERENCES_NAME = "CUSTOMER_DATA_PREF";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "", so a caller cannot tell an unset value from one saved as empty.
     */
    private static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    /**
     * A null value is stored as "" instead, which keeps the key present; SharedPreferences removes
     * a key that is written with null.
     */
    private static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value == null ? "" : value).apply();
    }

    //------------------------------ Settings ------------------------------
    public static String getVehicleNo(Context context) {
        // Like the other single-key getters here, this reads "" when the key has never been
        // written.
        return getString(context, SharedPreferenceKeys.VEHICLE_ID);
    }

    public static void setVehicleNo(Context context, String vehicleNo) {
        putString(context, SharedPreferenceKeys.VEHICLE_ID, vehicleNo);
    }

    public static String getWifiName(Context context) {
        return getString(context, SharedPreferenceKeys.WIFI_NAME);
    }

    public static void setWifiName(Context context, String wifiName) {
        putString(context, SharedPreferenceKeys.WIFI_NAME, wifiName);
    }

    public static String getWifiPassword(Context context) {
        return getString(context, SharedPreferenceKeys.WIFI_PASS);
    }

    public static void setWifiPassword(Context context, String wifiPassword) {
        putString(context, SharedPreferenceKeys.WIFI_PASS, wifiPassword);
    }

    public static String getServerURL(Context context) {
        return getString(context, SharedPreferenceKeys.SERVER_URL);
    }

    public static void setServerURL(Context context, String serverUrl) {
        putString(context, SharedPreferenceKeys.SERVER_URL, serverUrl);
    }

    //------------------------------ Card reader ------------------------------
    public static Device getBluetoothDeviceInfo(Context context) {
        try {
            SharedPreferences prefs = getPreferences(context);
            // INGENICO_BLUETOOTH acts as the marker: without it no reader has been saved, and the
            // result is null.
            if (!prefs.contains(SharedPreferenceKeys.INGENICO_BLUETOOTH)) {
                return null;
            }
            // The two enum names are rebuilt through valueOf; if a stored name is missing or
            // matches no constant, valueOf throws and the catch below turns that into null.
            return new Device(DeviceType.valueOf(prefs.getString(SharedPreferenceKeys.DEVICE_TYPE, "")),
                    CommunicationType.valueOf(prefs.getString(SharedPreferenceKeys.DEVICE_COMM_TYPE, "")),
                    prefs.getString(SharedPreferenceKeys.DEVICE_NAME, ""),
                    prefs.getString(SharedPreferenceKeys.INGENICO_BLUETOOTH, ""));
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("AppSharedPreferences", "[Exception in AppSharedPreferences:getBluetoothDeviceInfo] \n[" + e.getLocalizedMessage() + "]\n");
            return null;
        }
    }

    /**
     * Writes the four reader keys in one apply, storing both enums by name() so that valueOf can
     * read them back; the identifier goes under the marker key.
     */
    public static void setBluetoothDeviceInfo(Context context, Device device) {
        getPreferences(context).edit()
                .putString(SharedPreferenceKeys.DEVICE_TYPE, device.getDeviceType().name())
                .putString(SharedPreferenceKeys.DEVICE_COMM_TYPE, device.getConnectionType().name())
                .putString(SharedPreferenceKeys.DEVICE_NAME, device.getName())
                .putString(SharedPreferenceKeys.INGENICO_BLUETOOTH, device.getIdentifier())
                .apply();
    }

    /**
     * Removing the marker key along with the rest makes getBluetoothDeviceInfo return null
     * afterwards.
     */
    public static void clearIngenicoDeviceInfo(Context context) {
        getPreferences(context).edit()
                .remove(SharedPreferenceKeys.DEVICE_TYPE)
                .remove(SharedPreferenceKeys.DEVICE_COMM_TYPE)
                .remove(SharedPreferenceKeys.DEVICE_NAME)
                .remove(SharedPreferenceKeys.INGENICO_BLUETOOTH)
                .apply();
    }

    //------------------------------ Hardware addresses from the back office ------------------------------
    public static void setDomeLightInfo(Context context, String name, String address) {
        // Both values are put as given, without putString's null-to-empty step, and both keys are
        // written in one apply.
        getPreferences(context).edit().putString(SharedPreferenceKeys.DOME_LIGHT_NAME, name)
                .putString(SharedPreferenceKeys.DOME_LIGHT_ADDRESS, address).apply();
    }

    /**
     * Reads "" until setDomeLightInfo has stored an address.
     */
    public static String getDomeLightAddress(Context context) {
        return getString(context, SharedPreferenceKeys.DOME_LIGHT_ADDRESS);
    }

    public static void setIngenicoInfo(Context context, String name, String address) {
        getPreferences(context).edit().putString(SharedPreferenceKeys.INGENICO_NAME, name)
                .putString(SharedPreferenceKeys.INGENICO_ADDR, address).apply();
    }

    //------------------------------ Front seat ------------------------------
    public static void setServerAddress(Context context, InetAddress address) {
        // Stores only the text from getHostAddress, or "" when the address is null.
        putString(context, SharedPreferenceKeys.SERVER_ADDRESS, address == null ? "" : address.getHostAddress());
    }

    public static void setDeviceID(Context context, String deviceId) {
        putString(context, SharedPreferenceKeys.DEVICE_ID, deviceId);
    }

    public static void setDriverID(Context context, String driverId) {
        putString(context, SharedPreferenceKeys.DRIVER_ID, driverId);
    }

    //------------------------------ Driver ------------------------------
    public static HeartBeatInfo getHeartBeatInfo(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // DRIVER_NAME marks saved driver details: until saveHeartBeatInfo has stored it the method
        // returns null, and any other missing key reads as "".
        if (!prefs.contains(SharedPreferenceKeys.DRIVER_NAME)) {
            return null;
        }
        HeartBeatInfo info = new HeartBeatInfo();
        info.setClientName(prefs.getString(SharedPreferenceKeys.CLIENT_NAME, ""));
        info.setClientPhoneNumber(prefs.getString(SharedPreferenceKeys.CLIENT_PHONE_NUMBER, ""));
        info.setDriverName(prefs.getString(SharedPreferenceKeys.DRIVER_NAME, ""));
        info.setDriverFaceCardImage(prefs.getString(SharedPreferenceKeys.DRIVER_FACE_CARD_IMAGE, ""));
        info.setDriverCardExpiry(prefs.getString(SharedPreferenceKeys.DRIVER_CARD_EXPIRY, ""));
        info.setDriverFaceCardID(prefs.getString(SharedPreferenceKeys.DRIVER_FACE_CARD_ID, ""));
        info.setDriverPicture(prefs.getString(SharedPreferenceKeys.DRIVER_PICTURE, ""));
        return info;
    }

    /**
     * All seven fields go into one apply, so DRIVER_NAME is saved together with the rest; a null
     * info throws.
     */
    public static void saveHeartBeatInfo(Context context, HeartBeatInfo info) {
        getPreferences(context).edit()
                .putString(SharedPreferenceKeys.CLIENT_NAME, info.getClientName())
                .putString(SharedPreferenceKeys.CLIENT_PHONE_NUMBER, info.getClientPhoneNumber())
                .putString(SharedPreferenceKeys.DRIVER_NAME, info.getDriverName())
                .putString(SharedPreferenceKeys.DRIVER_FACE_CARD_IMAGE, info.getDriverFaceCardImage())
                .putString(SharedPreferenceKeys.DRIVER_CARD_EXPIRY, info.getDriverCardExpiry())
                .putString(SharedPreferenceKeys.DRIVER_FACE_CARD_ID, info.getDriverFaceCardID())
                .putString(SharedPreferenceKeys.DRIVER_PICTURE, info.getDriverPicture())
                .apply();
    }

    //------------------------------ Device state ------------------------------
    public static String getRestartDeviceReason(Context context) {
        return getString(context, SharedPreferenceKeys.RESTART_APP_REASON);
    }

    public static void setRestartDeviceReason(Context context, String reason) {
        // written just before a reboot: commit at once
        getPreferences(context).edit().putString(SharedPreferenceKeys.RESTART_APP_REASON, reason).commit();
    }

    /** Whether the system bars are shown (they are unless the kiosk mode hid them). */
    public static boolean getSystemBarSettings(Context context) {
        // With nothing saved yet, the result is true.
        return getPreferences(context).getBoolean(SharedPreferenceKeys.IS_System_Bar_Shown, true);
    }

    public static void setSystemBarSettings(Context context, boolean isShown) {
        getPreferences(context).edit().putBoolean(SharedPreferenceKeys.IS_System_Bar_Shown, isShown).apply();
    }

    /** True once the home-screen video has been downloaded whole (set by setVideoDownloadingProgress). */
    public static boolean isCompleteVideoDownloaded(Context context) {
        // Defaults to false, so the download counts as incomplete until true has been saved.
        return getPreferences(context).getBoolean(SharedPreferenceKeys.IS_VIDEO_DOWNLOAD_COMPLETE, false);
    }

    public static void setVideoDownloadingProgress(Context context, boolean isComplete) {
        // Stores a boolean that is true once the download is whole; passing false clears it.
        getPreferences(context).edit().putBoolean(SharedPreferenceKeys.IS_VIDEO_DOWNLOAD_COMPLETE, isComplete).apply();
    }

    //------------------------------ Trip and payment ------------------------------
    /**
     * Keeps an API 27 request made while offline, by confirmation number, under SDPerformPayment.
     */
    public static void saveSDPerformPaymentRequest(Context context, Map<String, String> request, String confirmationNo) {
        try {
            // Reads the whole saved map, or "{}" when none exists, adds this request and writes
            // everything back, so earlier queued requests stay. For example, a stored {"A1":{...}}
            // plus a request for "B2" gives {"A1":{...},"B2":{...}}.
            JSONObject saved = new JSONObject(getPreferences(context).getString(SharedPreferenceKeys.SDPerformPayment, "{}"));
            // A confirmation number that is already present has its older request replaced; a null
            // number becomes the key "null".
            saved.put(String.valueOf(confirmationNo), new JSONObject(request));
            putString(context, SharedPreferenceKeys.SDPerformPayment, saved.toString());
        } catch (Exception e) {
            // Also reached when the stored text is not valid JSON; the request is then not kept.
            StaticFunctions.WriteinLogFile("AppSharedPreferences", "[Exception in AppSharedPreferences:saveSDPerformPaymentRequest] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /**
     * Writes every trip field under its own key in one commit, then logs the confirmation number
     * with the caller's reason; a null tripData saves and logs nothing.
     */
    public static void saveTripData(Context context, TripData tripData, String reason) {
        try {
            if (tripData == null) {
                return;
            }
            // commit() writes to disk on the calling thread before it returns. Amounts are stored
            // as text through String.valueOf, so a fare of 12.5 becomes "12.5".
            getPreferences(context).edit()
                    .putString(SharedPreferenceKeys.SERVICE_ID, tripData.getServiceID())
                    .putString(SharedPreferenceKeys.CONFIRMATION_NUMBER, tripData.getConfirmationNumber())
                    .putString(SharedPreferenceKeys.JOB_ID, tripData.getJobID())
                    .putString(SharedPreferenceKeys.TRIP_STATE, tripData.getTripState())
                    .putString(SharedPreferenceKeys.TRIP_PAY_STATUS, tripData.getTripPayStatus())
                    .putString(SharedPreferenceKeys.PAYMENT_METHOD, tripData.getPaymentMethod())
                    .putString(SharedPreferenceKeys.CARD_TYPE, tripData.getCardType())
                    .putString(SharedPreferenceKeys.CARD_NUMBER, tripData.getCardNumber())
                    .putString(SharedPreferenceKeys.AUTH_CODE, tripData.getAuthCode())
                    .putString(SharedPreferenceKeys.CACHED_TRANSACTION_ID, tripData.getCachedTransactionId())
                    .putString(SharedPreferenceKeys.CURRENT_FARE, String.valueOf(tripData.getCurrentFare()))
                    .putString(SharedPreferenceKeys.CURRENT_EXTRA, String.valueOf(tripData.getCurrentExtra()))
                    .putString(SharedPreferenceKeys.CURRENT_TIP, String.valueOf(tripData.getCurrentTip()))
                    .putString(SharedPreferenceKeys.TOTAL, String.valueOf(tripData.getTotal()))
                    .putString(SharedPreferenceKeys.PAID_AMOUNT, String.valueOf(tripData.getPaidAmount()))
                    .commit();
            StaticFunctions.WriteinLogFile("Trip Data", "Trip " + tripData.getConfirmationNumber() + " saved: " + reason + "\n");
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("AppSharedPreferences", "[Exception in AppSharedPreferences:saveTripData] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }
}

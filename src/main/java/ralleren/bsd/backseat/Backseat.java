/*
 * Application subclass that, at process start, stores the application context and instance in
 * static fields, opens the customer preferences, and makes sure a Firebase messaging token exists
 * for the installed version. onCreate calls getOrUpdateFCEM, which loads the saved token and
 * version code. getRegistrationId then compares that code with the installed one and returns an
 * empty string on a mismatch, which starts registerFCMInBackground. That task fetches the token
 * off the main thread, saves it with currentVersionCode, and schedules another attempt after 15
 * seconds while no token is available.
 */
package ralleren.bsd.backseat;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.icabbi.Banner_Bluetooth;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class Backseat extends Application {
    public static String FCM_ID = "";
    public static String SENDER_ID = "";
    /**
     * Installed version code, set by getRegistrationId and saved next to the token so a later
     * launch can detect an upgrade.
     */
    public static int currentVersionCode = 0;
    /**
     * Version code saved with the token; it falls back to Integer.MIN_VALUE when none is stored,
     * so a first launch always counts as a version change.
     */
    public static int registeredVersionCode = 0;
    private static Context context;

    /**
     * Typeface cache keyed by asset path; as a WeakHashMap, an entry can drop out once its key
     * string is no longer strongly referenced, and getFont then loads it again.
     */
    private static final Map<String, Typeface> fonts = new WeakHashMap<>(5);
    public static Banner_Bluetooth bannerBluetooth;

    public static Context getContext() {
        return context;
    }

    public static Backseat backseat = null;

    /**
     * Synchronized so two callers can't both miss the cache and create the same font at once.
     */
    public static synchronized Typeface getFont(Context c, String name) {
        Typeface tf = fonts.get(name);
        if (tf == null) {
            tf = Typeface.createFromAsset(c.getAssets(), name);
            fonts.put(name, tf);
        }
        return tf;
    }
    /**
     * Each byte comes out of the stream as 0..255, so no sign handling is needed; one-digit values
     * get a leading zero, e.g. {0x0A, 0xFF} gives "0a" and "ff", then "0AFF"; null gives an empty
     * string.
     */
    public static String byteArrayToHexString(byte bytes[]) {
        if (bytes == null) {
            return "";
        }
        ByteArrayInputStream iBuf = new ByteArrayInputStream(bytes);
        StringBuffer oBuf = new StringBuffer(2 * iBuf.available());

        while (iBuf.available() > 0) {
            String hexDigit = Integer.toHexString(iBuf.read());

            if (hexDigit.length() == 1) {
                oBuf.append("0");
            }
            oBuf.append(hexDigit);
        }

        String ret = oBuf.toString();
        ret = ret.toUpperCase();
        return ret;
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            context = getApplicationContext();
            backseat = this;

            // Must be set before getOrUpdateFCEM runs, because that method synchronizes on this
            // object and would throw on null.
            if (StaticDeclarations.userInfoPrefs==null) {
                StaticDeclarations.userInfoPrefs=getSharedPreferences("CUSTOMER_DATA_PREF", 0);
            }
            getOrUpdateFCEM();
        }
        catch (Exception e){
            String ErrorMsg = "[Exception in Backseat:onCreate()] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("Backseat", ErrorMsg + "\n");
            Log.d("Backseat", ErrorMsg);
        }
    }

    private void getOrUpdateFCEM() {
        try {
            synchronized(StaticDeclarations.userInfoPrefs) {
                FCM_ID = StaticDeclarations.userInfoPrefs.getString("FCM_REG_ID", "");
                registeredVersionCode = StaticDeclarations.userInfoPrefs.getInt("APP_VERSION_CODE", Integer.MIN_VALUE);
            }
            // Also sets currentVersionCode, which the background task later saves with the token;
            // an empty result means either no stored token or a version change.
            String registrationID = Backseat.getRegistrationId(this);
            if (registrationID.isEmpty()) {
                // Only kept in SENDER_ID so that retries can pass it on; the token fetch itself
                // doesn't read it.
                String senderId = getResources().getString(R.string.google_app_id);
                registerFCMInBackground(senderId);
            }
        }
        catch (Exception e){
            String ErrorMsg = "[Exception in Backseat:getOrUpdateFCEM()] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("Backseat", ErrorMsg + "\n");
            Log.d("Backseat", ErrorMsg);
        }
    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    public static Backseat getInstance(){
        return backseat;
    }

    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            String ErrorMsg = "[Exception in Backseat:onCreate()] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("Backseat", ErrorMsg + "\n");
            Log.d("Backseat", ErrorMsg);
            // Caught in getRegistrationId, which then returns the saved token and leaves
            // currentVersionCode as it was.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    public static String getRegistrationId(Context context) {
        try {
            currentVersionCode = getAppVersionCode(context);

            if (registeredVersionCode != currentVersionCode) {
                Log.i("FCM", "App version changed.");
                return "";
            }
        }
        catch (Exception e){
            String ErrorMsg = "[Exception in Backseat:getRegistrationId()] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("Backseat", ErrorMsg + "\n");
            Log.d("Backseat", ErrorMsg);
        }
        return FCM_ID;
    }

    @SuppressLint("StaticFieldLeak")
    public static void registerFCMInBackground(final String senderId)
    {
        try {
            SENDER_ID = senderId;
            new AsyncTask<Void, Void, String>()
            {
                @Override
                protected String doInBackground(Void... params) {
                    String msg = "";
                    try {
                        FCM_ID = FirebaseInstanceId.getInstance().getToken();
                        if (FCM_ID != null) {
                            msg = "Device registered\nID = " + FCM_ID;
                            // Saving the current version code lets the next launch's comparison
                            // match, so it skips re-registration.
                            StaticDeclarations.userInfoPrefs.edit().putString("FCM_REG_ID", FCM_ID).putInt("APP_VERSION_CODE", currentVersionCode).apply();
                        } else {
                            // No token yet: try registering again later
                            final Timer timer = new Timer();
                            TimerTask reRegFCM = new TimerTask() {
                                @Override
                                public void run() {
                                    // Cancelling ends the timer's thread after this single run;
                                    // the retry starts a fresh task and, if the token is still
                                    // null, a fresh timer.
                                    timer.cancel();
                                    registerFCMInBackground(SENDER_ID);
                                }
                            };
                            // 15000 ms, so each new attempt waits 15 seconds.
                            timer.schedule(reRegFCM, 15000L);
                        }

                    } catch (Exception ex) {
                        msg = "Error :" + ex.getMessage();
                        String ErrorMsg = "[Exception in Backseat:registerFCMInBackground()] \n[" + msg + "]";
                        StaticFunctions.WriteinLogFile("Backseat", ErrorMsg + "\n");
                    }
                    return msg;
                }

            }.execute(null, null, null);
        }
        catch (Exception e){
            String ErrorMsg = "[Exception in Backseat:registerFCMInBackground()] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("Backseat", ErrorMsg + "\n");
            Log.d("Backseat", ErrorMsg);
        }
    }
}

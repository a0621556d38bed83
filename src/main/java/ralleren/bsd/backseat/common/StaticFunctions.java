/*
 * Static helpers for the backseat app: logging, speech, dialogs, toasts and snackbars, system bar
 * and audio control, messages to the front seat, geocoding, device identity, formatting and
 * network checks. Shared state lives in the statically imported declarations (audioManager,
 * textToSpeech, file_writer, customProgressDialog, currencyFormat, windowManager and others) and
 * in the MainActivity singleton. Most UI helpers post their work to MainActivity's UI thread and
 * do nothing when no instance exists. Most methods catch their own exceptions and pass a tagged
 * message to WriteinLogFile, which hands it to a background writer thread. WriteinLogFile itself
 * only reports to Log.d, so logging never loops back into itself.
 */
package ralleren.bsd.backseat.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import ralleren.bsd.backseat.Backseat;
import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.FileWriter_ITC;
import ralleren.bsd.backseat.fragments.GoogleMapFragment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import static ralleren.bsd.backseat.common.StaticDeclarations.*;

public class StaticFunctions {

    /**
     * Bound to the main looper, so speech posted through normalTextToSpeech runs on the UI thread
     * whichever thread calls it.
     */
    private static Handler textToSpeechHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the most recently posted speech task; the catch in normalTextToSpeech uses it to
     * cancel that task if scheduling fails.
     */
    private static Runnable textToSpeechRunnable;

    /*================================================================================
    //--------------------------- Used to show alert dialog-----------------------------
     //----------------------------------------------------------------------------*/
    public static void createAlertDialog(final Activity activityContext, String Title, String Msg, final boolean toCloseApp) {
        try {
            AlertDialog.Builder objAlert = new AlertDialog.Builder(activityContext);
            objAlert.setIcon(R.drawable.alert);
            objAlert.setTitle(Title);
            objAlert.setCancelable(false);
            objAlert.setMessage(Msg);
            objAlert.setPositiveButton("Okay",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Order matters here: finish and moveTaskToBack run before
                            // System.exit(0), because nothing after exit runs.
                            if (toCloseApp) {
                                if (toCloseApp) {
                                    activityContext.finish();
                                    activityContext.moveTaskToBack(true);
                                    System.exit(0);
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        }
                    });
            objAlert.create().show();
        } catch (Exception e) {
            String StrError = "[Exception in" + " StaticFunction:createAlertDialog] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
        }
    }


    /**
     * Speaks only when accessibility mode is on and the speakerphone is active, after a 400 ms
     * delay, appending to the speech queue with QUEUE_ADD. The no-argument Handler binds to the
     * calling thread's Looper, so a caller on a thread without a Looper gets a RuntimeException,
     * which the catch logs.
     */
    public static void accessibilityTextToSpeech(final String msg) {
        try {
            if (IS_ACCESSIBILITY_MODE && audioManager.isSpeakerphoneOn()) {
                if (textToSpeech != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            textToSpeech.speak(msg, TextToSpeech.QUEUE_ADD, null);
                        }
                    }, 400);
                }
            }
        } catch (Exception e) {
            String StrError = "[Exception in" + " StaticFunction:accessibilityTextToSpeech] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
        }
    }

    /**
     * Speaks msg 400 ms later on the main thread when the speakerphone is on and the engine
     * exists. Each call builds a fresh task and stores it in textToSpeechRunnable, replacing the
     * previous one. Earlier tasks that are already posted still run. QUEUE_ADD queues each message
     * after any speech in progress.
     */
    public static void normalTextToSpeech(final String msg) {
        try {
            if (audioManager.isSpeakerphoneOn() && textToSpeech != null) {
                textToSpeechRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Removes any further pending posts of this same task object before
                        // speaking, so each task speaks at most once.
                        textToSpeechHandler.removeCallbacks(this);
                        textToSpeech.speak(msg, TextToSpeech.QUEUE_ADD, null);
                    }
                };
                textToSpeechHandler.postDelayed(textToSpeechRunnable, 400);


            }
        } catch (Exception e) {
            String StrError = "[Exception in" + " StaticFunction:normalTextToSpeech] \n[" + e.getLocalizedMessage() + "]";
            textToSpeechHandler.removeCallbacks(textToSpeechRunnable);
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
        }
    }

    /*================================================================================
   //----------------------Used to Write in records(Backseat) File-------------------
    //----------------------------------------------------------------------------*/
    public static void WriteinLogFile(String Tag, String Msg) {

        try {
            if (file_writer == null || file_writer.getState() == Thread.State.TERMINATED) {
                file_writer = new FileWriter_ITC(Backseat.getContext());
                file_writer.start();
            }
            if (file_writer != null)
                file_writer.WriteinLogFile(Tag, Msg);
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunction:WriteinLogFile] \n[" + ex.getLocalizedMessage() + "]";
            Log.d("Backseat", StrError);
        }
    }

    /*=================================================================================
          //------------------ Used to convert double value into currency format -----------
           //---------------------------------------------------------------------------*/
    public static String formatCurrency(Double value) {
        String currency = currencyFormat.format(value);
        try {
            if (currency.contains("USD")) {
                currency = currency.replace("USD", "$");
            }
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunction:formatCurrency] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
        }

        return currency;
    }


    /*=================================================================================
             //------------------ Used to check updated on play  -----------
              //---------------------------------------------------------------------------*/
    public static void checkPlayStoreUpdate() {

        try {
            if (MainActivity.getInstance() != null) {
                Map<String, String> mParams = new HashMap<String, String>();
                mParams.put("platform", "ANDRIOD");
                mParams.put("app_id", "com.example.passengerapp");
                mParams.put("version", "7.3.7");
                MainActivity.getInstance().mHttpRequest.postHttp(StaticClasses.APIs.SDGetAppStoreVersion, mParams, false, 3);
            }
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunction:checkPlayStoreUpdate] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
        }
    }


    /*=================================================================================
             //------------------ Used to open play on play  -----------
              //---------------------------------------------------------------------------*/
    public static void openPlayStoreForAppUpdate() {

        // Opens the store listing with a generic VIEW intent through GLOBAL_CONTEXT, so the device
        // picks the handler. If no activity can handle it, the exception is logged.
        try {
            Intent viewIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.passengerapp"));
            GLOBAL_CONTEXT.startActivity(viewIntent);
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunction:openPlayStoreForAppUpdate] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }

    }

    /*===============================================================================================
      //------------------------------ Used to show progress dialog -----------------------------------
      //-------------------------------------------------------------------------------------------*/
    public static void showCustomProgress(final Context context, final String Msg, final Boolean isCancelable) {
        if (MainActivity.getInstance() != null) {

            MainActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (customProgressDialog != null) {
                            while (customProgressDialog.isShowing())
                                customProgressDialog.dismiss();
                        }
                        customProgressDialog = new Dialog(context,
                                android.R.style.Theme_Translucent_NoTitleBar);
                        customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        customProgressDialog.setContentView(R.layout.waitlayout);
                        customProgressDialog.setCancelable(isCancelable);
                        if (Msg.length() > 1) {
                            TextView view = (TextView) customProgressDialog.findViewById(R.id.customprogress_text);
                            view.setVisibility(View.VISIBLE);
                            view.setText(Msg);
                        }
                        customProgressDialog.show();
                    } catch (Exception ex) {
                        String StrError = "[Exception in" + " StaticFunction:showCustomProgress] \n[" + ex.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
                        Log.d("Backseat", StrError);
                    }
                }
            });
        }
    }


    /**
     * Builds a status message for the DIM.
     */
    public static void sendStatusMsgToDIM() {
        // Builds an object with every field set to an empty string; the object stays local to this
        // method.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusMsg", "");
            jsonObject.put("ingenicoConnectivityStatus", "");
            jsonObject.put("ingenicoBatteryCharging", "");
            jsonObject.put("pimBatteryCharging", "");
            jsonObject.put("bluetoothConnectivityStatus", "");
            jsonObject.put("pimMeterStatus", "");
            jsonObject.put("pimInternetStatus", "");
            jsonObject.put("vehicleId", "");
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunction:sendStatusMsgToDIM] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
    }

    /**
     * Used to send backseat update message to the front seat.
     */
    public static void sendBackseatUpdateMsgToFrontSeat() {
        // Sends a code-3006 update notice to the front seat through MainActivity's
        // backseatServiceMessenger. The code appears both as Message.what and as the JSON
        // MessageType, so the receiver can route on either. The payload travels as a JSON string
        // in msg.obj. Nothing is sent when there is no MainActivity instance or no messenger. A
        // RemoteException from send is caught and logged.
        try {
            if (MainActivity.getInstance() != null) {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("updateRequired", "Updates required on Backseat \n kindly check Backseat app");
                jsonObject.put("MessageType", 3006);
                if (MainActivity.getInstance().backseatServiceMessenger != null) {
                    // Message.obtain takes a message from the system pool instead of allocating
                    // one for every send.
                    Message msg = Message.obtain();
                    msg.what = 3006;
                    msg.obj = jsonObject.toString();
                    MainActivity.getInstance().backseatServiceMessenger.send(msg);
                }
            }
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunction:sendBackseatUpdateMsgToFrontSeat] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
    }

    /**
     * Used to send decrypted Track message to the front seat.
     */
    public static void sendDecryptedTrackResponseMessageToFrontSeat(String cardType, String authCode, String responseMessage, String maxCharge, boolean cardResponse) {
        // Sends card authorisation results to the front seat as message type 3007, with the code
        // in both what and MessageType. Card number and expiry come from MainActivity's
        // CreditCard_ITC when present and are empty strings otherwise. The card balance comes from
        // tripData, or "0.00" when there is no trip. cardResponse is stored as a JSON boolean, not
        // a string.
        try {
            if (MainActivity.getInstance() != null) {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cardType", cardType);
                jsonObject.put("authCode", authCode);
                jsonObject.put("cardNumber", MainActivity.getInstance().CreditCard_ITC != null ? MainActivity.getInstance().CreditCard_ITC.getCardNumber() : "");
                jsonObject.put("cardExpiry", MainActivity.getInstance().CreditCard_ITC != null ? MainActivity.getInstance().CreditCard_ITC.getExpirationDate() : "");
                jsonObject.put("cardbalance", tripData != null ? tripData.getCardBalance() : "0.00");
                jsonObject.put("maxCharge", maxCharge);
                jsonObject.put("responseMessage", responseMessage);
                jsonObject.put("cardResponse", cardResponse);
                jsonObject.put("MessageType", 3007);
                if (MainActivity.getInstance().backseatServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 3007;
                    msg.obj = jsonObject.toString();
                    MainActivity.getInstance().backseatServiceMessenger.send(msg);
                }
            }
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunction:sendDecryptedTrackResponseMessageToFrontSeat] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
    }

    /**
     * Used to turn the loudspeaker on or off; also unmutes the music stream
     * when the video player is hidden.
     *
     * @param isWiredHeadsetOn true or false
     */
    public static void setLoudSpeaker(boolean isWiredHeadsetOn) {
        // Two independent try blocks, so a failure in the unmute step, such as a missing
        // MainActivity instance, still lets the speakerphone switch below run. The music stream is
        // unmuted only when no wired headset is detected (or swiper setup is complete), the home
        // video player exists and is GONE, and isMuteVolume is set.
        try {
            if (!audioManager.isWiredHeadsetOn() || IS_SWIPER_SETUP_COMPLETED) {

                if (MainActivity.getInstance().homeFragment != null && MainActivity.getInstance().homeFragment.videoPlayer != null
                        && MainActivity.getInstance().homeFragment.videoPlayer.getVisibility() == View.GONE && isMuteVolume) {
                    // API 23 and above unmute through adjustStreamVolume with ADJUST_UNMUTE; older
                    // releases use setStreamMute(false).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                }
            }
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunction:setLoudSpeaker] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
        }
        try {
            // The parameter is applied as the speakerphone state; the audio mode is set to
            // MODE_IN_COMMUNICATION on every call, whether the flag is true or false.
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(isWiredHeadsetOn);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }

        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunction:setLoudSpeaker] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
        }
    }

    /**
     * Method is used to set default system Bar setting of app.
     *
     * @param context . App's Context.
     */
    public static void hideSystemBar(Activity context) {

        // Applies immersive-sticky fullscreen flags, so the status and navigation bars stay hidden
        // and reappear only briefly on a swipe. The layout flags keep content sized as if the bars
        // were absent. False is then saved in the system bar setting; showSystemBar saves true.
        try {
            View decorView = context.getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            AppSharedPreferences.setSystemBarSettings(context, false);

        } catch (Exception ex) {
            String StrError = "[Exception in StaticFunction:hideSystemBar] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
    }

    /**
     * Method is used to set default system Bar setting of app
     * when user close application.
     *
     * @param context : App's Context
     */
    public static void showSystemBar(Activity context) {

        try {
            // Undoes hideSystemBar: MainActivity's system UI is re-enabled if it is disabled,
            // flags are cleared to 0, and true is saved. Each overlay view is then removed from
            // windowManager and its field nulled, so a second call skips a view that is already
            // gone.
            if (context != null) {
                if (MainActivity.getInstance() != null && !MainActivity.getInstance().isSystemBarEnabled)
                    MainActivity.getInstance().setSystemUIEnabled(true);
                Log.d("setSystemUIEnabled", "showSystemBar: " + (MainActivity.getInstance() == null ? " null" : MainActivity.getInstance().isSystemBarEnabled));
                View decorView = context.getWindow().getDecorView();
                decorView.setSystemUiVisibility(0);
                AppSharedPreferences.setSystemBarSettings(context, true);
                if (blockingViewTop != null) {
                    windowManager.removeView(blockingViewTop);
                    blockingViewTop = null;
                }
                if (blockingViewBottom != null) {
                    windowManager.removeView(blockingViewBottom);
                    blockingViewBottom = null;
                }
            }
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunctions:showSystemBar] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
    }

    /**
     * Used to check a default launcher app of the device.
     */
    public static String checkLauncherApp(Context Context) {
        try {

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // Resolves which activity would handle the HOME intent and returns its package name.
            // When nothing resolves, the null ResolveInfo raises an exception that is logged, and
            // "" is returned.
            ResolveInfo resolveInfo = Context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return resolveInfo.activityInfo.packageName;

        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunctions:checkLauncherApp] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
        return "";
    }

    /**
     * Used to Let user to choose default launch after
     * closing itc launcher app.
     */
    public static void chooseDefaultApp(Context Context) {
        try {

            // Starts the platform's ResolverActivity component explicitly with a HOME intent, so
            // the user gets the home-app chooser instead of the current default. If that component
            // cannot be started, the exception is logged.
            Intent selector = new Intent(Intent.ACTION_MAIN);
            selector.addCategory(Intent.CATEGORY_HOME);
            selector.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
            Context.startActivity(selector);

        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunctions:chooseDefaultApp] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
    }

    /**
     * Used to get unique device number used to pass to the
     * service app.
     */
    public static String getDeviceIDToService(Context context) {
        // Returns the cached AppConstants.DEVICE_ID without using context. It stays null until
        // getDeviceID has run, and is null again after that method fails.
        return AppConstants.DEVICE_ID;
    }

    /**
     * Used to get  latitude and longitudes from the given address(location).
     *
     * @param context:getting context
     * @param location:Address String
     * @return:LatLng  (latitude and longitude)
     */
    public static LatLng getLatLonFromAddress(Context context, String location) {
        // Geocodes the address text with a single result requested. Returns null when geocoding
        // throws, returns null, or yields an empty list: for an empty list, get(0) throws and the
        // catch leaves latLng null. Geocoder lookups are synchronous, so the caller's thread waits
        // for them.
        LatLng latLng = null;
        Geocoder coder = new Geocoder(context);
        try {
            List<android.location.Address> geoResults = coder.getFromLocationName(location, 1);
            if (geoResults != null) {
                android.location.Address addr = geoResults.get(0);
                if (addr != null) {
                    addr.getLatitude();
                    addr.getLongitude();
                    latLng = new LatLng(addr.getLatitude(), addr.getLongitude());

                }
            }

        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunctions:getLatLonFromAddress] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }

        return latLng;
    }

    /**
     * getting complete address from latitude and longitude.
     */
    private static String getAddressFromLatLng(Context context, double latitude, double longitude) {
        // Reverse geocodes to the first address line. The result is "" when the geocoder returns
        // null, and "Unknown Address" when anything throws, including get(0) on an empty list. The
        // snackbar's "Set as DropOff" action uses this before sending the address to the front
        // seat.
        String address = "";
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                address = returnedAddress.getAddressLine(0);
            }
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunctions:getCompleteAddress] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
            address = "Unknown Address";
        }
        return address;
    }

    /**
     * Used to convert hex string to readable string.
     *
     * @param strHex : String need to be converted.
     */
    public static String convertHexToString(String strHex) {
        // Reads strHex two characters at a time, parses each pair as base 16 and appends that code
        // as a char; for example, "41" gives 65, which is 'A'. The loop stops at length - 1, so a
        // trailing odd character is dropped: "414" yields "A". Any pair that is not hex throws
        // NumberFormatException, and the method returns "".
        try {
            StringBuilder sb = new StringBuilder();
            StringBuilder temp = new StringBuilder();


            //49204c6f7665204a617661 split into two characters 49, 20, 4c...
            for (int i = 0; i < strHex.length() - 1; i += 2) {


                //grab the hex in pairs
                String output = strHex.substring(i, (i + 2));
                //convert hex to decimal
                int decimal = Integer.parseInt(output, 16);
                //convert the decimal to character
                sb.append((char) decimal);

                temp.append(decimal);
            }
            return sb.toString();
        } catch (Exception e) {
            String StrError = "[Exception in" + " StaticFunctions:convertHexToString] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            return "";
        }
    }

    /*================================================================================
       //------------------ Used to show exception message on toast -----------
        //----------------------------------------------------------------------------*/
    public static void showToast(final String message, final Integer length) {
        try {
            // "release".equals("debug") is always false, so the guard reduces to
            // !AllowDetailedException. Toasts appear only when detailed exceptions are allowed and
            // MainActivity exists.
            if (MainActivity.getInstance() ==null|| !"release".equals("debug")&&!AllowDetailedException) return;

            // Toasts must be created on a thread with a Looper, so the toast is posted to
            // MainActivity's UI thread; length is passed as the Toast duration.
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GLOBAL_CONTEXT, message, length).show();

                }
            });

        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunctions:showToast] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
    }

    /*================================================================================
      //------------------ Used to show message on toast with larger text -----------
       //----------------------------------------------------------------------------*/
    public static void showCustomToast(final Context context, final String message, final Integer length) {
        try {
            if (MainActivity.getInstance() != null) {
                // Enlarges the toast text by casting the toast's default view to a LinearLayout
                // whose first child is taken as the message TextView. The size comes from the
                // size30 dimension resource. The work runs later on the UI thread, so the
                // surrounding try covers only the posting step.
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(context, message, length);
                        LinearLayout linearLayout = (LinearLayout) toast.getView();
                        View child = linearLayout.getChildAt(0);
                        TextView messageTextView = (TextView) child;
                        messageTextView.setTextSize(context.getResources().getDimension(R.dimen.size30));

                        toast.show();
                    }
                });
            }

        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunctions:showCustomToast] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
    }

    /*================================================================================
             //----------------------- Used to fetch Device Id from Tablet-------------
              //----------------------------------------------------------------------------*/
    public static String getDeviceID(Context context) {
        // Resolves the device id in three stages and stores it in AppConstants.DEVICE_ID for
        // getDeviceIDToService. First the telephony device id, only if READ_PHONE_STATE is
        // granted. Next, when that is null, the Wi-Fi MAC address if Wi-Fi is enabled. Otherwise a
        // fixed literal id. An exception outside the inner fallback sets the id to null, and null
        // is returned.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (ActivityCompat.checkSelfPermission(GLOBAL_CONTEXT, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                AppConstants.DEVICE_ID = null;
            } else {
                AppConstants.DEVICE_ID = telephonyManager.getDeviceId();
            }

            // Use it only if not able to find IMEI number for some reasons
            // Work only when wifi is enabled.
            if (AppConstants.DEVICE_ID == null) {
                try {
                    if (wifi.isWifiEnabled()) {
                        AppConstants.DEVICE_ID = wifi.getConnectionInfo().getMacAddress();
                    } else AppConstants.DEVICE_ID = "123123123123123";
                } catch (Exception e) {
                    // If no IMEI No Or MAC No : use a fixed placeholder id
                    AppConstants.DEVICE_ID = "123123123123123";
                }
            }

        } catch (Exception e) {
            String StrError = "[Exception in" + " StaticFunctions:getDeviceID] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            AppConstants.DEVICE_ID = null;
        }
        return AppConstants.DEVICE_ID;
    }

    /*========================================================================================
   //---------------- Used to return system Date and Time in specific format------------
    // MM DD YYYY HH MM SS millisec, without separators.
    //---------------------------------------------------------------------------------*/
    public static String getDateTime() {
        // Builds a 17-digit string with no separators: two-digit month, day, four-digit year,
        // 24-hour hour, minute, second, then three-digit zero-padded milliseconds. All fields come
        // from one Calendar instance, so they describe the same instant.
        Calendar calendar = Calendar.getInstance(Locale.US);
        try {
            String month = String.format(Locale.US, "%1$tm", calendar);
            String day = String.format(Locale.US, "%1$td", calendar);
            String year = String.format(Locale.US, "%1$tY", calendar);
            String hour = String.format(Locale.US, "%1$tH", calendar);
            String minute = String.format(Locale.US, "%1$tM", calendar);
            String second = String.format(Locale.US, "%1$tS", calendar);
            String milli = String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND));
            return month + day + year + hour + minute + second + milli;
        } catch (Exception e) {
            String StrError = "[Exception in" + " StaticFunctions:getDateTime] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");

        }
        // Reached only after a formatting exception; it returns Calendar's own toString text, not
        // the digit string.
        return calendar.toString();

    }

    /*========================================================================================
     //---------------- Used to return system Date and Time in specific format------------
      //---------------------------------------------------------------------------------*/
    //MM/DD HH:MM:SS.millisec
    public static String get_HHMMSSsss() {

        // Same single-Calendar approach as getDateTime, producing MM/dd HH:mm:ss.SSS. %tL yields
        // the milliseconds already zero-padded to three digits.
        Calendar calendar = Calendar.getInstance(Locale.US);
        String month = String.format(Locale.US, "%1$tm", calendar);
        String day = String.format(Locale.US, "%1$td", calendar);
        String hour = String.format(Locale.US, "%1$tH", calendar);
        String minute = String.format(Locale.US, "%1$tM", calendar);
        String second = String.format(Locale.US, "%1$tS", calendar);
        String millisecond = String.format(Locale.US, "%1$tL", calendar);

        return month + "/" + day + " " + hour + ":" + minute + ":" + second + "." + millisecond;
    }

    /**
     * Used to get Current DateTime in specific format
     *
     * @return current DateTime (Format= HHmmss MMddyyyy.)
     * e.g: 173400 12302016.
     */
    public static String getCurrentDateTime() {
        // A new SimpleDateFormat is built on each call; instances of that class are not
        // thread-safe, so none is shared. The default locale and time zone apply.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmss MMddyyyy");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Used to get Time in h:mm aa  format
     *
     * @return current time (Format= h:mm aa.)
     * e.g: 5:34 PM.
     */
    public static String getTimeinHour() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm aa");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Used to check permission is available or not
     *
     * @return : boolean: perissionAvailable or not
     */
    public static boolean isPermissionAvailable(Context context, @NonNull String permission) {
        // Before API 23, permissions are granted at install time, so the method returns true. From
        // API 23, SYSTEM_ALERT_WINDOW is granted through the overlay setting, checked with
        // Settings.canDrawOverlays. Every other permission, and the overlay permission when that
        // check fails, goes through checkSelfPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW) && Settings.canDrawOverlays(context)) {
                return true;
            }
            return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Used to hide keyboard
     */
    public static void hideKeyboard(Activity context) {
        try {
            // Needs a focused view for its window token. With nothing focused, view is null, the
            // call throws, and the catch logs it without hiding the keyboard.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = context.getCurrentFocus();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            String StrError = "[Exception in" + " StaticFunctions:hideKeyboard] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
    }

    public static void refreshFloatingService(Context context) {
        try {
            // Broadcasts the plain action string "refreshFloatingService" only when overlay
            // drawing is permitted; receivers registered for that action do the refresh.
            if (isPermissionAvailable(context, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                Intent intent = new Intent();
                intent.setAction("refreshFloatingService");
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            String StrError = "[Exception in" + " StaticFunctions:refreshFloatingService] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
    }


    /**
     * Used to show snackbar
     */
    public static void createSnackBar(CoordinatorLayout mLayout, String message, String buttonText, int length, boolean isHighlight) {
        try {
            // Chooses the action by buttonText. "DISMISS" must match exactly and gets a red
            // dismiss action. "Set as DropOff" matches ignoring case and gets a green action. Any
            // other text adds no action. A null buttonText throws, is logged, and no snackbar
            // appears.
            final Snackbar snackbar = Snackbar.make(mLayout, message, length);
            if (buttonText.equals("DISMISS")) {
                snackbar.setAction(buttonText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
                snackbar.setActionTextColor(Color.RED);
            } else if (buttonText.equalsIgnoreCase("Set as DropOff")) {
                snackbar.setAction(buttonText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On click, draws a route to the fragment's shared dropOffAddressLatLng,
                        // then reverse geocodes that point and sends the resulting address to the
                        // front seat. Both steps read the same static point, so it must be set
                        // before the snackbar is shown.
                        GoogleMapFragment.getInstance().drawPath(GoogleMapFragment.dropOffAddressLatLng);
                        GoogleMapFragment.getInstance().sendDropOffAddressToFrontSeat(getAddressFromLatLng(GLOBAL_CONTEXT, GoogleMapFragment.dropOffAddressLatLng.latitude, GoogleMapFragment.dropOffAddressLatLng.longitude));
                        snackbar.dismiss();
                    }
                });
                snackbar.setActionTextColor(Color.GREEN);
            }

            View view = snackbar.getView();

            // Highlighting paints the background with dark_red and overrides the red or green
            // action colour with cyan, because it runs after the action is set.
            if (isHighlight) {
                if (GLOBAL_CONTEXT != null)
                    view.setBackgroundColor(GLOBAL_CONTEXT.getResources().getColor(R.color.dark_red));
                snackbar.setActionTextColor(Color.CYAN);
            }
            // Looks up the snackbar's message view by the design library's snackbar_text id to
            // colour it yellow and allow up to 10 lines.
            TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            textView.setMaxLines(10);

            snackbar.show();


        } catch (Exception e) {
            String StrError = "[Exception in" + " StaticFunctions:createSnackBar] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
    }


    /*================================================================================
          //------ Used to check Email Addressed entered in the fields----------
           //----------------------------------------------------------------------------*/
    public static boolean isEmailValid(String email) {
        try {
            // A null email makes matcher throw; the catch logs it and the method returns false.
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunctions:isEmailValid] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
        return false;
    }

    /*================================================================================
            //------ Used to check Cell Number entered in the fields----------
             //----------------------------------------------------------------------------*/
    public static boolean isCellNumberValid(String cellNo) {
        try {
            // Same null handling as isEmailValid: false after logging.
            return Patterns.PHONE.matcher(cellNo).matches();
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunctions:isCellNumberValid] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
        return false;
    }

    /*================================================================================
           //------Used to check app's Internet connectivity availability----------
            //----------------------------------------------------------------------------*/
    public static boolean isNetworkConnected(Context context) {
        try {
            // Caches the ConnectivityManager in the shared static the first time it is needed. The
            // result is true only when the active network exists, reports connected, and
            // IS_NETWORK_ACCESSIBLE is set.
            if (connectivityManager == null)
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected() && IS_NETWORK_ACCESSIBLE;
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunctions:isNetworkConnected] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
        return false;
    }

    /*================================================================================
       //--------------Used to convert Currency string into double value------------
        //----------------------------------------------------------------------------*/
    public static String parseCurrency(String amount) {
        try {
            // Parses with the shared currencyFormat and returns the parsed Number's toString. A
            // ParseException gives "0". Only ParseException is caught, so other exceptions reach
            // the caller.
            return currencyFormat.parse(amount).toString();
        } catch (ParseException e) {
            String StrError = "[Exception in" + " StaticFunctions:parseCurrency] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
        return "0";
    }

    /**
     * Used to convert double value into currency format
     *
     * @return formatted value.
     * e.g: $ 50.45
     */
    public static String formatCurrency(Object value) {
        // Receives any argument that is not a Double. Same USD-to-"$" replacement as the Double
        // overload, but without a try, so every formatting exception reaches the caller.
        String currency = currencyFormat.format(value);

        if (currency.contains("USD")) {
            currency = currency.replace("USD", "$");
        }
        return currency;
    }

    /**
     * Used to get hotspot ip address.
     *
     * @return IPAddress
     */
    public static String getWifiApIpAddress() {
        try {
            // Walks every network interface whose name starts with wlan, swlan0, ap or eth. It
            // returns the first non-loopback address with a 4-byte raw form, which means IPv4. The
            // result follows the system's enumeration order, and null means no match or an
            // exception.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().startsWith("wlan") || intf.getName().startsWith("swlan0") || intf.getName().startsWith("ap") || intf.getName().startsWith("eth")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (inetAddress != null && !inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            String StrError = "[Exception in" + " StaticFunctions:getWifiApIpAddress] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("StaticFunctions", StrError + "\n");
            Log.d("Backseat", StrError);
        }
        return null;
    }

    /**
     * Static long string hash, separate from Object.hashCode. It starts from a fixed seed and, for
     * each character, multiplies by 31 and adds the char code; for a two-character key the result
     * is (seed*31 + c0)*31 + c1. Long overflow wraps silently, and a null key throws.
     */
    public static long hashCode(String key) {
        int length = key.length();
        int characterIndex;
        long hash = 1125899906842597L;

        for (characterIndex = 0; characterIndex < length; characterIndex++)
            hash = hash * 31L + key.charAt(characterIndex);

        return hash;
    }

    /**
     * Same literal that checkPlayStoreUpdate sends as its version parameter.
     */
    public static String getAppVersion() {
        return "7.3.7";
    }
}

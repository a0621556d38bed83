/*
 * Builds the navigation drawer panel: it inflates the layout, wires its buttons and an
 * emergency-type dialog to this fragment as the one click and long-click handler, and routes each
 * press through guiEvents by view id. Whether a press acts or only speaks the button's label
 * depends on the shared StaticDeclarations.IS_ACCESSIBILITY_MODE flag and on tap versus long
 * press. An emergency choice either calls requestHelp on the connection object held by
 * MainActivity or posts a message over HTTP. From onStart to onStop the fragment is registered as
 * a response listener with the service messenger on MainActivity, and hardware addresses in those
 * responses are saved to shared preferences.
 */
package ralleren.bsd.backseat.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticClasses;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.network.HttpVolleyRequests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NavigationFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, CallbackResponseListener {

    /**
     * Public and static so that other code, such as MainActivity.showFragment callers, can name
     * this screen by the same key the other fragments' TAG constants use.
     */
    public static String TAG = "Navigation Screen";

    /**
     * Built once per view in initializeUXVariables. The medical, fire and police buttons live
     * inside its content view, not in the fragment layout.
     */
    private Dialog emergencyDialogue;

    /**
     * Request body for the emergency POST. It is a field that is reused, so each emergency case
     * overwrites the same two keys, "msg" and "user", before sending.
     */
    private Map<String, String> data = new HashMap<String, String>();

    /**
     * Holds this fragment once initializeUXVariables has run. It is the object sent to the service
     * in the add and remove messages, so both messages carry the same reference.
     */
    private CallbackResponseListener callbackResponseListener;

    /**
     * Lazily created shared instance. getInstance returns the same object on every call after the
     * first, until the static is reset.
     */
    private static NavigationFragment navigationFragment = null;

    public static NavigationFragment getInstance() {

        if (navigationFragment == null) {
            navigationFragment = new NavigationFragment();
        }

        return navigationFragment;
    }

    /**
     * Public so that code outside this class can reach the check-balance button. It is assigned
     * only when the view is built.
     */
    public Button btnCheckBalance;

    /**
     * Static, so it is shared by every instance. It is set in initializeUXVariables and set back
     * to null in onDestroyView.
     */
    public static Button btnEmergency;
    private Button btnMedical;
    private Button btnFire;
    private Button btnPolice;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_nav_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // All lookups and listener wiring wait until the view exists. Any exception is written
            // to the log file, to logcat and to a long toast rather than thrown.
            initializeUXVariables(view);
        } catch (Exception e) {
            String exception = "[Exception in NavigationFragment:onViewCreated] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("NavigationFragment", exception + "\n");
            Log.d("Backseat", exception);
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }
    }

    private void initializeUXVariables(View view) {

        try {

            Button btnHome = (Button) view.findViewById(R.id.btn_home);
            Button btnDriverInfo = (Button) view.findViewById(R.id.btn_driver_info);
            Button btnGoogleMap = (Button) view.findViewById(R.id.btn_google_map);
            btnCheckBalance = (Button) view.findViewById(R.id.btn_check_balance);

            TextView tvAppVersion = (TextView) view.findViewById(R.id.tvAppVersion);

            btnEmergency = (Button) view.findViewById(R.id.btn_emergency_call);

            // Tapping the settings area delegates to MainActivity, and does nothing when no
            // activity instance is registered.
            RelativeLayout rlSettingsDialog = (RelativeLayout) view.findViewById(R.id.rlSettingsDialog);
            rlSettingsDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainActivity.getInstance() != null)
                        MainActivity.getInstance().openSettingsDialog();
                }
            });

            // The dialog takes the hosting activity as its context, so getActivity must be
            // non-null here. That holds in onViewCreated.
            emergencyDialogue = new Dialog(getActivity());
            emergencyDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            emergencyDialogue.setContentView(R.layout.dialog_emergency_type);

            // These ids are looked up on the dialog, because they are not part of the fragment's
            // view.
            btnMedical = (Button) emergencyDialogue.findViewById(R.id.btn_medical_emg);
            btnFire = (Button) emergencyDialogue.findViewById(R.id.btn_fire_Emg);
            btnPolice = (Button) emergencyDialogue.findViewById(R.id.btn_police_emg);

            tvAppVersion.setText("Version   " + StaticFunctions.getAppVersion());

            // This must be set before onStart runs addCallbackListener. If an exception is thrown
            // earlier in this method, the field stays null and the messages carry null.
            callbackResponseListener = this;

            // Home, driver info and map are passed in because they are locals. The other buttons
            // are reached through fields.
            clickListener(btnHome, btnDriverInfo, btnGoogleMap);

        } catch (Exception e) {
            String exception = "[Exception in NavigationFragment:initializeUXVariables] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("NavigationFragment", exception + "\n");
            Log.d("Backseat", exception);
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }
    }

    /**
     * Registers this fragment for both tap and long press on all eight buttons, so onClick and
     * onLongClick must tell them apart by view id in guiEvents. A null button throws, which is
     * caught here, and any buttons after it stay unwired.
     */
    private void clickListener(Button btnHome, Button btnDriverInfo, Button btnGoogleMap) {

        try {

            btnHome.setOnClickListener(this);
            btnDriverInfo.setOnClickListener(this);
            btnGoogleMap.setOnClickListener(this);
            btnCheckBalance.setOnClickListener(this);
            btnEmergency.setOnClickListener(this);
            btnMedical.setOnClickListener(this);
            btnFire.setOnClickListener(this);
            btnPolice.setOnClickListener(this);

            btnHome.setOnLongClickListener(this);
            btnDriverInfo.setOnLongClickListener(this);
            btnGoogleMap.setOnLongClickListener(this);
            btnCheckBalance.setOnLongClickListener(this);
            btnEmergency.setOnLongClickListener(this);
            btnMedical.setOnLongClickListener(this);
            btnFire.setOnLongClickListener(this);
            btnPolice.setOnLongClickListener(this);

        } catch (Exception e) {
            String exception = "[Exception in NavigationFragment:clickListener] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("NavigationFragment", exception + "\n");
            Log.d("Backseat", exception);
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers with the service each time the fragment becomes visible. It is paired with
        // removeCallbackListener in onStop.
        addCallbackListener();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static reference when the view goes away. The emergency cases in guiEvents
        // call btnEmergency.setEnabled, so they depend on the view being alive.
        btnEmergency = null;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Publishes the current activity as the app-wide context so that shared helpers, such
            // as the toasts, use this screen's activity.
            StaticDeclarations.GLOBAL_CONTEXT = NavigationFragment.this.getActivity();
        } catch (Exception e) {
            String exception = "[Exception in NavigationFragment:onResume] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("NavigationFragment", exception + "\n");
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }
    }


    @Override
    public void onStop() {

        try {

            // Unregisters before super.onStop, so no response is delivered to this fragment once
            // it stops.
            removeCallbackListener();

            super.onStop();
        } catch (Exception e) {
            String exception = "[Exception in NavigationFragment:onStop] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("NavigationFragment", exception + "\n");
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }

    }

    @Override
    public void onClick(View view) {

        try {
            // A plain tap acts normally but only speaks the label in accessibility mode.
            // onLongClick applies the reverse rule.
            if (StaticDeclarations.IS_ACCESSIBILITY_MODE)
                guiEvents(view, false);
            else
                guiEvents(view, true);

        } catch (Exception e) {
            String exception = "[Exception in NavigationFragment:onClick] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("NavigationFragment", exception + "\n");
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }

    }

    @Override
    public boolean onLongClick(View view) {

        try {

            // With accessibility mode off, a long press speaks the label. With it on, a long press
            // acts, so a tap can be used to hear a button before committing.
            if (StaticDeclarations.IS_ACCESSIBILITY_MODE)
                guiEvents(view, true);
            else
                guiEvents(view, false);

            // A long press on the emergency button also switches accessibility mode on, after
            // guiEvents has already run with the old flag. The first such press therefore speaks
            // the label and then announces the mode change. Later presses leave the flag set, and
            // nothing here turns it off.
            if (view.getId() == R.id.btn_emergency_call) {

                if (!StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                    StaticDeclarations.IS_ACCESSIBILITY_MODE = true;
                    StaticFunctions.accessibilityTextToSpeech(getString(R.string.accessibility_on));
                }

            }

        } catch (Exception e) {
            String exception = "[Exception in NavigationFragment:onLongClick] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("NavigationFragment", exception + "\n");
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }

        // Returning true consumes the long press, so Android does not also deliver a click for the
        // same touch.
        return true;
    }

    // proceed == true performs the button's action, otherwise its label is spoken aloud
    private void guiEvents(View v, boolean proceed) {

        try {

            // A new request helper is built on every press, with this fragment as its listener.
            // Only the emergency cases use it.
            HttpVolleyRequests httpRequests = new HttpVolleyRequests(getActivity(), this);

            // Each case tests proceed. When it is false, the case speaks a string resource and
            // changes no state.
            switch (v.getId()) {

                case R.id.btn_home:

                    if (proceed)
                        ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                    else
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.nav_btn_home));

                    break;

                case R.id.btn_driver_info:

                    if (proceed)
                        ((MainActivity) getActivity()).showFragment(DriverInfoFragment.TAG);
                    else
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.nav_btn_driver_info));

                    break;

                case R.id.btn_check_balance:

                    if (proceed) {

                        // Routing example: a payment method of "Voucher", or one such as "X-V",
                        // goes home after hiding the swipe overlay and calling onLoadingFinish on
                        // the SDK held in StaticDeclarations. "R-V" ends with "-V" but is
                        // excluded, so it falls to the next test. That test opens CardTypeFragment
                        // only when there is no trip, or when the pay status is "0" and the card
                        // balance is exactly 0.00. In every other case the press does nothing.
                        if (StaticDeclarations.tripData != null && (StaticDeclarations.tripData.getPaymentMethod().contains("Voucher") || (StaticDeclarations.tripData.getPaymentMethod().endsWith("-V") && !StaticDeclarations.tripData.getPaymentMethod().endsWith("R-V")))) {

                            MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);

                            StaticDeclarations.ingenicoSdk.onLoadingFinish();

                            MainActivity.getInstance().showFragment(HomeFragment.TAG);

                        } else if (StaticDeclarations.tripData == null || (StaticDeclarations.tripData.getTripPayStatus().equals("0") && StaticDeclarations.tripData.getCardBalance() == 0.00)) {
                            ((MainActivity) getActivity()).showFragment(CardTypeFragment.TAG);
                        }

                    } else
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.nav_btn_check_balance));

                    break;

                case R.id.btn_emergency_call:

                    // The dialog's prompt is spoken first, then the dialog shows its three
                    // emergency types.
                    if (proceed) {
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.dialog_emergency));
                        emergencyDialogue.show();
                    } else
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.nav_btn_emergency));

                    break;

                case R.id.btn_medical_emg:

                    if (proceed) {

                        // The emergency button is disabled as soon as any type is confirmed.
                        // Nothing in this class enables it again.
                        btnEmergency.setEnabled(false);

                        // The connection on MainActivity is used only when ITC_DIM_ADDRESS is null
                        // and that connection exists and reports itself alive. Otherwise the HTTP
                        // post to AddEmergencyMsgFromDevice is the fallback.
                        if (AppConstants.ITC_DIM_ADDRESS == null && MainActivity.getInstance().icabbi != null && MainActivity.getInstance().icabbi.isConnectionAlive()) {

                            MainActivity.getInstance().icabbi.requestHelp();

                        } else {

                            // The message names the vehicle by DRIVER_ID. For example, with the id
                            // 12 it reads "Passenger in Veh:12 requested MEDICAL Emergency". The
                            // same id is sent as the user.
                            data.put("msg", "Passenger in Veh:" + StaticDeclarations.DRIVER_ID + " requested MEDICAL Emergency");
                            data.put("user", StaticDeclarations.DRIVER_ID);

                            httpRequests.postHttp(StaticClasses.APIs.AddEmergencyMsgFromDevice, data, false, 3);

                        }

                        // The confirmation toast and speech are given on both branches, using the
                        // button's own label text. They do not wait for the request to finish.
                        MainActivity.getInstance().showCustomToast(btnMedical.getText().toString() + " emergency sent to back office", -1, false);

                        StaticFunctions.accessibilityTextToSpeech(btnMedical.getText().toString() + " emergency sent to back office");

                        // The dialog is dismissed only after the request has been made and the
                        // confirmation given. On the speech-only path it stays open.
                        emergencyDialogue.dismiss();

                    } else
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.dialog_medical_emergency));

                    break;

                case R.id.btn_fire_Emg:

                    if (proceed) {

                        btnEmergency.setEnabled(false);

                        // Same routing rule as the medical case. Only the message word and the
                        // button used for the label differ.
                        if (AppConstants.ITC_DIM_ADDRESS == null && MainActivity.getInstance().icabbi != null && MainActivity.getInstance().icabbi.isConnectionAlive()) {

                            MainActivity.getInstance().icabbi.requestHelp();

                        } else {

                            data.put("msg", "Passenger in Veh:" + StaticDeclarations.DRIVER_ID + " requested FIRE Emergency");
                            data.put("user", StaticDeclarations.DRIVER_ID);

                            httpRequests.postHttp(StaticClasses.APIs.AddEmergencyMsgFromDevice, data, false, 3);

                        }

                        MainActivity.getInstance().showCustomToast(btnFire.getText().toString() + " emergency sent to back office", -1, false);

                        StaticFunctions.accessibilityTextToSpeech(btnFire.getText().toString() + " emergency sent to back office");

                        emergencyDialogue.dismiss();

                    } else
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.dialog_fire_emergency));

                    break;

                case R.id.btn_police_emg:

                    if (proceed) {

                        btnEmergency.setEnabled(false);

                        // Same routing rule as the medical case, with the word POLICE in the
                        // posted message.
                        if (AppConstants.ITC_DIM_ADDRESS == null && MainActivity.getInstance().icabbi != null && MainActivity.getInstance().icabbi.isConnectionAlive()) {

                            MainActivity.getInstance().icabbi.requestHelp();

                        } else {

                            data.put("msg", "Passenger in Veh:" + StaticDeclarations.DRIVER_ID + " requested POLICE Emergency");
                            data.put("user", StaticDeclarations.DRIVER_ID);

                            httpRequests.postHttp(StaticClasses.APIs.AddEmergencyMsgFromDevice, data, false, 3);

                        }

                        MainActivity.getInstance().showCustomToast(btnPolice.getText().toString() + " emergency sent to back office", -1, false);

                        StaticFunctions.accessibilityTextToSpeech(btnPolice.getText().toString() + " emergency sent to back office");

                        emergencyDialogue.dismiss();
                    } else
                        StaticFunctions.accessibilityTextToSpeech(getString(R.string.dialog_police_emergency));
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            String exception = "[Exception in NavigationFragment:guiEvents] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("NavigationFragment", exception + "\n");
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }

    }

    /**
     * Sends this fragment's listener to the service through the messenger on MainActivity, using
     * the what code 200002. It is skipped silently when either the activity instance or the
     * messenger is missing. Only a RemoteException is caught here.
     */
    private void addCallbackListener() {

        try {

            if (MainActivity.getInstance() != null && MainActivity.getInstance().backseatServiceMessenger != null) {
                Message message = Message.obtain();
                message.what = 200002;
                message.obj = callbackResponseListener;
                MainActivity.getInstance().backseatServiceMessenger.send(message);
            }

        } catch (RemoteException e) {
            String exception = "[Exception in NavigationFragment:addCallbackListener] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("NavigationFragment", exception + "\n");
            Log.d("Backseat", exception);
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }

    }

    /**
     * Sends the same listener reference with the what code 200003, which differs from the one used
     * in addCallbackListener. It has the same null guards, so when the messenger is absent nothing
     * is sent.
     */
    private void removeCallbackListener() {

        try {

            if (MainActivity.getInstance() != null && MainActivity.getInstance().backseatServiceMessenger != null) {
                Message message = Message.obtain();
                message.what = 200003;
                message.obj = callbackResponseListener;
                MainActivity.getInstance().backseatServiceMessenger.send(message);
            }

        } catch (RemoteException e) {
            String exception = "[Exception in NavigationFragment:removeCallbackListener] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("NavigationFragment", exception + "\n");
            Log.d("Backseat", exception);
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }

    }

    /**
     * Called with results for this listener. Only the SDGetHardwareAddresses request code is
     * handled, and every other code is ignored.
     */
    @Override
    public void callbackResponseReceived(int requestCode, JSONObject responseData, int status) {

        switch (requestCode) {
            // hardware address list response
            case StaticClasses.APIs.SDGetHardwareAddresses:
                try {

                    // A status of zero or less, or a null body, leaves the stored addresses
                    // unchanged.
                    if (status > 0 && responseData != null) {

                        // The array is fetched again on every loop test and every access. A
                        // missing HardwareAddressList key throws, and that is caught below.
                        for (int i = 0; i < responseData.getJSONArray("HardwareAddressList").length(); i++) {

                            String hardwareName = responseData.getJSONArray("HardwareAddressList").getJSONObject(i).get("HardwareName").toString();
                            String address = responseData.getJSONArray("HardwareAddressList").getJSONObject(i).get("Address").toString();

                            // Names are compared ignoring case, so "domelight" also matches.
                            // Entries with any other name are skipped. A repeated name overwrites
                            // the earlier saved value, so the last entry wins.
                            if (hardwareName.equalsIgnoreCase("DomeLight")) {
                                AppSharedPreferences.setDomeLightInfo(getActivity(), hardwareName, address);
                            } else if (hardwareName.equalsIgnoreCase("Ingenico")) {
                                AppSharedPreferences.setIngenicoInfo(getActivity(), hardwareName, address);
                            }

                        }

                    }

                } catch (Exception e) {
                    // Failures here are written to the log file and to logcat only, with no toast,
                    // unlike the click handlers.
                    String exception = "[Exception in NavigationFragment:callbackResponseReceived:SDGetHardwareAddresses] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("NavigationFragment", exception + "\n");
                    Log.d("Backseat", exception);
                }
                break;
            default:
                break;
        }
    }

}

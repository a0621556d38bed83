/*
 * Shows the driver's company, name, face-card details and photo, fetched by a GetDriverInfo HTTP
 * request, and speaks a field aloud when it is tapped. When the shared fragmentInView value
 * matches TAG, onResume sets the loudspeaker, sends this fragment to the service messenger, starts
 * the request and arms a 60-second timer that switches back to the home fragment; onStop sends the
 * fragment again under another code. callbackResponseReceived stores the response fields in the
 * HeartBeatInfo kept in shared preferences, and updateDriverInfo then reads that stored copy on
 * the UI thread to fill the views. A response reporting a failed connection repeats the request
 * after 3 seconds.
 */
package ralleren.bsd.backseat.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.HeartBeatInfo;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.LocalExceptions;
import ralleren.bsd.backseat.common.StaticClasses;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.interfaces.ExceptionListener;
import ralleren.bsd.backseat.network.HttpVolleyRequests;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DriverInfoFragment extends Fragment implements CallbackResponseListener, View.OnClickListener, ExceptionListener {

    /**
     * Compared, ignoring case, with StaticDeclarations.fragmentInView in onResume and in the
     * timeout task to tell whether this screen is the one in view.
     */
    public static String TAG = "Driver Info Screen";
    /**
     * Set by getInstance when null, overwritten in onAttach and cleared in onDetach, so
     * getInstance after a detach builds a fresh, unattached fragment.
     */
    private static DriverInfoFragment driverInfoFragment;
    /**
     * Built without a title bar in initializeUXVariables, so it stays null until the view has been
     * created.
     */
    public Dialog appUpdateDialog;
    private TextView tvCompanyName, tvCompanyNumber, tvDriverName, tvDriverInfoCardTitle,
            tvDriverCardExpiry, tvDriverFaceCardID, tvDriverRules, tvPassengerNotify;
    private ImageView driverImg, driverFaceCard;
    /**
     * Holds the single-shot return-to-home task; onDestroy cancels this Timer for good, and a
     * cancelled Timer throws IllegalStateException on any later schedule, which onResume's catch
     * would only log.
     */
    private Timer driverInfoFragmentScheduler = new Timer();
    private TimerTask driverInfoFragmentTimerTask;
    /**
     * A separate Timer, with its own thread, for the 3-second retry of getDriverINFO, so
     * cancelling or purging one task never touches the other.
     */
    private Timer retryDriverInfoTimer = new Timer();
    private TimerTask retryDriverInfoTimerTask;
    private CoordinatorLayout mCoordinatorLayout;
    private RelativeLayout relativeLayoutDriverAlternateRecord;

    /**
     * Returns the instance recorded by onAttach, or a new fragment when none is recorded.
     */
    public static DriverInfoFragment getInstance() {
        if (driverInfoFragment == null)
            driverInfoFragment = new DriverInfoFragment();
        return driverInfoFragment;
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        /**
         * The onCreateView method is called when Fragment should create its View object hierarchy,
         * either dynamically or via XML layout inflation.
         */
        return inflater.inflate(R.layout.fragment_driver_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            /**
             * This event is triggered soon after onCreateView().
             * Any view setup should occur here.  E.g., view lookups and attaching view listeners.
             */
            super.onViewCreated(view, savedInstanceState);
            // View lookups need the inflated view, so they can only happen here and not in
            // onAttach.
            initializeUXVariables(view);
        } catch (Exception e) {
            // Builds a log line from the line number of the exception's third stack frame and its
            // message, then writes it to the log file and shows it as a toast.
            String msg = "[Exception in DriverInfoFragment:onViewCreated] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";

            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Finds every view the fragment writes to or listens on; it must run before clickListener and
     * updateDriverInfo, which both dereference these fields, so updates that arrive before the
     * view exists end in their catch blocks.
     */
    private void initializeUXVariables(View view) {
        try {

            tvCompanyNumber = (TextView) view.findViewById(R.id.tvCompanyNumberVal);
            tvCompanyName = (TextView) view.findViewById(R.id.tvCompanyName);
            tvDriverRules = (TextView) view.findViewById(R.id.tvDriverRule);
            tvDriverInfoCardTitle = (TextView) view.findViewById(R.id.tvDriverIdCard);
            tvDriverName = (TextView) view.findViewById(R.id.tvDriverName);
            tvDriverCardExpiry = (TextView) view.findViewById(R.id.tvDriverCardExpiry);
            tvDriverFaceCardID = (TextView) view.findViewById(R.id.tvDriverIDNumber);
            tvPassengerNotify = (TextView) view.findViewById(R.id.tvPassengerNotify);
            relativeLayoutDriverAlternateRecord = (RelativeLayout) view.findViewById(R.id.rldriverAlternateRecord);

            driverFaceCard = (ImageView) view.findViewById(R.id.driverFaceCard);
            driverImg = (ImageView) view.findViewById(R.id.driverImg);

            // Called only after all text views and the face-card image are found, because
            // clickListener dereferences each of them; a null one stops the remaining listeners
            // from being set.
            clickListener();
            // Passed by callBackExceptionListener to LocalExceptions as the layout it reports
            // into.
            mCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);
            // getActivity() is non-null here because onViewCreated runs while the fragment is
            // attached.
            appUpdateDialog = new Dialog(getActivity());
            appUpdateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        } catch (Exception e) {
            String msg = "[Exception in DriverInfoFragment:initializeUXVariables] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";

            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Routes taps on the text views and the face-card image to onClick; driverImg and the
     * alternate-record layout get no listener, so tapping them speaks nothing.
     */
    private void clickListener() {
        try {
            tvCompanyName.setOnClickListener(this);
            tvCompanyNumber.setOnClickListener(this);
            tvDriverRules.setOnClickListener(this);

            tvDriverInfoCardTitle.setOnClickListener(this);
            tvDriverName.setOnClickListener(this);
            tvDriverCardExpiry.setOnClickListener(this);
            tvDriverFaceCardID.setOnClickListener(this);
            tvPassengerNotify.setOnClickListener(this);
            driverFaceCard.setOnClickListener(this);
        } catch (Exception e) {
            String msg = "[Exception in DriverInfoFragment:clickListener] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";

            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }

    }

    /**
     * Sends a pooled Message with code 200002 and this fragment as its obj through MainActivity's
     * service messenger; when either MainActivity or the messenger is null, nothing is sent and
     * nothing is reported.
     */
    private void addCallbackListener() {
        try {
            if (MainActivity.getInstance() != null && MainActivity.getInstance().backseatServiceMessenger != null) {
                Message message = Message.obtain();
                message.what = 200002;
                message.obj = this;
                MainActivity.getInstance().backseatServiceMessenger.send(message);
            }
        } catch (RemoteException e) {
            String msg = "[Exception in DriverInfoFragment:AddCallBackListener] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";

            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Same as addCallbackListener but with code 200003; onStop calls it, pairing it with the send
     * made in onResume.
     */
    private void removeCallbackListener() {
        try {
            if (MainActivity.getInstance() != null && MainActivity.getInstance().backseatServiceMessenger != null) {
                Message message = Message.obtain();
                message.what = 200003;
                message.obj = this;
                MainActivity.getInstance().backseatServiceMessenger.send(message);
            }
        } catch (RemoteException e) {
            String msg = "[Exception in DriverInfoFragment:RemoveCallBackListener] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";

            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Everything after super.onResume runs only when fragmentInView equals TAG, so a resume while
     * another screen is recorded sends no request and starts no timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (StaticDeclarations.fragmentInView.equalsIgnoreCase(DriverInfoFragment.TAG)) {
            // Without a wired headset the loudspeaker is always turned on; with one, only when
            // swiper setup has completed and no battery-check call is running, otherwise the
            // speaker state is left as it was.
            if (!StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                StaticFunctions.setLoudSpeaker(true);
            } else {
                if (StaticDeclarations.IS_SWIPER_SETUP_COMPLETED && !StaticDeclarations.isBatteryCheckCall) {
                    StaticFunctions.setLoudSpeaker(true);
                }
            }
            try {
                addCallbackListener();
                StaticDeclarations.GLOBAL_CONTEXT = getActivity();

                // A fresh request is made on every qualifying resume; the reply arrives in
                // callbackResponseReceived under the same request code.
                getDriverINFO();
                // Cancels the task left by an earlier resume so at most one timeout is pending,
                // and purge drops cancelled tasks from the Timer's queue.
                if (driverInfoFragmentTimerTask != null) {
                    driverInfoFragmentTimerTask.cancel();
                    driverInfoFragmentTimerTask = null;
                    driverInfoFragmentScheduler.purge();
                }
                //return to home fragment after 1 min if this fragment is still in view.
                driverInfoFragmentTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's thread; if the fragment was detached during the
                        // minute, getActivity() is null and nothing happens.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                // Checked again on the UI thread, so if another fragment has been
                                // shown since, the timeout does not switch screens.
                                if (MainActivity.getInstance() != null &&
                                        StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
                                    MainActivity.getInstance().showFragment(HomeFragment.TAG);
                                }
                            }
                        });
                    }
                };
                // 60000 ms is one minute, run once; leaving and resuming this screen restarts the
                // countdown.
                driverInfoFragmentScheduler.schedule(driverInfoFragmentTimerTask, 60000L);

            } catch (Exception e) {
                // Failures here are only written to the log file, with no toast.
                String msg = "[Exception in DriverInfoFragment:onResume] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                        "\n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        /**
         * onAttach--called once the fragment is associated with its activity.
         */
        try {
            super.onAttach(context);
            // Records the instance the system attached so getInstance hands back this fragment
            // rather than creating a new one.
            driverInfoFragment = this;
        } catch (Exception e) {
            String msg = "[Exception in DriverInfoFragment:onAttach] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";

            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDetach() {
        try {
            /**
             * onDetach--called immediately prior to the fragment no longer being associated with its activity
             */
            super.onDetach();
            driverInfoFragment = null;
        } catch (Exception e) {
            String msg = "[Exception in DriverInfoFragment:onAttach] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";

            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling both Timers discards any pending timeout and retry tasks and ends their
        // threads before the fragment is destroyed.
        driverInfoFragmentScheduler.cancel();
        retryDriverInfoTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onStop() {

        try {
            // Sends the 200003 message before super.onStop, while MainActivity and its messenger
            // are still reachable.
            removeCallbackListener();
            super.onStop();
        } catch (Exception e) {
            String msg = "[Exception in DriverInfoFragment:onStop]" + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";

            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);

        }
    }

    /**
     * Posts driverno set to StaticDeclarations.DRIVER_ID to the GetDriverInfo API; the API
     * constant is also the request code that callbackResponseReceived matches. It is called from
     * onResume on the UI thread and from the retry task on the retry Timer's thread.
     */
    public void getDriverINFO() {
        try {
            HttpVolleyRequests httpVolleyRequests = new HttpVolleyRequests(getActivity(), this);
            Map<String, String> postDriverInfo = new HashMap<>();
            postDriverInfo.put("driverno", StaticDeclarations.DRIVER_ID);
            httpVolleyRequests.postHttp(StaticClasses.APIs.GetDriverInfo, postDriverInfo, false, 3);
        } catch (Exception e) {
            String msg = "[Exception in DriverInfoFragment:getDriverINFO] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
        }
    }

    /**
     * Glide.with(this) ties the load to this fragment's lifecycle, and DiskCacheStrategy.ALL
     * caches both the downloaded and the resized image on disk, so later loads of the same URL can
     * skip the network.
     */
    private void getDriverSnap(String driverPicture, final ImageView driverImg) {
        try {
            Glide.with(this)
                    .load(driverPicture)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(driverImg);

        } catch (Exception e) {
            String msg = "[Exception in DriverInfoFragment:getDriverSnap] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";

            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }




    /**
     * Responses for any other request code are ignored; a status of 1 with a body counts as
     * success.
     */
    @Override
    public void callbackResponseReceived(int requestCode, JSONObject responseJSON, int responseStatusCode) {
        if (requestCode == StaticClasses.APIs.GetDriverInfo) {
            try {
                if (responseStatusCode == 1 && responseJSON != null) {
                    // A missing key becomes "", which updateDriverInfo's isEmpty checks treat as
                    // no value, leaving that view's current text in place.
                    String clientName = (responseJSON.has("DriverCompanyName")) ? responseJSON.getString("DriverCompanyName") : "";

                    String clientPhoneNumber = (responseJSON.has("DriverCompanyPhone")) ? responseJSON.getString("DriverCompanyPhone") : "";

                    String driverName = (responseJSON.has("DriverName")) ? responseJSON.getString("DriverName") : "";

                    String driverCardExpiry = (responseJSON.has("FaceCardExpiry")) ? responseJSON.getString("FaceCardExpiry") : "";

                    String driverFaceCardID = (responseJSON.has("FaceCardID")) ? responseJSON.getString("FaceCardID") : "";

                    String driverPicture = (responseJSON.has("DriverPicture")) ? responseJSON.getString("DriverPicture") : "";

                    String driverFaceCardImage = (responseJSON.has("DriverFaceCardImage")) ? responseJSON.getString("DriverFaceCardImage") : "";

                    //  Get Existing HeartBeat Info
                    HeartBeatInfo heartBeatInfo = AppSharedPreferences.getHeartBeatInfo(getActivity());
                    // Starts from the stored HeartBeatInfo so fields not set here keep their saved
                    // values; a new object is used only when nothing is stored yet.
                    if (heartBeatInfo == null) {
                        heartBeatInfo = new HeartBeatInfo();
                    }
                    //  Save Updated HeartBeat Info
                    heartBeatInfo.setClientName(clientName);
                    heartBeatInfo.setClientPhoneNumber(clientPhoneNumber);
                    heartBeatInfo.setDriverName(driverName);
                    heartBeatInfo.setDriverFaceCardImage(driverFaceCardImage);
                    heartBeatInfo.setDriverCardExpiry(driverCardExpiry);
                    heartBeatInfo.setDriverFaceCardID(driverFaceCardID);
                    heartBeatInfo.setDriverPicture(driverPicture);
                    // Saved before the UI update because updateDriverInfo reads shared
                    // preferences, not these local strings.
                    AppSharedPreferences.saveHeartBeatInfo(getActivity(), heartBeatInfo);
                    // The views may only be touched on the UI thread; runOnUiThread runs the task
                    // at once when already on it and posts it otherwise.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDriverInfo();
                        }
                    });

                } else if (null != responseJSON) {
                    // Only this exact message text triggers a retry; any other failed response is
                    // dropped. A failing retry reaches this branch again, so retries repeat every
                    // 3 seconds until a different response arrives.
                    if (responseJSON.has("responseMessage") && responseJSON.getString("responseMessage").equals("Connection Could not be Established.")) {
                        // Cancels a retry still pending so only one is queued at a time.
                        if (retryDriverInfoTimerTask != null) {
                            retryDriverInfoTimerTask.cancel();
                            retryDriverInfoTimer.purge();
                        }
                        retryDriverInfoTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the retry Timer's thread, not the UI thread.
                                getDriverINFO();
                            }
                        };
                        retryDriverInfoTimer.schedule(retryDriverInfoTimerTask, 3000);
                    }
                }
            } catch (Exception e) {
                String msg = "[Exception in DriverInfoFragment:callbackResponseReceived:GetDriverInfo] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                        "\n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
                // Hands the message to callBackExceptionListener, which reports it through
                // LocalExceptions with the coordinator layout.
                callBackExceptionListener(msg);
            }
        }
    }

    /**
     * Fills the views from the HeartBeatInfo in shared preferences rather than from a response, so
     * it also shows whatever was last stored; empty fields leave the existing text unchanged.
     */
    public void updateDriverInfo() {
        try {
            //get heartbeat info from sharedPreferences
            HeartBeatInfo heartBeatInfo = AppSharedPreferences.getHeartBeatInfo(getActivity());
            if (heartBeatInfo != null) {
                if (!heartBeatInfo.getClientName().isEmpty())
                    tvCompanyName.setText(heartBeatInfo.getClientName());

                if (!heartBeatInfo.getClientPhoneNumber().isEmpty())
                    tvCompanyNumber.setText(heartBeatInfo.getClientPhoneNumber());
                if (!heartBeatInfo.getDriverName().isEmpty()) {
                    // A name is shown only when longer than 2 characters, so a 2-character value
                    // such as "AB" is skipped.
                    if (heartBeatInfo.getDriverName().length() > 2) {
                        // Keeps the label before the first ':' of the current text, bolds it and
                        // appends the value; for example "Driver Name: -" with the value "XYZ"
                        // becomes bold "Driver Name" followed by " : XYZ", and a later update
                        // finds the same label again.
                        tvDriverName.setText(Html.fromHtml("<font><b>" + tvDriverName.getText().toString().split(":")[0] + "</b></font> : " + heartBeatInfo.getDriverName()));
                    }
                }
                if (!heartBeatInfo.getDriverCardExpiry().isEmpty()) {
                    tvDriverCardExpiry.setText(Html.fromHtml("<font><b>" + tvDriverCardExpiry.getText().toString().split(":")[0] + "</b></font> : " + heartBeatInfo.getDriverCardExpiry()));
                }

                if (!heartBeatInfo.getDriverFaceCardID().isEmpty())
                    tvDriverFaceCardID.setText(Html.fromHtml("<font><b>" + tvDriverFaceCardID.getText().toString().split(":")[0] + "</b></font> : " + heartBeatInfo.getDriverFaceCardID()));

                // The face card is shown when its URL, lowercased, ends in .png or .jpg, so
                // "card.JPG" qualifies while ".jpeg" does not; the alternate-record layout is then
                // hidden.
                if ((!heartBeatInfo.getDriverFaceCardImage().isEmpty() &&
                        heartBeatInfo.getDriverFaceCardImage().toLowerCase().endsWith(".png")) ||
                        (heartBeatInfo.getDriverFaceCardImage().toLowerCase().endsWith(".jpg"))) {
                    driverFaceCard.setVisibility(View.VISIBLE);
                    relativeLayoutDriverAlternateRecord.setVisibility(View.GONE);

                    getDriverSnap(heartBeatInfo.getDriverFaceCardImage(), driverFaceCard);
                } else {
                    // Otherwise the alternate-record layout is shown with the driver picture,
                    // using the same extension test, or the built-in ic_driver drawable when the
                    // picture URL does not match.
                    driverFaceCard.setVisibility(View.GONE);
                    relativeLayoutDriverAlternateRecord.setVisibility(View.VISIBLE);
                    if (!heartBeatInfo.getDriverPicture().isEmpty() &&
                            heartBeatInfo.getDriverPicture().toLowerCase().endsWith(".png") ||
                            (heartBeatInfo.getDriverPicture().toLowerCase().endsWith(".jpg"))) {
                        getDriverSnap(heartBeatInfo.getDriverPicture(), driverImg);
                    } else {
                        driverImg.setImageResource(R.drawable.ic_driver);
                    }
                }
            } else {
                // With nothing stored yet, a toast is shown and every view keeps its layout text.
                StaticFunctions.showToast("No driver Info", Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            String msg = "[Exception in DriverInfoFragment:updateDriverInfo] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Passes the hosting activity and mCoordinatorLayout to LocalExceptions; both come from the
     * fragment's state, so a call before the view exists passes a null layout.
     */
    @Override
    public void callBackExceptionListener(String exception) {
        try {
            LocalExceptions localExceptions = new LocalExceptions();
            localExceptions.LogException(getActivity(), mCoordinatorLayout, exception);

        } catch (Exception e) {
            String msg = "[Exception in DriverInfoFragment:callBackExceptionListener] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Speaks the tapped view's current text; a tap on the face-card image speaks the card title,
     * and the rules view speaks a separate string resource instead of its displayed text.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.tvCompanyName:
                    StaticFunctions.accessibilityTextToSpeech(tvCompanyName.getText().toString());
                    break;
                case R.id.tvCompanyNumberVal:
                    StaticFunctions.accessibilityTextToSpeech(tvCompanyNumber.getText().toString());
                    break;
                case R.id.tvDriverIdCard:
                case R.id.driverFaceCard:
                    StaticFunctions.accessibilityTextToSpeech(tvDriverInfoCardTitle.getText().toString());
                    break;
                case R.id.tvDriverName:
                    StaticFunctions.accessibilityTextToSpeech(tvDriverName.getText().toString());
                    break;
                case R.id.tvDriverCardExpiry:
                    StaticFunctions.accessibilityTextToSpeech(tvDriverCardExpiry.getText().toString());
                    break;
                case R.id.tvDriverIDNumber:
                    StaticFunctions.accessibilityTextToSpeech(tvDriverFaceCardID.getText().toString());
                    break;

                case R.id.tvPassengerNotify:
                    StaticFunctions.accessibilityTextToSpeech(tvPassengerNotify.getText().toString());
                    break;
                case R.id.tvDriverRule:
                    StaticFunctions.accessibilityTextToSpeech(getResources().getString(R.string.driverfragment_vehicle_driving_rule_violation_to_speak));
                    break;
                default:
                    break;

            }

        } catch (Exception e) {
            String msg = "[Exception in DriverInfoFragment:onClick] " + "\nLine:  " + e.getStackTrace()[2].getLineNumber() + " " +
                    "\n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("DriverInfoFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }
}

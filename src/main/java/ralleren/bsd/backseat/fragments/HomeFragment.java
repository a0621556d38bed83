/*
 * Runs a rotating display of images, web pages and videos fetched from a backend, and reports each
 * viewed item to the backend at most once while the trip state is PICKEDUP. Media links arrive
 * through callbackResponseReceived into mediaInfoList. A Handler-posted runnable walks that list
 * with mediaCounter and reposts itself after each item's appearance time in seconds. Videos are
 * downloaded by an AsyncTask into external storage, shown with a progress notification and then
 * played; their completion or error restarts the slider. Tapping the image switches to manual
 * browsing with arrow buttons until a timer restores automatic sliding. Five java.util.Timer
 * objects schedule retries and resumes off the UI thread.
 */
package ralleren.bsd.backseat.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.MediaInfo;
import ralleren.bsd.backseat.classes.PaymentIcons;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticClasses;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.network.HttpVolleyRequests;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the network callback for every request it starts, as click listener for the image view,
 * speaker icon and both arrow buttons, and as a process-wide singleton through homeFragment.
 */
public class HomeFragment extends Fragment implements CallbackResponseListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

    /**
     * onResume compares this, ignoring case, with StaticDeclarations.fragmentInView; only when
     * they match does resume register with the service and start the slider.
     */
    public static String TAG = "Home Screen";
    /**
     * Shared reference: getInstance creates one lazily, onAttach replaces it with the instance the
     * system attached, and onDetach clears it so the next getInstance builds a fresh fragment.
     */
    private static HomeFragment homeFragment;
    
    /**
     * Playlist the slider walks in order. It is filled only by the GetBackSeatDeviceMediaLinks
     * response and reset to empty each time the view is created.
     */
    public ArrayList<MediaInfo> mediaInfoList;
    public ArrayList<PaymentIcons> paymentIconInfoList;
    /**
     * Length of the last non-empty media array received. It also caps how many confirmed ids the
     * stats list may hold, so with 8 items at most 8 ids are recorded.
     */
    public int mediaListCount = 0;

    private WebView webView;

    private MediaController mediaController;
    public VideoView videoPlayer;
    private ImageView imgSlider;
    private ImageView ivSpeaker;
    private Button btnBackward, btnForward;

    private NotificationManager downloadingNotifyManager;
    private NotificationCompat.Builder notifyBuild;
    /**
     * One id is reused for every download, so progress updates replace a single notification and
     * onStop can cancel it.
     */
    private int notificationID = 1;

    /**
     * True while the slider advances on its own. A tap on the image sets it false for manual
     * browsing with the arrow buttons, until showImage's wait timer sets it back.
     */
    private boolean isAutoImageSlider = true;
    /**
     * Set when a video's MediaPlayer is prepared and cleared on completion, error or stop. The
     * slider checks it alongside videoPlayer.isPlaying so it does not swap views away from a
     * running video.
     */
    private boolean isVideoPlaying = false;
    /**
     * While true, startImageSlider returns without doing anything. The 30-second task scheduled by
     * the web view's touch listener clears it and then restarts the slider.
     */
    public boolean isWebWorking = false;
    /**
     * Index of the next item to show. It can reach mediaInfoList.size(), and the runnable wraps it
     * back to 0 before use.
     */
    private int mediaCounter = 0;
    /**
     * Seconds the current item stays up, multiplied by 1000 for each postDelayed and for the
     * manual-mode wait. It starts at 10 until an item supplies its own time.
     */
    private int counterDelay = 10;
    /**
     * Static flag read by the runnable and by video playback. When false, the runnable stops
     * reposting itself and a downloaded video gets its path set but its views are not shown or
     * started.
     */
    public static boolean isHomeScreenActive = true;
    private String mediaType = "";
    private String videoLink = "";
    private String videoMediaID = "";
    /**
     * Id carried by the most recent stats request. The success handler records this value and the
     * retry task resends it, so a later request overwrites the id that an earlier response will
     * record.
     */
    public String mediaIDTobeSent = "";

    /**
     * Created on demand by startImageSlider and set to null by stopHomeScreenSliding, so each
     * restart posts on a fresh handler.
     */
    private Handler imageSliderHandler;
    /**
     * Built once and kept; it reads imageSliderHandler at run time to repost itself, so it follows
     * whichever handler is current.
     */
    private Runnable imageSliderRunnable;
    /**
     * Shared by all download tasks: the file of the video most recently resolved, which
     * onPostExecute plays if it exists.
     */
    private File videoFile;

    /**
     * Each Timer runs its tasks on its own background thread. All five are cancelled in onDestroy,
     * after which Timer refuses new schedules, so further retries need a new fragment instance.
     */
    private Timer imgSliderWaitingTimer = new Timer();
    private TimerTask imgSliderWaitingTimerTask;

    private Timer retryBackseatMediaLinksTimer = new Timer();
    private TimerTask retryBackseatMediaLinksTimerTask;

    private Timer retryPaymentIconLinksTimer = new Timer();
    private TimerTask retryPaymentIconLinksTimerTask;

    private Timer retryMediaStatsTimer = new Timer();
    private TimerTask retryMediaStatsTimerTask;

    private Timer retryMediaSliderTimer = new Timer();
    private TimerTask retryMediaSliderTimerTask;

    /**
     * Returns the attached fragment if there is one, otherwise constructs one and keeps it, so
     * repeated calls return the same object.
     */
    public static HomeFragment getInstance() // Method to expose HomeFragment instance
    {
        if(homeFragment == null)
            homeFragment = new HomeFragment();

        return homeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try
        {
            super.onViewCreated(view, savedInstanceState);
            initializeUXVariables(view);
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:onViewCreated] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    private void initializeUXVariables(View view) // initialize views and click listeners
    {
        try
        {
            imgSlider = (ImageView) view.findViewById(R.id.image_view);
            ivSpeaker = (ImageView) view.findViewById(R.id.ivSpeaker);
            webView = (WebView) view.findViewById(R.id.webView);
            videoPlayer = (VideoView) view.findViewById(R.id.video_player);
            btnBackward = (Button) view.findViewById(R.id.btnBackward);
            btnForward = (Button) view.findViewById(R.id.btnForward);

            // New lists each time the view is created, so items from an earlier view are dropped
            // until the next media-links response arrives.
            mediaInfoList = new ArrayList<MediaInfo>();
            paymentIconInfoList = new ArrayList<PaymentIcons>();

            // The controller is created once and kept across view recreations; onResume repeats
            // the same null check.
            if(mediaController == null)
            {
                mediaController = new MediaController(getActivity());
                videoPlayer.setMediaController(mediaController);
            }

            // All four clicks go to onClick, which switches on the view id.
            ivSpeaker.setOnClickListener(this);
            imgSlider.setOnClickListener(this);
            btnBackward.setOnClickListener(this);
            btnForward.setOnClickListener(this);
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:initializeUXVariables] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    /**
     * Posts the device id, current location and drop-off address. The answer comes back through
     * callbackResponseReceived under GetBackSeatDeviceMediaLinks, where a "Connection Could not be
     * Established." message schedules this method again after 3 seconds.
     */
    public void refreshMediaLinks() // API call to get media links for media slider
    {
        try
        {
            Map<String,String> params = new HashMap<String, String>();
            params.put("type","");
            params.put("DeviceIMEI", StaticFunctions.getDeviceID(getActivity()));
            params.put("currentLocation", MainActivity.getInstance().currentLocation);
            // With no active trip an empty drop-off address is sent rather than failing on a null
            // trip.
            params.put("dropOffLocation", StaticDeclarations.tripData == null ? "" : StaticDeclarations.tripData.getDropOffAddress());
            new HttpVolleyRequests(getActivity(), this).postHttp(StaticClasses.APIs.GetBackSeatDeviceMediaLinks,params,false, 1);
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:refreshMediaLinks] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    /**
     * Requests the payment icon list. The response fills paymentIconInfoList, and a connection
     * failure retries after 3 seconds, the same pattern as the media links.
     */
    public void loadPaymentTypeIcons()
    {
        try
        {
            Map<String,String> params = new HashMap<String, String>();
            params.put("type","");
            new HttpVolleyRequests(getActivity(), this).postHttp(StaticClasses.APIs.GetPaymentTypeIconLinks,params,false, 1);
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:loadPaymentTypeIcons] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    /**
     * Sends a view for mediaID only while the trip state is PICKEDUP and the id is not already in
     * the process-wide StaticDeclarations.mediaStatsArrayList. The id enters that list only after
     * the backend confirms, so an unconfirmed send is attempted again the next time the item
     * shows.
     */
    private void sendMediaStats(String mediaID) // check responsibly wheather to call API to sync media stats with backend
    {
        try
        {
            // Created lazily here or in the success handler, whichever runs first; the capacity is
            // only an initial size, not a limit.
            if(StaticDeclarations.mediaStatsArrayList == null)
                StaticDeclarations.mediaStatsArrayList = new ArrayList<>(mediaListCount);

            // For any other trip state nothing is sent and nothing is recorded.
            if(MainActivity.getInstance().tripState.equalsIgnoreCase("PICKEDUP"))
            {
                // On either side of this size check, mediaID is sent only if a linear search finds
                // it absent from the confirmed list.
                if(StaticDeclarations.mediaStatsArrayList.size() < mediaInfoList.size())
                {
                    boolean toUpdate = false;
                    for (int i = 0; i < StaticDeclarations.mediaStatsArrayList.size(); i++)
                    {
                        if(StaticDeclarations.mediaStatsArrayList.get(i).equals(mediaID))
                        {
                            toUpdate = true;
                            break;
                        }
                    }
                    if(!toUpdate)
                    {
                        mediaStatsAPI(mediaID);
                    }
                }
                else
                {
                    boolean toUpdate = false;
                    for (int i = 0; i < StaticDeclarations.mediaStatsArrayList.size(); i++)
                    {
                        if(StaticDeclarations.mediaStatsArrayList.get(i).equals(mediaID))
                        {
                            toUpdate = true;
                            break;
                        }
                    }
                    if(!toUpdate)
                    {
                        mediaStatsAPI(mediaID);
                    }
                }
            }
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:sendMediaStats] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    /**
     * Reports one view ("viewcount" 1) for the id. The id is stored first so the response handler
     * and the retry task know which id this request carried.
     */
    private void mediaStatsAPI(String mediaID) // API call to sync media stats with backseat backend
    {
        try
        {
            mediaIDTobeSent = mediaID;
            Map<String,String> params = new HashMap<String, String>();
            params.put("imageid",mediaID);
            params.put("viewcount","1");
            new HttpVolleyRequests(getActivity(), this).postHttp(StaticClasses.APIs.UpdateBackSeatMediaViewedStats,params,false, 1);
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:mediaStatsAPI] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    /**
     * Passes this fragment as msg.obj with code 200002 to MainActivity's service messenger. It
     * does nothing if the activity or messenger is missing, and a RemoteException is only logged.
     */
    private void addCallbackListener()
    {
        try
        {
            if(MainActivity.getInstance() != null)
                if(MainActivity.getInstance().backseatServiceMessenger != null)
                {
                    Message msg = Message.obtain();
                    msg.what = 200002;
                    msg.obj = this;
                    MainActivity.getInstance().backseatServiceMessenger.send(msg);
                }
        }
        catch (RemoteException e)
        {
            String exceptionMessage = "[Exception in HomeFragment:AddCallBackListener] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    /**
     * Same message path as addCallbackListener but with code 200003; onStop calls it.
     */
    private void removeCallbackListener()
    {
        try
        {
            if(MainActivity.getInstance() != null)
                if(MainActivity.getInstance().backseatServiceMessenger != null)
                {
                    Message msg = Message.obtain();
                    msg.what = 200003;
                    msg.obj = this;
                    MainActivity.getInstance().backseatServiceMessenger.send(msg);
                }
        }
        catch (RemoteException e)
        {
            String exceptionMessage = "[Exception in HomeFragment:RemoveCallBackListener] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG))
        {
            try
            {
                if(MainActivity.getInstance() != null)
                    MainActivity.getInstance().homeScreenStatus();
                // Stores the activity as the global context for code that reads
                // StaticDeclarations.GLOBAL_CONTEXT.
                StaticDeclarations.GLOBAL_CONTEXT = getActivity();
                addCallbackListener();
                if(mediaController == null)
                {
                    mediaController = new MediaController(getActivity());
                    videoPlayer.setMediaController(mediaController);
                }

                if(MainActivity.getInstance() != null)
                    MainActivity.getInstance().fetchGeneralSettings();


                        // Media links are not requested here. The slider uses whatever
                        // mediaInfoList already holds, and with an empty list its runnable runs
                        // once without reposting.
                        startImageSlider();
                        loadPaymentTypeIcons();
            }
            catch (Exception e)
            {
                String exceptionMessage = "[Exception in HomeFragment:onResume] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        try
        {
            super.onAttach(context);

            // Makes getInstance return this attached instance rather than a separately constructed
            // one.
            homeFragment = this;

        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:onAttach] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    @Override
    public void onDestroy() {
        // Timer.cancel discards pending tasks and ends each timer thread, so no retry or resume
        // task runs against a destroyed fragment.
        imgSliderWaitingTimer.cancel();
        retryBackseatMediaLinksTimer.cancel();
        retryPaymentIconLinksTimer.cancel();
        retryMediaStatsTimer.cancel();
        retryMediaSliderTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        try
        {
            super.onDetach();

            // Cleared so getInstance does not hand out a detached fragment.
            homeFragment = null;

        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:onDetach] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    @Override
    public void onStop()
    {
        try
        {
            // Forced back to automatic before stopping so stopHomeScreenSliding also pauses Glide
            // requests, and the next start begins in automatic mode.
            isAutoImageSlider = true;
            stopHomeScreenSliding();
            removeCallbackListener();

            // Removes the download progress notification; the manager exists only if a download
            // task has run.
            if (downloadingNotifyManager != null)
                downloadingNotifyManager.cancel(notificationID);

            // Repeats the 200003 message with its own RemoteException handling, under the same
            // activity and messenger guards.
            if(MainActivity.getInstance() != null)
            {
                if(MainActivity.getInstance().backseatServiceMessenger != null)
                {
                    try
                    {
                        Message msg = Message.obtain();
                        msg.what = 200003;
                        msg.obj = this;
                        MainActivity.getInstance().backseatServiceMessenger.send(msg);
                    }
                    catch (RemoteException e)
                    {
                        String exceptionMessage = "[Exception in HomeFragment: onStop:REMOVE_CALLBACK_LISTENER] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
                    }
                }
            }
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:onStop] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
        // Called outside the try so the superclass runs its stop even when the cleanup above
        // throws.
        super.onStop();
    }

    /**
     * Pauses the video and clears isVideoPlaying so the slider is free to move on. Glide requests
     * are paused only in automatic mode, so a stop from onClick in manual mode still lets tapped
     * images load. Nulling the handler after removing its callbacks makes the next
     * startImageSlider create a new one.
     */
    public void stopHomeScreenSliding()
    {
        try
        {
            videoPlayer.pause();
            isVideoPlaying = false;
            videoPlayer.setVisibility(View.GONE);
            if(isAutoImageSlider)
                Glide.with(getActivity()).pauseRequests();
            if (imageSliderHandler != null)
            {
                imageSliderHandler.removeCallbacks(imageSliderRunnable);
                imageSliderHandler = null;
            }
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:stopHomeScreenSliding] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    /**
     * Enables JavaScript, reports load errors as a toast and a log entry, and makes any touch
     * pause the slider for 30 seconds.
     */
    private void loadWebsite(String url)
    {
        try
        {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    StaticFunctions.showToast("Failing URL: " + failingUrl + " Description: " + description + "Error Code: "+ errorCode,Toast.LENGTH_LONG);
                    StaticFunctions.WriteinLogFile("HomeFragment" , "Failing URL: " + failingUrl + " Description: " + description + "Error Code: "+ errorCode + "\n");
                }
            });
            // Each touch stops sliding and replaces the pending 30-second task, so sliding resumes
            // 30 seconds after the last touch, not the first. isWebWorking becomes true only when
            // an earlier task was still pending.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    StaticFunctions.showToast("WebView clicked",Toast.LENGTH_SHORT);
                    stopHomeScreenSliding();
                    if(retryMediaSliderTimerTask != null)
                    {
                        retryMediaSliderTimerTask.cancel();
                        retryMediaSliderTimerTask = null;
                        retryMediaSliderTimer.purge();
                        isWebWorking = true;
                    }
                    retryMediaSliderTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            isWebWorking = false;
                            // The task runs on the timer's thread, so the restart is posted to the
                            // UI thread where views may be changed.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    startImageSlider();
                                }
                            });
                        }
                    };
                    retryMediaSliderTimer.schedule(retryMediaSliderTimerTask, 30000L);
                    // Returning false leaves the touch unconsumed, so the WebView still scrolls
                    // and follows links.
                    return false;
                }
            });
            webView.loadUrl(url);
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:loadWebsite] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    /**
     * Creates the handler and runnable if missing and prepares the image view when no video runs.
     * It then posts one run of the runnable after the current item's appearance time, and the
     * runnable reposts itself. Nothing happens while isWebWorking is true.
     */
    private void startImageSlider()
    {
        try
        {
            if(!isWebWorking)
            {
                if (imageSliderHandler == null)
                {
                    imageSliderHandler = new Handler();
                }

                if (imageSliderRunnable == null)
                {
                    imageSliderRunnable = new Runnable() {
                        // Each tick shows at most one item, advances mediaCounter and reposts
                        // after counterDelay seconds. It reposts only while isHomeScreenActive is
                        // true and the list is non-empty.
                        public void run()
                        {
                            try
                            {
                                if (isHomeScreenActive)
                                {
                                    if (mediaInfoList.size() > 0)
                                    {
                                        // The delay is read before wrapping, so at the end of the
                                        // list the previous delay is kept. For example, with 3
                                        // items and mediaCounter 3 the delay stays unchanged, then
                                        // the counter wraps to 0 and item 0 shows.
                                        if (mediaCounter < mediaInfoList.size())
                                            counterDelay = mediaInfoList.get(mediaCounter).getMediaAppearanceTime();

                                        // While a video plays, the tick shows nothing but still
                                        // reposts, polling every counterDelay seconds until a
                                        // completion or error listener advances the counter.
                                        if (!videoPlayer.isPlaying() && !isVideoPlaying)
                                        {
                                            if(mediaCounter >= mediaInfoList.size())
                                                mediaCounter = 0;

                                            // A video plays only when no download is running, the
                                            // audio manager exists and no wired headset is plugged
                                            // in. Otherwise the item falls to the else branch,
                                            // where a Video type matches neither Web nor Image and
                                            // is skipped by mediaCounter++.
                                            if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Video") && !StaticDeclarations.IS_VIDEO_DOWNLOADING && StaticDeclarations.audioManager != null && !StaticDeclarations.audioManager.isWiredHeadsetOn())
                                            {
                                                // Outside PICKEDUP, a fully downloaded video is
                                                // skipped rather than replayed.
                                                if(!MainActivity.getInstance().tripState.equalsIgnoreCase("PICKEDUP") && AppSharedPreferences.isCompleteVideoDownloaded(getActivity()))
                                                {
                                                    mediaCounter++;
                                                }
                                                else
                                                {
                                                    videoLink = mediaInfoList.get(mediaCounter).getLink();
                                                    videoMediaID = mediaInfoList.get(mediaCounter).getId();
                                                    webView.setVisibility(View.GONE);
                                                    imgSlider.setVisibility(View.GONE);
                                                    btnBackward.setVisibility(View.GONE);
                                                    btnForward.setVisibility(View.GONE);
                                                    videoPlayer.setVisibility(View.VISIBLE);
                                                    if(MainActivity.getInstance() != null)
                                                    {
                                                        // Without network, the internet notice shows and no
                                                        // task starts, but the video views stay visible
                                                        // until the next tick.
                                                        if(StaticFunctions.isNetworkConnected(getActivity()))
                                                        {
                                                            MainActivity.getInstance().tvInternet.setVisibility(View.GONE);
                                                            // The task downloads the file if it is not yet on
                                                            // disk and plays it in onPostExecute.
                                                            new DownloadAndPlayVideo(getActivity()).execute(videoLink); //run Method: download and play
                                                        }
                                                        else
                                                        {
                                                            MainActivity.getInstance().tvInternet.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                    // While the download is incomplete the counter moves
                                                    // on so the slider keeps rotating. Once it is
                                                    // complete, the counter is advanced by the video's
                                                    // completion or error listener instead.
                                                    if(!AppSharedPreferences.isCompleteVideoDownloaded(getActivity()))
                                                    {
                                                        mediaCounter++;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // startsWith("Web") is case-sensitive, unlike the
                                                // other type checks, and an empty link skips the
                                                // item.
                                                if (mediaInfoList.get(mediaCounter).getMediaType().startsWith("Web") && !mediaInfoList.get(mediaCounter).getLink().isEmpty()) {
                                                    ivSpeaker.setVisibility(View.GONE);
                                                    videoPlayer.setVisibility(View.GONE);
                                                    imgSlider.setVisibility(View.GONE);
                                                    btnBackward.setVisibility(View.GONE);
                                                    btnForward.setVisibility(View.GONE);
                                                    webView.setVisibility(View.VISIBLE);
                                                    loadWebsite(mediaInfoList.get(mediaCounter).getLink());
                                                } else if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image")) {
                                                    ivSpeaker.setVisibility(View.GONE);
                                                    videoPlayer.setVisibility(View.GONE);
                                                    webView.setVisibility(View.GONE);
                                                    btnBackward.setVisibility(View.GONE);
                                                    btnForward.setVisibility(View.GONE);
                                                    imgSlider.setVisibility(View.VISIBLE);
                                                    showImage(mediaCounter);
                                                }
                                                // Advances for every non-video item, including
                                                // unknown types, which are therefore passed over
                                                // without being shown.
                                                mediaCounter++;
                                            }
                                        }
                                        // The delay is in seconds: an appearance time of 15
                                        // reposts after 15000 ms.
                                        imageSliderHandler.postDelayed(imageSliderRunnable, counterDelay * 1000);
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                String exceptionMessage = "[Exception in HomeFragment:startImageSlider] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
                            }
                        }
                    };
                }
                // Sets the delay for this first post from the item about to be shown.
                if (mediaCounter < mediaInfoList.size())
                    counterDelay = mediaInfoList.get(mediaCounter).getMediaAppearanceTime();
                // Prepares the image view only when no video runs, so a call during playback
                // leaves the video on screen.
                if (!videoPlayer.isPlaying() && !isVideoPlaying)
                {
                    ivSpeaker.setVisibility(View.GONE);
                    videoPlayer.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                    // In manual mode the arrow buttons stay visible.
                    if (isAutoImageSlider)
                    {
                        btnBackward.setVisibility(View.GONE);
                        btnForward.setVisibility(View.GONE);
                    }
                    imgSlider.setVisibility(View.VISIBLE);
                }

                // Removing first leaves at most one pending run on this handler, so repeated calls
                // from callbacks do not speed up the rotation.
                imageSliderHandler.removeCallbacks(imageSliderRunnable);
                imageSliderHandler.postDelayed(imageSliderRunnable, counterDelay * 1000);
            }
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:startImageSlider] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    /**
     * Loads the item at the given index into the image view and reports its view. The parameter
     * shadows the field, so the arrow buttons can show an item without this method moving the
     * slider. In manual mode it also schedules the return to automatic sliding.
     */
    private void showImage(int mediaCounter) {
        try
        {
            if(mediaInfoList.size() > 0 && mediaCounter < mediaInfoList.size())
            {
                if((mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image")))
                {
                    // DiskCacheStrategy.ALL keeps both source and transformed images on disk, so
                    // later rotations load from cache. The listener returns false in both
                    // callbacks, so Glide still does its own error and display handling.
                    Glide.with(getActivity()).load(mediaInfoList.get(mediaCounter).getLink()).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    }).into(imgSlider);
                    if (mediaCounter < mediaInfoList.size()) {
                        // mediaType is read by the stats success handler to label its log entry
                        // and toast.
                        this.mediaType = "Image";
                        sendMediaStats(mediaInfoList.get(mediaCounter).getId());
                    }
                }
            }
            // Runs even when the index was out of range, so a manual step past the end still
            // schedules the return to automatic mode.
            if (!isAutoImageSlider)
            {
                // Cancelling the previous wait restarts the countdown on each manual step. With a
                // delay of 10, presses at 0 s and 6 s resume sliding at 16 s.
                if (imgSliderWaitingTimerTask != null)
                {
                    imgSliderWaitingTimerTask.cancel();
                    imgSliderWaitingTimer.purge();
                }

                imgSliderWaitingTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Posted to the UI thread because the timer thread must not touch views.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isAutoImageSlider = true;
                                ivSpeaker.setVisibility(View.GONE);
                                videoPlayer.setVisibility(View.GONE);
                                webView.setVisibility(View.GONE);
                                btnBackward.setVisibility(View.GONE);
                                btnForward.setVisibility(View.GONE);
                                imgSlider.setVisibility(View.VISIBLE);
                                startImageSlider();
                                // The task cancels itself after running, and purge drops cancelled
                                // tasks from the timer's queue.
                                imgSliderWaitingTimerTask.cancel();
                                imgSliderWaitingTimer.purge();
                            }
                        });
                    }
                };
                // resume automatic sliding after the current media's appearance time
                imgSliderWaitingTimer.schedule(imgSliderWaitingTimerTask, counterDelay * 1000);
            }
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:showImage] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    @Override
    public void callbackResponseReceived(int apiReqCode, JSONObject response, int responseStatus)
    {
        if(apiReqCode == StaticClasses.APIs.GetBackSeatDeviceMediaLinks)
        {
            try
            {
                if(responseStatus > 0 && response != null)
                {
                    JSONArray mediaArray = response.getJSONArray("MediaObjects");

                        // An empty array leaves the old list and count untouched, so the slider
                        // keeps showing the previous items.
                        if (mediaArray.length() > 0)
                        {
                            mediaInfoList.clear();
                            mediaListCount = mediaArray.length();
                        }

                    int i = 0;
                    for (; i < mediaArray.length(); i++)
                    {
                        try
                        {
                            JSONObject mediaObject = mediaArray.getJSONObject(i);
                            // Objects without MediaType are skipped, so list positions can differ
                            // from array positions.
                            if (mediaObject.has("MediaType"))
                            {
                                MediaInfo mediaLinkInfo = new MediaInfo();
                                mediaLinkInfo.setId(mediaObject.has("ID") ? mediaObject.getString("ID") : "");
                                mediaLinkInfo.setLink(mediaObject.has("Link") ? mediaObject.getString("Link") : "");
                                mediaLinkInfo.setMediaType(mediaObject.has("MediaType") ? mediaObject.getString("MediaType") : "");
                                mediaLinkInfo.setMediaName(mediaObject.has("MediaName") ? mediaObject.getString("MediaName") : "");
                                // The time is set only when the key is present, non-empty and
                                // positive; a value of 0 leaves MediaInfo's own default. The key
                                // spelling is the one the server sends.
                                if((mediaObject.has("MediaAppearenceTime")) && !mediaObject.getString("MediaAppearenceTime").isEmpty() && mediaObject.getInt("MediaAppearenceTime") > 0)
                                    mediaLinkInfo.setMediaAppearanceTime(mediaObject.getInt("MediaAppearenceTime"));

                                if(mediaInfoList.size() == mediaArray.length())
                                {
                                    mediaInfoList.set(i, mediaLinkInfo);
                                }
                                else
                                    mediaInfoList.add(mediaLinkInfo);
                            }
                        }
                        catch (Exception e)
                        {
                            String exceptionMessage = "[Exception in HomeFragment:callbackResponseReceived:GetBackSeatDeviceMediaLinks:Media data parsing] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
                        }
                    }
                    // Per-item errors are caught inside the loop, so i reaches the array length
                    // whenever it finishes. The slider is started here only if no handler exists,
                    // for example after stopHomeScreenSliding.
                    if (i == mediaArray.length() && imageSliderHandler == null)
                        startImageSlider();
                }
                else if(response != null)
                    if(response.has("responseMessage"))
                    {
                        String msg = response.getString("responseMessage");
                        if(msg.equals("Connection Could not be Established."))
                        {
                            // Replacing any pending retry keeps at most one queued.
                            // refreshMediaLinks then runs on the timer's thread after 3000 ms.
                            if (retryBackseatMediaLinksTimerTask != null)
                            {
                                retryBackseatMediaLinksTimerTask.cancel();
                                retryBackseatMediaLinksTimer.purge();
                            }

                            retryBackseatMediaLinksTimerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    refreshMediaLinks();
                                }
                            };
                            retryBackseatMediaLinksTimer.schedule(retryBackseatMediaLinksTimerTask, 3000L);
                        }
                    }
            }
            catch (Exception e)
            {
                String exceptionMessage = "[Exception in HomeFragment:callbackResponseReceived:GetBackSeatDeviceMediaLinks] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
            }
        }
        else if (apiReqCode == StaticClasses.APIs.GetPaymentTypeIconLinks)
        {
            try
            {
                if(responseStatus > 0 && response != null)
                {
                    // Accepts the array under either key.
                    JSONArray mediaArray = response.getJSONArray(response.has("MediaObjects") ? "MediaObjects" : "PaymentIcons");

                    for (int i = 0; i < mediaArray.length(); i++)
                    {
                        JSONObject objectPaymentIcon = mediaArray.getJSONObject(i);
                        // getString throws when a key is missing. That aborts the loop, and
                        // because this loop has no per-item catch, the remaining icons are
                        // skipped.
                        if (objectPaymentIcon.getString("MediaType").equalsIgnoreCase("Image"))
                        {
                            PaymentIcons mediaLinkInfo = new PaymentIcons();
                            mediaLinkInfo.setIconID(objectPaymentIcon.getString("ID"));

                            mediaLinkInfo.setIconLink(objectPaymentIcon.getString("Link"));

                            // Keeps the text before the first dot, e.g. "card.png" becomes "card".
                            mediaLinkInfo.setIconName(objectPaymentIcon.getString("MediaName").split("\\.")[0]);

                            // paymentIconInfoList is not cleared here. A later response replaces
                            // items by index only if the list already has exactly as many entries
                            // as the array; otherwise it appends.
                            if(paymentIconInfoList.size() == mediaArray.length())
                            {
                                paymentIconInfoList.set(i, mediaLinkInfo);
                            }
                            else
                                paymentIconInfoList.add(mediaLinkInfo);
                        }
                    }
                }
                else if(response != null)
                    if(response.has("responseMessage"))
                    {
                        String msg = response.getString("responseMessage");
                        if(msg.equals("Connection Could not be Established."))
                        {
                            if (retryPaymentIconLinksTimerTask != null)
                            {
                                retryPaymentIconLinksTimerTask.cancel();
                                retryPaymentIconLinksTimer.purge();
                            }

                            retryPaymentIconLinksTimerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    loadPaymentTypeIcons();
                                }
                            };
                            retryPaymentIconLinksTimer.schedule(retryPaymentIconLinksTimerTask, 3000L);
                        }
                    }
            }
            catch (Exception e)
            {
                String exceptionMessage = "[Exception in HomeFragment:callbackResponseReceived:GetPaymentTypeIconLinks] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
            }
        }
        else if (apiReqCode == StaticClasses.APIs.UpdateBackSeatMediaViewedStats)
        {
            try
            {
                if(responseStatus > 0 && response != null)
                {
                    if(response.has("ResponseCode"))
                    {
                        if(response.getString("ResponseCode").equals("1"))// 1 means successfully Updated
                        {
                            if(StaticDeclarations.mediaStatsArrayList == null)
                                StaticDeclarations.mediaStatsArrayList = new ArrayList<>(mediaListCount);
                            // The add is posted to the UI thread and runs after this callback
                            // returns, so it reads mediaIDTobeSent as it is at that moment.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Caps the confirmed list at the number of media items last
                                    // received.
                                    if(StaticDeclarations.mediaStatsArrayList.size() < mediaListCount)
                                    {
                                        try
                                        {
                                            StaticDeclarations.mediaStatsArrayList.add(mediaIDTobeSent);
                                            StaticFunctions.WriteinLogFile("MediaStats", "MediaID: " + mediaIDTobeSent + " Confirmation# " + (StaticDeclarations.tripData == null ? "" : StaticDeclarations.tripData.getConfirmationNumber()) + " mediaType: " + mediaType + "\n");
                                            Log.d("MediaStats","MediaID: " + mediaIDTobeSent + " Confirmation# " + (StaticDeclarations.tripData == null ? "" : StaticDeclarations.tripData.getConfirmationNumber()) + " MediaType: " + mediaType + "\n");
                                            // The toast text is the item type followed directly by
                                            // "Sent Successfully".
                                            StaticFunctions.showToast(mediaType +  "Sent Successfully",Toast.LENGTH_LONG);
                                        }
                                        catch (Exception e)
                                        {
                                            String exceptionMessage = "[Exception in HomeFragment:callbackResponseReceived:updateMediaStats] \n[" + e.getLocalizedMessage() + "]";
                                            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
                else if(response != null)
                    if(response.has("responseMessage"))
                    {
                        String msg = response.getString("responseMessage");
                        if(msg.equals("Connection Could not be Established."))
                        {
                            if (retryMediaStatsTimerTask != null)
                            {
                                retryMediaStatsTimerTask.cancel();
                                retryMediaStatsTimer.purge();
                            }

                            // After 2000 ms, resends whatever mediaIDTobeSent holds at that point.
                            // It goes through sendMediaStats so the trip state and duplicate
                            // checks apply again, and it runs on the timer's thread.
                            retryMediaStatsTimerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    sendMediaStats(mediaIDTobeSent);
                                }
                            };
                            retryMediaStatsTimer.schedule(retryMediaStatsTimerTask, 2000L);
                        }
                    }
            }
            catch (Exception e)
            {
                String exceptionMessage = "[Exception in HomeFragment:callbackResponseReceived:UpdateBackSeatMediaViewedStats] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                case R.id.image_view:
                    // Set before stopHomeScreenSliding so Glide requests are not paused while
                    // browsing manually.
                    isAutoImageSlider = false;
                    stopHomeScreenSliding();
                    if (!videoPlayer.isPlaying() && !isVideoPlaying) {
                        ivSpeaker.setVisibility(View.GONE);
                        videoPlayer.setVisibility(View.GONE);
                        webView.setVisibility(View.GONE);
                        imgSlider.setVisibility(View.VISIBLE);
                        btnBackward.setVisibility(View.VISIBLE);
                        btnForward.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.ivSpeaker:
                    setSpeakerVolume(true);
                    break;
                case R.id.btnBackward:
                    // Back steps only from a positive counter, so at 0 nothing happens.
                    if (mediaCounter > 0)
                    {
                        // mediaCounter points one past the item last shown, so when it equals the
                        // list size, subtracting 2 shows the item before the last one. With 5
                        // items, a counter of 5 becomes 3; a counter of 3 becomes 2.
                        if (mediaCounter > 2 && mediaInfoList.size() == mediaCounter)
                            mediaCounter -= 2;
                        else
                            mediaCounter--;
                        // Non-image items are stepped onto without being shown.
                        if (mediaCounter < mediaInfoList.size())
                        {
                            counterDelay = mediaInfoList.get(mediaCounter).getMediaAppearanceTime();
                            if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image"))
                            {
                                showImage(mediaCounter);
                            }
                        }
                    }
                    break;
                case R.id.btnForward:
                    // Forward shows the item at mediaCounter and then advances. A counter of 2
                    // shows item 2 and becomes 3; at the end of the list nothing happens.
                    if (mediaCounter >= 0 && mediaCounter < mediaInfoList.size())
                    {
                        counterDelay = mediaInfoList.get(mediaCounter).getMediaAppearanceTime();
                        if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image"))
                        {
                            showImage(mediaCounter);
                        }
                        mediaCounter++;
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:onClick] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    /**
     * With false, applies the stored StaticDeclarations.isMuteVolume; with true, toggles it and
     * applies the new state. Video playback passes false and the speaker icon passes true.
     */
    public void setSpeakerVolume(boolean isManualMute) {
        try
        {
            if (!isManualMute)
            {
                if (StaticDeclarations.isMuteVolume)
                    muteSpeaker();
                else
                    unMuteSpeaker();
            }
            else if (StaticDeclarations.isMuteVolume)
            {
                StaticDeclarations.isMuteVolume = false;
                unMuteSpeaker();
            }
            else
            {
                StaticDeclarations.isMuteVolume = true;
                muteSpeaker();
            }
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:setSpeakerVolume] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    /**
     * Sets the speaker icon to ic_volume_up and mutes STREAM_MUSIC. API 23 and later use
     * adjustStreamVolume with ADJUST_MUTE and flags 0, so no volume UI appears; earlier versions
     * use setStreamMute.
     */
    private void muteSpeaker() {
        try
        {
            ivSpeaker.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_volume_up));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                StaticDeclarations.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } else {
                StaticDeclarations.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:muteSpeaker] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }

    /**
     * Mirror of muteSpeaker: sets the icon to ic_volume_off and unmutes STREAM_MUSIC, choosing the
     * API by SDK level the same way.
     */
    private void unMuteSpeaker()
    {
        try
        {
            ivSpeaker.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_volume_off));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StaticDeclarations.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0); // works on 23 later
            } else {
                StaticDeclarations.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
        catch (Exception e)
        {
            String exceptionMessage = "[Exception in HomeFragment:unMuteSpeaker] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
        }
    }


    /**
     * One instance runs per play attempt. onPreExecute shows a progress notification,
     * doInBackground downloads to external storage if the file is missing, onProgressUpdate
     * records completion in shared preferences, and onPostExecute plays the file. All instances
     * share the outer videoFile and notification fields.
     */
    private class DownloadAndPlayVideo extends AsyncTask<String, Integer, String> {

        /**
         * Used only to look up the NotificationManager; the other calls go through getActivity.
         */
        Context context;

        DownloadAndPlayVideo(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            try
            {
                super.onPreExecute();
                // A notification appears only when preferences say the download is not complete,
                // so a completed video plays without one.
                if(!AppSharedPreferences.isCompleteVideoDownloaded(getActivity()))
                {
                    downloadingNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notifyBuild = new android.support.v4.app.NotificationCompat.Builder(getActivity());
                    notifyBuild.setContentTitle("Download").setContentText("Downloading backseat video").setSmallIcon(R.mipmap.backseat_icon);
                    // Determinate bar from 0 of 100. Marked ongoing so it stays in the shade while
                    // the download runs.
                    notifyBuild.setProgress(100, 0, false);
                    notifyBuild.setOngoing(true);
                    downloadingNotifyManager.notify(notificationID, notifyBuild.build());
                }
            }
            catch (Exception e)
            {
                String exceptionMessage = "[Exception in DownloadFile:onPreExecute] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                File root = Environment.getExternalStorageDirectory();
                String str = params[0];
                String extension;
                // A link ending in ".mp4" keeps ".mp4"; "clip.webm" gives ".webm", taken from the
                // last dot.
                if(!str.endsWith(".mp4"))
                    extension = str.substring(str.lastIndexOf("."));
                else
                    extension = ".mp4";
                // the file name is the hash code of the video link, so each link gets its own file
                videoFile = new File(root, StaticFunctions.hashCode(params[0]) + extension);

                // An existing file skips the download, and onPostExecute plays it if it still
                // exists.
                if (!videoFile.exists()) {
                    URL url = new URL(params[0]);   // get the downloadable file
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // "connection: close" asks the server not to keep the connection alive after
                    // this request.
                    urlConnection.setRequestProperty("connection", "close");
                    urlConnection.connect();  // connect the URL Connection

                    int lenghtOfFile = urlConnection.getContentLength();
                    Log.d("DownloadFilesTask", "Length of file: " + lenghtOfFile / 1000 + "Kbytes");
                    // The data is read through url.openStream, a second connection; urlConnection
                    // supplies only the content length.
                    InputStream inputStream = new BufferedInputStream(url.openStream()); // getting data in the form of stream
                    FileOutputStream output = new FileOutputStream(videoFile);

                    long total = 0;
                    byte data[] = new byte[1024]; // download the file in chunks
                    int count, previousPercentage = -1;
                    while ((count = inputStream.read(data)) != -1) {
                        total += count;
                        // 500,000 bytes read of 2,000,000 gives 25. total is a long, so total *
                        // 100 does not overflow for files over about 21 MB.
                        int currentPercentage = lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0;
                        // Publishes only when the whole percentage changes, so there are at most
                        // 101 updates however small the chunks.
                        if (previousPercentage != currentPercentage) {
                            StaticDeclarations.IS_VIDEO_DOWNLOADING = true;
                            publishProgress(currentPercentage);
                            previousPercentage = currentPercentage;
                        }
                        output.write(data, 0, count);

                    }
                    inputStream.close();
                    output.flush();
                    //closing streams
                    output.close();
                    urlConnection.disconnect();
                    if (lenghtOfFile <= 0) // no length given: the whole video is in once the stream ends
                        publishProgress(100);

                }
                else
                {
                    // An existing file whose download was never marked complete is deleted.
                    // onPostExecute then finds no file and, when its conditions hold, starts a
                    // fresh download.
                    if(!AppSharedPreferences.isCompleteVideoDownloaded(getActivity()))
                    {
                        videoFile.delete();
                        DownloadAndPlayVideo downloadAndPlayVideo= new DownloadAndPlayVideo(getActivity());
                        downloadAndPlayVideo.cancel(true);
                    }
                }
            } catch (Exception e) {
                // Clearing the flag lets the slider and onPostExecute start another download
                // attempt after a failure.
                StaticDeclarations.IS_VIDEO_DOWNLOADING = false;
                StackTraceElement l = Thread.currentThread().getStackTrace()[0];
                String exceptionMessage = "[Exception in " + "doInBackground" + ":" + l.getFileName() + ":" + l.getMethodName() + "]\n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
            }

            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            try
            {
                // Creates the manager and builder when onPreExecute skipped them because the
                // download was already marked complete, or when it failed.
                if (values.length > 0) {
                    if (downloadingNotifyManager == null)
                        downloadingNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notifyBuild == null)
                        notifyBuild = new android.support.v4.app.NotificationCompat.Builder(getActivity());

                    notifyBuild.setProgress(100, values[0], false);
                    downloadingNotifyManager.notify(notificationID, notifyBuild.build());

                    // At 100 the video is marked complete in preferences and the bar is removed
                    // with setProgress(0, 0). The notification stays up with the completion text
                    // until onStop cancels it.
                    if (values[0].intValue() == 100) {
                        StaticDeclarations.IS_VIDEO_DOWNLOADING = false;
                        AppSharedPreferences.setVideoDownloadingProgress(getActivity(), true);
                        notifyBuild.setContentText("Video Download Complete");
                        notifyBuild.setProgress(0, 0, false); //TURN OFF
                        downloadingNotifyManager.notify(notificationID, notifyBuild.build());
                    }
                    else
                    {
                        StaticDeclarations.IS_VIDEO_DOWNLOADING = true;
                        AppSharedPreferences.setVideoDownloadingProgress(getActivity(), false);
                    }
                }
            }
            catch (Exception e)
            {
                String exceptionMessage = "[Exception in DownloadFile:onProgressUpdate] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
            }
        }

        @Override
        protected void onPostExecute(String file_url) {


            try
            {
                super.onPostExecute(file_url);

                // Starts the task again when the last run ended without a complete download, for
                // example after an exception or a deleted partial file, but only with a network
                // and a known link.
                if(!videoLink.isEmpty() && !AppSharedPreferences.isCompleteVideoDownloaded(getActivity()) && !StaticDeclarations.IS_VIDEO_DOWNLOADING && StaticFunctions.isNetworkConnected(getActivity()))//To avoid multiple video downloading same time
                {
                    new DownloadAndPlayVideo(getActivity()).execute(videoLink); //run Method: download and play
                }

                // Plays whichever file videoFile names, which may have been set by another task
                // instance.
                if (videoFile != null && videoFile.exists()) {
                    videoPlayer.setVideoPath(videoFile.getPath());
                    videoPlayer.requestFocus();

                    // When the home screen is inactive the path is set, but the views are not
                    // shown and playback is not started.
                    if (isHomeScreenActive) {
                        webView.setVisibility(View.GONE);
                        imgSlider.setVisibility(View.GONE);
                        btnBackward.setVisibility(View.GONE);
                        btnForward.setVisibility(View.GONE);
                        videoPlayer.setVisibility(View.VISIBLE);
                        ivSpeaker.setVisibility(View.VISIBLE);
                        // false applies the saved mute state rather than toggling it.
                        setSpeakerVolume(false);
                        videoPlayer.start();
                    }

                    // On prepare, the video starts without looping and isVideoPlaying holds the
                    // slider. The screen is kept on, and the view is reported to stats with
                    // mediaType "Video".
                    videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            mp.setLooping(false);
                            mp.start();
                            isVideoPlaying = true;
                            videoPlayer.setKeepScreenOn(true); // while playing video, it will keep the phone screen active
                            mediaController.setVisibility(View.VISIBLE);
                            if (!videoLink.isEmpty()) {
                                mediaType = "Video";
                                sendMediaStats(videoMediaID);
                            }
                        }
                    });
                    // Completion releases the slider, moves mediaCounter past the video item and
                    // restarts rotation.
                    videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            isVideoPlaying = false;
                            mediaController.setVisibility(View.GONE);
                            mediaCounter++;
                            startImageSlider();
                        }
                    });
                    videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                    {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra)
                        {
                            Log.e("Video Player error", "Cannot Play Video");
                            isVideoPlaying = false;
                            mediaCounter++;
                            mediaController.setVisibility(View.GONE);
                            startImageSlider();
                            // Returning false lets VideoView carry out its own default error
                            // handling as well.
                            return false;
                        }
                    });

                }
            }
            catch (Exception e)
            {
                String exceptionMessage = "[Exception in DownloadFile:onPostExecute] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", exceptionMessage + "\n");
            }

        }

    }
}

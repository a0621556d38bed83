/*
 * Shows a map centred on the device's location and lets the rider pick a drop-off address by
 * typing, by voice, from a suggestion list or by tapping the map. The chosen address goes to
 * MainActivity's service messenger. Typed text is debounced on a Timer and then sent to
 * PlaceAutoComplete; its callback fills placesList, which NearbyPlacesAdapter shows. Confirming a
 * row sends the address and asks for place details, whose coordinates reach drawPath, DownloadTask
 * and then ParserTask, which draws the route polyline. Fused location updates through
 * GoogleApiClient keep mLatitude/mLongitude current and place the origin marker; mMarkerPoints
 * holds origin at index 0 and destination at index 1, and onStop resets it.
 */
package ralleren.bsd.backseat.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.PaymentActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.classes.CustomTextWatcher;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.google.api.PlaceAutoComplete;
import ralleren.bsd.backseat.parsers.DirectionJsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as its own location listener, map-ready callback and API client connection listener, so
 * every callback lands on the fields of this one instance.
 */
public class GoogleMapFragment extends Fragment implements LocationListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Cached instance returned by getInstance; onAttach replaces it with the attached fragment and
     * onDetach sets it back to null.
     */
    private static GoogleMapFragment googleMapFragment = null;
    public static String TAG = "Google Map Screen";
    /**
     * Set to the host activity in onCreateView and never cleared in this class.
     */
    public static Activity GOOGLE_MAP_ACTIVITY = null;
    /**
     * Written only by the map-tap handler in onMapReady; drawPath and the drop-off timer task use
     * their own local values with the same name.
     */
    public static LatLng dropOffAddressLatLng = null;
    /**
     * Static, so it points at the text box from the most recently created view; every listener and
     * callback here reads it from this field.
     */
    public static AutoCompleteTextView searchBox = null;
    /**
     * Null until onMapReady runs; drawMarker and onLocationChanged check for null before using it.
     */
    public GoogleMap mGoogleMap;
    public Location mCurrentLocation;
    public RelativeLayout rlVoiceRecognition;
    public GoogleApiClient mGoogleApiClient;
    /**
     * mLatitude and mLongitude stay 0 until the first onLocationChanged call; drawPath uses them
     * to redraw the origin marker after it clears the map.
     */
    public double mLatitude = 0;
    public double mLongitude = 0;
    private NearbyPlacesAdapter placesAdaptor;
    private PlaceAutoComplete newResultList;
    private List<HashMap<String, String>> placesList;
    /**
     * Created only in onCreateView when Play services are available. Index 0 is the origin (green
     * marker) and index 1 the destination (red marker); drawPath and onLocationChanged decide what
     * to do from its size.
     */
    private ArrayList<LatLng> mMarkerPoints;
    private LocationRequest mLocationRequest;
    private SupportMapFragment supportMapFragment;
    private ImageView btnSpeak;
    private ProgressBar search_progressBar;
    /**
     * At most one pending task per timer: each new task cancels the previous one before it is
     * scheduled.
     */
    private TimerTask timerTaskForDropOffAddress, timerTaskForSearchBox;
    /**
     * Each java.util.Timer runs its tasks on its own background thread, so scheduled code must hop
     * to the UI thread before touching views or the map. After onDestroy cancels the timers, any
     * further schedule call throws IllegalStateException.
     */
    private Timer requestStatusSearchBoxTimer = new Timer();
    private Timer requestStatusDropOffAddrTimer = new Timer();
    /**
     * Speech recognizer results that the rider has not yet confirmed; null means none are pending,
     * which onResume checks before it prompts for voice again.
     */
    private static ArrayList<String> dropOffAddress = null;
    private ListView lv_suggestions;
    /**
     * Counts Done or Enter presses in accessibility mode; it is reset to 0 when it reaches 2.
     */
    private int keypadDoneBtnCounter;

    /**
     * Returns the cached fragment, creating one on first use; the instance created here is cached
     * only until onAttach or onDetach overwrites the field.
     */
    public static GoogleMapFragment getInstance() {
        if (googleMapFragment == null) {
            googleMapFragment = new GoogleMapFragment();
        }
        return googleMapFragment;
    }

    /**
     * Returns true only when the availability check reports ConnectionResult.SUCCESS. If the check
     * throws, the error is logged and shown as a toast, and the result is false.
     */
    public boolean isGooglePlayServicesAvailable(Context context) {
        int status = 0;
        try {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            status = availability.isGooglePlayServicesAvailable(context);

        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:isGooglePlayServicesAvailable()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
            return false;
        }
        return status == ConnectionResult.SUCCESS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated before the try block, so the view is still returned when any later setup step
        // throws.
        View view = inflater.inflate(R.layout.fragment_google_maps, container, false);
        try {
            lv_suggestions = (ListView) view.findViewById(R.id.lv_suggestions);
            searchBox = (AutoCompleteTextView) view.findViewById(R.id.et_address_search);
            search_progressBar = (ProgressBar) view.findViewById(R.id.search_progressBar);
            rlVoiceRecognition = (RelativeLayout) view.findViewById(R.id.rlVoiceRecognition);
            btnSpeak = (ImageView) view.findViewById(R.id.btnSpeakDestAddr);
            // Stores the host activity for code that needs an Activity without holding this
            // fragment.
            GOOGLE_MAP_ACTIVITY = getActivity();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Keeps the soft keyboard closed when the screen first appears.
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

            searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    // Reacts to a hardware Enter key or the IME Done action. Returning false lets
                    // the text view run its default handling; returning true consumes the event.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (!StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                            return false;
                        }

                        // In accessibility mode the keypad closes only on the second press
                        keypadDoneBtnCounter++;
                        // Example: the first press makes the counter 1, speaks the prompt and
                        // returns true, so the keypad stays open. The second press makes it 2,
                        // hides the keypad, resets the counter and returns false.
                        if (keypadDoneBtnCounter == 2) {
                            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                            keypadDoneBtnCounter = 0;
                            StaticFunctions.accessibilityTextToSpeech("keypad closed.");
                            return false;
                        } else {
                            StaticFunctions.accessibilityTextToSpeech("press again to close keypad.");
                        }
                    }
                    // Actions other than Done and Enter are also consumed here.
                    return true;
                }
            });

            searchBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StaticFunctions.accessibilityTextToSpeech("keypad is open on bottom of screen, to enter dropOff address.");
                }
            });

            // When Play services are missing, an error dialog (request code 10) may be shown, no
            // map is requested and mMarkerPoints is left null.
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if (status != ConnectionResult.SUCCESS) {
                int requestCode = 10;
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), requestCode);
                if (dialog != null)
                    dialog.show();
            } else
            {
                mMarkerPoints = new ArrayList<LatLng>();
                // getMapAsync returns at once; the map arrives later in onMapReady, so mGoogleMap
                // cannot be used until then.
                supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.google_map);
                supportMapFragment.getMapAsync(this);
            }

            // Without Play services mGoogleApiClient stays null, which onStart and onStop check
            // for.
            if (isGooglePlayServicesAvailable(getActivity())) {
                mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                // Connection is asynchronous; the result arrives in onConnected or
                // onConnectionFailed.
                mGoogleApiClient.connect();
            }

            // placesList is the adapter's backing list: the callback below changes it in place and
            // then notifies the adapter, and the adapter reads rows from this same list.
            placesList = new ArrayList<>();
            placesAdaptor = new NearbyPlacesAdapter(StaticDeclarations.GLOBAL_CONTEXT, R.layout.list_item_address, placesList);
            // The Places client is built with the API key from string resources; its results come
            // back through the callback set below.
            newResultList = new PlaceAutoComplete(getString(R.string.google_api_key));
            lv_suggestions.setAdapter(placesAdaptor);
            newResultList.setAutoCompleteCallBack(new PlaceAutoComplete.PlaceAutoCompleteCallBack() {
                @Override
                public void onAutoCompletePredictionsResult(List<HashMap<String, String>> predictedLocations) {
                    try {
                        // Suggestions are shown only when there are results and the search box
                        // still holds text, so results for a box that has since been cleared are
                        // dropped.
                        if (predictedLocations.size() > 0 && searchBox.getText().toString().trim().length() > 0) {
                            // Clears the old suggestions so the list shows only the latest
                            // response.
                            placesList.clear();
                            for (HashMap<String, String> prediction : predictedLocations) {
                                Log.d("Types ", prediction.get("types"));
                                placesList.add(prediction);
                            }
                            placesAdaptor.notifyDataSetChanged();
                            lv_suggestions.setVisibility(View.VISIBLE);

                            if (placesList.size() > 0) {
                                // Speaks the number of suggestions followed by the string resource
                                // text.
                                StaticFunctions.accessibilityTextToSpeech(placesList.size() + getString(R.string.map_dropoff_addr_suggestion));
                            }
                            rlVoiceRecognition.setVisibility(View.GONE);

                        } else {
                            // No results: in accessibility mode the box is cleared, the voice
                            // overlay is shown and the speech recognizer is launched at once; in
                            // every mode the rider gets a toast and the list is hidden.
                            if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                                searchBox.setText("");
                                rlVoiceRecognition.setVisibility(View.VISIBLE);
                                StaticFunctions.accessibilityTextToSpeech("Click center  of screen to speak destination into mic, or, click on top of screen, to enter dropoff address.");
                                promptSpeechInput(AppConstants.REQ_CODE_SPEECH_INPUT);
                            }
                            StaticFunctions.showToast("Address not found", Toast.LENGTH_SHORT);
                            placesAdaptor.notifyDataSetInvalidated();
                            lv_suggestions.setVisibility(View.GONE);
                        }
                        // The progress bar shown by startPredictions is hidden on both paths.
                        search_progressBar.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        String strMessage = "[Exception in GoogleMapFragment:onCreateView:onAutoCompletePredictionsResult] \n" + "[" + ex.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
                        StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
                    }
                }

                @Override
                public void onPlaceDetailResult(JSONObject placeDetail) {
                    try {
                        // Follows result → geometry → location in the place detail JSON; a missing
                        // key throws JSONException, which is only logged.
                        JSONObject jsonObject = placeDetail.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                        LatLng latLng = new LatLng(jsonObject.getDouble("lat"), jsonObject.getDouble("lng"));

                        // Draws the route from the current origin to the selected place.
                        drawPath(latLng);
                    } catch (Exception ex) {
                        String strMessage = "[Exception in GoogleMapFragment:onCreateView:onPlaceDetailResult] \n" + "[" + ex.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
                    }
                }
            });

            // CustomTextWatcher receives the box and the shared TextToSpeech; every override calls
            // super first, so its behaviour runs before the debounce below.
            searchBox.addTextChangedListener(new CustomTextWatcher(searchBox, StaticDeclarations.textToSpeech) {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    super.beforeTextChanged(s, start, count, after);
                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    // Debounce: each edit cancels the pending search and schedules a new one.
                    // Example: in normal mode, typing "Ma" and then "Mai" one second later cancels
                    // the first task, so one search runs 2000 ms after the last keystroke.
                    super.afterTextChanged(editable);
                    try {
                        if (timerTaskForSearchBox != null) {
                            timerTaskForSearchBox.cancel();
                            // purge drops cancelled tasks from the timer's queue.
                            requestStatusSearchBoxTimer.purge();
                        }
                        timerTaskForSearchBox = new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer thread and checks the box at fire time, so a
                                // box that was disabled or emptied in the meantime starts no
                                // search; editable reflects the text as it is when the task runs.
                                if (searchBox.isEnabled() && !searchBox.getText().toString().isEmpty()) {
                                    startPredictions(editable.toString());
                                }
                            }
                        };
                        // Accessibility mode waits 5000 ms instead of 2000 ms before searching.
                        if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                            requestStatusSearchBoxTimer.schedule(timerTaskForSearchBox, 5000);
                        } else {
                            requestStatusSearchBoxTimer.schedule(timerTaskForSearchBox, 2000);
                        }

                    } catch (Exception ex) {
                        String strMessage = "[Exception in GoogleMapFragment:onCreateView:searchBox:afterTextChanged] \n" + "[" + ex.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
                        StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
                    }
                }
            });

        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:onCreateView()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
        return view;
    }

    /**
     * Sends the address only when MainActivity's service messenger exists; if it is null, nothing
     * is sent and the screen stays as it is. After sending, the stored address and the box are
     * cleared and the home fragment is shown.
     */
    public void sendDropOffAddressToFrontSeat(String dropOffAddr) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("dropOffAddress", dropOffAddr);
            jo.put("MessageType", 3000);

            if (MainActivity.getInstance().backseatServiceMessenger != null) {
                // Message.obtain takes a message from the platform's pool instead of allocating
                // one.
                Message msg = Message.obtain();
                // The same value is used for the message's what field and for the MessageType
                // entry in the JSON payload.
                msg.what = 3000;
                msg.obj = jo.toString();
                // Messenger.send can throw RemoteException, which is handled by the catch below.
                MainActivity.getInstance().backseatServiceMessenger.send(msg);
                // Clearing the stored address stops onMapReady from refilling the search box the
                // next time the map loads.
                StaticDeclarations.DROP_OFF_ADDRESS = "";
                // Clearing the box fires afterTextChanged, but the search task it schedules finds
                // the box empty and does nothing.
                searchBox.setText("");
                ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
            }
        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:sendDropOffAddressToFrontSeat()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
    }

    @SuppressLint("MissingPermission")
    private void startPredictions(String locationName) {
        try {
            if (mCurrentLocation != null) {
                newResultList.getAutocompletePredictions(locationName, new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
            } else {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this, Looper.getMainLooper());
                newResultList.getAutocompletePredictions(locationName, mCurrentLocation == null ? null : new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
            }

            // UI work is posted to the progress bar's view so that it runs on the main thread and
            // not on the Timer thread.
            search_progressBar.post(new Runnable() {
                @Override
                public void run() {
                    search_progressBar.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                    // Speaks the searched text, so an accessibility user hears what is being
                    // looked up.
                    StaticFunctions.accessibilityTextToSpeech("searching " + locationName);
                }
            });
        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:startPredictions()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
    }

    /**
     * With fewer than two markers, the destination is added next to the existing origin. With two
     * or more, the map is wiped and the origin is redrawn from the latest fix first. Example:
     * origin only (size 1) → add destination → size 2 → directions download starts. A second call
     * finds size 2, clears, re-adds the origin, then adds the new destination. With no origin yet,
     * the destination becomes index 0 and no route is requested.
     */
    public void drawPath(LatLng dropOffAddressLatLng) {
        try {
            if (mMarkerPoints.size() > 1) {
                mMarkerPoints.clear();
                // GoogleMap.clear removes all markers and polylines, including any earlier route.
                mGoogleMap.clear();

                drawMarker(new LatLng(mLatitude, mLongitude));
            }


            drawMarker(dropOffAddressLatLng);

            if (mMarkerPoints.size() >= 2) {
                LatLng origin = mMarkerPoints.get(0);
                LatLng dest = mMarkerPoints.get(1);

                // A null destination (for example from a failed address lookup) has already been
                // stored at index 1; returning here skips the download, and the next drawPath call
                // clears the list because its size is above 1.
                if (dest == null) {
                    return;
                }
                String url = getDirectionsUrl(origin, dest);

                // The download must run off the main thread, so it is handed to an AsyncTask;
                // parsing and drawing follow in its onPostExecute.
                DownloadTask downloadTask = new DownloadTask();

                downloadTask.execute(url);
            }
        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:drawPath()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
    }

    private String getDirectionsUrl(LatLng origin, LatLng dest) {
        String url = null;
        try {
            String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

            String str_dest = "destination=" + dest.latitude + "," + dest.longitude;


            String sensor = "sensor=false";

            String parameters = str_origin + "&" + str_dest + "&" + sensor;

            String output = "json";

            url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:getDirectionsUrl()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
        return url;
    }

    /**
     * The point is appended before the icon is chosen, so the new list size picks the colour: 1
     * gives green, 2 gives red, and any later point keeps the default marker. The point is stored
     * even when the map is still null, so the list can hold points that were never drawn.
     */
    private void drawMarker(LatLng point) {
        try {
            mMarkerPoints.add(point);
            MarkerOptions options = new MarkerOptions();

            options.position(point);

            if (mMarkerPoints.size() == 1) {
                options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            } else if (mMarkerPoints.size() == 2) {
                options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            }

            try {
                if (mGoogleMap != null)
                    mGoogleMap.addMarker(options);
            } catch (Exception ex) {
                String strMessage = "[Exception in GoogleMapFragment:drawMarker] \n" + "[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
                StaticFunctions.showToast(strMessage, Toast.LENGTH_SHORT);
            }
        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:drawMarker()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
    }

    /**
     * Blocking HTTP GET that returns the whole body, or "" on any failure; it runs only inside
     * DownloadTask.doInBackground in this class. Lines are joined with no separator, which keeps
     * JSON valid because whitespace between tokens is optional.
     */
    private String downloadUrl(String strUrl) {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    iStream));

            // StringBuffer collects the lines; it is used by one thread only here.
            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();

        } catch (Exception e) {
            String strMessage = "[Exception in GoogleMapFragment:downloadUrl()] \n" + "[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        } finally {
            try {
                if (iStream != null)
                    iStream.close();
                if (urlConnection != null)
                    urlConnection.disconnect();
            } catch (Exception ex) {
                String strMessage = "[Exception in GoogleMapFragment:downloadUrl()] \n" + "[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
                StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
            }
        }
        return data;
    }

    /**
     * Takes one URL, downloads it in the background, then starts ParserTask from onPostExecute on
     * the main thread, because an AsyncTask must be started from the main thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                // Only the first URL is used; the task is always started with exactly one.
                data = downloadUrl(url[0]);

            } catch (Exception e) {
                String strMessage = "[Exception in GoogleMapFragment:DownloadTask:doInBackground:]\n" + "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                ParserTask parserTask = new ParserTask();

                // An empty result from a failed download makes the JSON constructor in ParserTask
                // throw; that error is logged, the routes stay null and nothing is drawn.
                parserTask.execute(result);
            } catch (Exception ex) {
                String strMessage = "[Exception in GoogleMapFragment:DownloadTask:onPostExecute] \n" + "[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            }
        }
    }

    /**
     * Parses the directions JSON in the background into routes, each a list of points whose "lat"
     * and "lng" values are strings, and draws a polyline on the main thread.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionJsonParser parser = new DirectionJsonParser();

                // DirectionJsonParser turns the response into the route and point structure read
                // in onPostExecute.
                routes = parser.parse(jObject);
            } catch (Exception e) {
                String strMessage = "[Exception in GoogleMapFragment:ParserTask:doInBackground] \n" + "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            PolylineOptions lineOptions = null;
            try {
                if (result != null && result.size() > 0) {
                    ArrayList<LatLng> points = null;
                    // lineOptions is replaced on each pass of the route loop, so the polyline
                    // added below is the one built from the last route in the list.
                    lineOptions = null;

                    for (int i = 0; i < result.size(); i++) {
                        points = new ArrayList<LatLng>();
                        lineOptions = new PolylineOptions();

                        List<HashMap<String, String>> path = result.get(i);

                        for (int j = 0; j < path.size(); j++) {
                            HashMap<String, String> point = path.get(j);

                            // A missing or non-numeric "lat" or "lng" value throws; the catch
                            // below logs it and shows a toast, and no route is drawn.
                            double lat = Double.parseDouble(point.get("lat"));
                            double lng = Double.parseDouble(point.get("lng"));
                            LatLng position = new LatLng(lat, lng);

                            points.add(position);
                        }

                        lineOptions.addAll(points);
                        // getDimension returns the size5 dimension in pixels, which is what
                        // PolylineOptions.width expects.
                        lineOptions.width(getResources().getDimension(R.dimen.size5));
                        lineOptions.color(getResources().getColor(R.color.sky_blue));
                    }
                }

                // lineOptions stays null when there are no routes, so nothing is drawn.
                if (lineOptions != null) {
                    mGoogleMap.addPolyline(lineOptions);
                }
            } catch (Exception ex) {
                String strMessage = "[Exception in GoogleMapFragment:ParserTask:onPostExecute] \n" + "[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
                StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            if (mLocationRequest == null)
                createLocationRequest();

            if (mCurrentLocation == null)
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:onConnected()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        try {
            mGoogleApiClient.connect();
        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:onConnectionSuspended()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            // Reconnects only when the failure reports a resolution; no resolution activity is
            // started, and other failures are left as they are.
            if (connectionResult.hasResolution()) {
                mGoogleApiClient.connect();
            }

        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:onConnectionFailed()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
    }

    /**
     * Updates are requested every 1000 ms and may arrive as often as every 500 ms, at balanced
     * power accuracy.
     */
    protected void createLocationRequest() {
        try {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(1000);
            mLocationRequest.setFastestInterval(500);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:createLocationRequest()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
    }

    /**
     * Time of the last started background thread run; it holds further runs off for 10 seconds.
     */
    private long reverseGeocodeTime = 0;

    @Override
    public void onLocationChanged(Location location) {
        try {
            // The latest fix is stored first, so drawPath always redraws the origin from the
            // newest coordinates.
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();

            // Because && binds tighter than ||, this reads: more than 10000 ms since the last run
            // AND (ITC_DIM_ADDRESS is null OR (MainActivity exists AND its currentLocation starts
            // with "Unknown")). Example: with reverseGeocodeTime still 0, the first fix passes the
            // time test.
            if ((System.currentTimeMillis() - reverseGeocodeTime) > 10000 && (AppConstants.ITC_DIM_ADDRESS == null || MainActivity.getInstance() != null && MainActivity.getInstance().currentLocation.startsWith("Unknown") )) {
                new Thread("getCompleteAddress") {
                    @Override
                    public void run() {
                        // The timestamp is set inside the new thread, so the 10 s wait is counted
                        // from when that thread runs.
                        reverseGeocodeTime = System.currentTimeMillis();
                    }
                }.start();
            }

            // The camera follows the rider only while no destination marker exists (size 0 or 1),
            // so a drawn route stays in view. The zoom level is 10, and the origin marker is added
            // only once, when the list is empty.
            if (mMarkerPoints.size() < 2) {
                LatLng sourceLatLng = new LatLng(mLatitude, mLongitude);
                if (mGoogleMap != null) {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(sourceLatLng));
                    mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(10));
                    if (mMarkerPoints.isEmpty())
                        drawMarker(sourceLatLng);
                }
            }
        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:onLocationChanged()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AppConstants.REQ_CODE_SPEECH_INPUT: {
                if (data != null) {
                    try {
                        // The recognizer returns candidate phrases; only the first is used.
                        dropOffAddress = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (dropOffAddress != null) {
                            StaticFunctions.accessibilityTextToSpeech(dropOffAddress.get(0) + ", is dropoff address you spoke, if agree click on right of screen, otherwise click on center of screen and, speak again.");
                            // The overlay tap confirms the spoken address: setting it in the
                            // search box starts the normal debounced search. The pending results
                            // are then cleared and the listener removed, so a later tap does
                            // nothing.
                            rlVoiceRecognition.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    rlVoiceRecognition.setVisibility(View.GONE);
                                    searchBox.setText(dropOffAddress.get(0));
                                    dropOffAddress = null;
                                    rlVoiceRecognition.setOnClickListener(null);
                                }
                            });

                        } else if (!PaymentActivity.isPaymentActivityActive) {
                            rlVoiceRecognition.setVisibility(View.VISIBLE);
                            StaticFunctions.accessibilityTextToSpeech("Click center  of screen to speak destination into mic, or, click on top of screen, to enter dropoff address.");
                            promptSpeechInput(AppConstants.REQ_CODE_SPEECH_INPUT);
                        }
                    } catch (Exception ex) {
                        String strMessage = "[Exception in GoogleMapFragment:onActivityResult():REQ_CODE_SPEECH_INPUT] \n" + "[" + ex.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
                        StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing unless this fragment is the one marked as in view, so resuming a hidden
        // fragment neither speaks nor changes the search box.
        if (!StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
            return;
        }
        try {
            // Points the shared context at the current activity; the adapter created in
            // onCreateView was built with whatever GLOBAL_CONTEXT held then.
            StaticDeclarations.GLOBAL_CONTEXT = getActivity();
            // The search box is enabled only while a drop-off address is required; otherwise it is
            // disabled, and the search task also checks isEnabled before it runs.
            if (StaticDeclarations.IS_DROP_OFF_REQUIRED) {
                searchBox.setEnabled(true);
                // The voice overlay appears only in accessibility mode, when no spoken address is
                // waiting for confirmation, and when neither the payment nor the receipt screen is
                // active.
                if (StaticDeclarations.IS_ACCESSIBILITY_MODE && dropOffAddress == null && !PaymentActivity.isPaymentActivityActive && ReceiptActivity.receiptActivity == null) {
                    rlVoiceRecognition.setVisibility(View.VISIBLE);
                    StaticFunctions.accessibilityTextToSpeech("Click center  of screen to speak destination into mic, or, click on top of screen, to enter dropoff address.");
                    // The speak button starts the recognizer; its results come back in
                    // onActivityResult.
                    btnSpeak.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StaticFunctions.accessibilityTextToSpeech("Now dropoff address.");
                            promptSpeechInput(AppConstants.REQ_CODE_SPEECH_INPUT);
                        }
                    });
                } else if (rlVoiceRecognition.getVisibility() == View.GONE && !PaymentActivity.isPaymentActivityActive && ReceiptActivity.receiptActivity == null) {
                    StaticFunctions.accessibilityTextToSpeech(getString(R.string.mapfragment) + getString(R.string.map_destinationAddr_msg));
                }
            } else {
                searchBox.setEnabled(false);
                if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG) && !PaymentActivity.isPaymentActivityActive) {
                    StaticFunctions.accessibilityTextToSpeech(getString(R.string.mapfragment));
                }
            }
        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:onResume()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
    }

    /**
     * Registers this instance as the one getInstance returns.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        googleMapFragment = this;
    }

    /**
     * Clears the cached instance, so getInstance creates a fresh fragment after a detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        googleMapFragment = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects the client disconnected in onStop; it is skipped when Play services were
        // unavailable and the client was never built.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling ends each timer's thread; any later schedule call on these timers throws
        // IllegalStateException.
        requestStatusSearchBoxTimer.cancel();
        requestStatusDropOffAddrTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        try {
            if (mMarkerPoints != null) {
                mMarkerPoints.clear();
            }
            if (mGoogleMap != null) {
                mGoogleMap.clear();
            }
            rlVoiceRecognition.setVisibility(View.GONE);
            if (timerTaskForDropOffAddress != null) {
                timerTaskForDropOffAddress.cancel();
                requestStatusDropOffAddrTimer.purge();
            }
            if (timerTaskForSearchBox != null) {
                timerTaskForSearchBox.cancel();
                requestStatusSearchBoxTimer.purge();
            }
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected())
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }
        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:onStop()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
        super.onStop();
    }

    /**
     * Starts the platform speech recognizer in free-form mode with the device locale; the result
     * returns to onActivityResult with the given request code. Only ActivityNotFoundException (no
     * recognizer installed) is caught, and it is logged and shown as a toast.
     */
    public void promptSpeechInput(int requestCode) {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt_address));
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException a) {
            String strMessage = "[Exception in GoogleMapFragment:promptSpeechInput()]" + getString(R.string.speech_not_supported);
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mGoogleMap = googleMap;
            mGoogleMap.setMyLocationEnabled(true);

            mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    try {
                        Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());
                        StringBuilder displayLocation = new StringBuilder();

                        // Geocoder.getFromLocation blocks and runs here on the main thread. An
                        // empty list makes get(0) throw; the catch below reports it.
                        List<Address> addresses = geoCoder.getFromLocation(point.latitude, point.longitude, 1);
                        Address address = addresses.get(0);
                        if (address != null) {
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                displayLocation.append(address.getAddressLine(i)).append(" ");
                            }
                            dropOffAddressLatLng = point;
                            StaticDeclarations.DROP_OFF_ADDRESS = displayLocation.toString();
                            if (!StaticDeclarations.IS_ACCESSIBILITY_MODE && MainActivity.getInstance() != null) {
                                // Outside accessibility mode, a snackbar offers the address with a
                                // "Set as DropOff" action for 10000 ms.
                                StaticFunctions.createSnackBar(MainActivity.getInstance().coordinatorLayout, displayLocation.toString(), "Set as DropOff", 10000, true);
                            }
                        }
                    } catch (Exception ex) {
                        String strMessage = "[Exception in GoogleMapFragment:onMapReady:onMapClick] \n" + "[" + ex.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
                        StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
                    }
                }
            });

            if (!StaticDeclarations.DROP_OFF_ADDRESS.isEmpty()) {
                // Setting the text also fires afterTextChanged, so a prediction search is
                // scheduled next to the route lookup below.
                searchBox.setText(StaticDeclarations.DROP_OFF_ADDRESS);
                if (timerTaskForDropOffAddress != null) {
                    timerTaskForDropOffAddress.cancel();
                    requestStatusDropOffAddrTimer.purge();
                }
                timerTaskForDropOffAddress = new TimerTask() {
                    @Override
                    public void run() {
                        // The Timer thread cannot touch the map, so the lookup and drawing are
                        // sent to the main thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Looks up coordinates for whatever the box holds when the task
                                // fires; a null result reaches drawPath, which then skips the
                                // directions request.
                                LatLng dropOffAddressLatLng = StaticFunctions.getLatLonFromAddress(getActivity(), searchBox.getText().toString());
                                drawPath(dropOffAddressLatLng);
                            }
                        });
                    }
                };

                // Waits 5000 ms after the map is ready before looking up the address.
                requestStatusDropOffAddrTimer.schedule(timerTaskForDropOffAddress, 5000);
            }
        } catch (Exception ex) {
            String strMessage = "[Exception in GoogleMapFragment:onMapReady()] \n" + "[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
            StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
        }
    }

    /**
     * Shows each suggestion's "main_text" and "secondary_text" from the list it shares with the
     * fragment. In accessibility mode a tap reads the row aloud and a long press confirms it; in
     * normal mode the two gestures are swapped.
     */
    public class NearbyPlacesAdapter extends ArrayAdapter<HashMap<String, String>> {

        private final List<HashMap<String, String>> placeList;
        private final int textViewResource;
        private Context myContext;

        NearbyPlacesAdapter(Context context, int textViewResourceId, List<HashMap<String, String>> objects) {
            super(context, textViewResourceId, objects);

            myContext = context;
            textViewResource = textViewResourceId;
            placeList = objects;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getPosition(HashMap<String, String> item) {
            try {
                for (int i = 0; i < placeList.size(); i++) {
                    if (placeList.get(i).equals(item)) {
                        return i;
                    }
                }
            } catch (Exception ex) {
                String strMessage = "[Exception in GoogleMapFragment:NearbyPlacesAdapter:getPosition] \n" + "[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
                StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
            }
            return -1;
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return placeList.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final HashMap<String, String> currentPlace = placeList.get(position);
            try {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(textViewResource, null);
                }
                if (currentPlace != null) {
                    TextView tv_fav_header = (TextView) convertView.findViewById(R.id.tv_fav_header);
                    TextView tv_fav_address = (TextView) convertView.findViewById(R.id.tv_fav_address);
                    tv_fav_header.setText(currentPlace.get("main_text"));
                    tv_fav_address.setText(currentPlace.get("secondary_text"));

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Accessibility mode only reads a tapped row aloud; a single tap
                            // selects it in normal mode.
                            if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                                nearByPlaceClickEvent(currentPlace, position, false);
                            } else {
                                nearByPlaceClickEvent(currentPlace, position, true);
                            }
                        }
                    });

                    convertView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Long press is the selecting gesture in accessibility mode and only
                            // reads the row aloud in normal mode; returning true consumes the
                            // event, so no tap follows.
                            if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                                nearByPlaceClickEvent(currentPlace, position, true);
                            } else {
                                nearByPlaceClickEvent(currentPlace, position, false);
                            }
                            return true;
                        }
                    });

                    // The place id is also stored as the row view's tag.
                    convertView.setTag(currentPlace.get("place_id"));
                }
            } catch (Exception ex) {
                String strMessage = "[Exception in GoogleMapFragment:NearbyPlacesAdapter:getView] \n" + "[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
                StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
            }
            return convertView;
        }

        // Selects the place as drop off address, or only reads it out when not confirmed
        private void nearByPlaceClickEvent(HashMap<String, String> currentPlace, int position, boolean confirmSelection) {
            // One-based position for speech: position 0 is announced as list item 1.
            int numberOfListItem = position + 1;
            try {
                if (confirmSelection) {

                    String placeId = currentPlace.get("place_id");

                    // The joined text passes through the box so that the stored address matches
                    // what the box holds; both setText calls here also schedule debounced
                    // searches.
                    searchBox.setText(currentPlace.get("main_text") + " " + currentPlace.get("secondary_text"));
                    StaticDeclarations.DROP_OFF_ADDRESS = searchBox.getText().toString();
                    if (!StaticDeclarations.DROP_OFF_ADDRESS.isEmpty()) {
                        searchBox.setText("");
                        // This call also clears the stored address and switches to the home
                        // fragment, so the spoken confirmation uses the values of currentPlace.
                        sendDropOffAddressToFrontSeat(StaticDeclarations.DROP_OFF_ADDRESS);
                        StaticFunctions.accessibilityTextToSpeech(currentPlace.get("main_text") + ", " + currentPlace.get("secondary_text") + ", selected for drop off address, " + getString(R.string.homefragment));
                    }
                    search_progressBar.setVisibility(View.GONE);
                    lv_suggestions.setVisibility(View.GONE);
                    placesList.clear();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                    // Cancels the search task scheduled by the setText calls above, so no
                    // suggestion search follows the selection.
                    if (timerTaskForSearchBox != null) {
                        timerTaskForSearchBox.cancel();
                        requestStatusSearchBoxTimer.purge();
                    }
                    // The place detail response arrives in onPlaceDetailResult, which draws the
                    // route to the place's coordinates.
                    newResultList.getPlaceDetail(placeId);
                } else {
                    // Only reads the row aloud and leaves the drop-off address unchanged.
                    StaticFunctions.accessibilityTextToSpeech("List item , " + numberOfListItem + ", " + currentPlace.get("main_text") + ", " + currentPlace.get("secondary_text") + ", clicked , long click to update drop off address.");
                }
            } catch (Exception ex) {
                String strMessage = "[Exception in GoogleMapFragment:nearByPlaceClickEvent] \n" + "[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("GoogleMapFragment", strMessage + "\n");
                StaticFunctions.showToast(strMessage, Toast.LENGTH_LONG);
            }
        }
    }
}

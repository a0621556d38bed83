/*
 * Sends drop-off place searches to the back office and turns its replies into callbacks.
 * getAutocompletePredictions and getPlaceDetail build a query string from the text or place id
 * plus the API key, and pass it, tagged with an API code, to one lazily created
 * HttpVolleyRequests. Replies come back through callbackResponseReceived, which tells the two
 * kinds apart by that code. Predictions are flattened into string maps, while a place detail is
 * handed on as the whole reply. Replies are dropped when no callback has been set.
 */
package ralleren.bsd.backseat.google.api;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import ralleren.bsd.backseat.Backseat;
import ralleren.bsd.backseat.common.StaticClasses;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.network.HttpVolleyRequests;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Drop-off place search through the back office: predictions for typed text (API 15) and a chosen
 * place's details with its position (API 16).
 */
public class PlaceAutoComplete implements CallbackResponseListener {

    /**
     * Implemented by whatever shows the results; set it through setAutoCompleteCallBack before any
     * search, because replies that arrive earlier are discarded.
     */
    public interface PlaceAutoCompleteCallBack {
        void onAutoCompletePredictionsResult(List<HashMap<String, String>> predictions);

        void onPlaceDetailResult(JSONObject placeDetail);
    }

    private final String apiKey;
    private PlaceAutoCompleteCallBack callBack;
    private HttpVolleyRequests httpRequest;

    public PlaceAutoComplete(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAutoCompleteCallBack(PlaceAutoCompleteCallBack callBack) {
        this.callBack = callBack;
    }

    public void getAutocompletePredictions(String text, LatLng location) {
        try {
            // The text and the key are URL-encoded; a given location uses a dot as decimal mark
            // and six places, so 45.5, -73.25 becomes "&location=45.500000,-73.250000".
            String query = "?input=" + URLEncoder.encode(text, "UTF-8")
                    + (location != null ? String.format(Locale.US, "&location=%f,%f", location.latitude, location.longitude) : "")
                    + "&key=" + URLEncoder.encode(apiKey, "UTF-8");
            request().getHttpResponse(StaticClasses.APIs.PLACES_AUTO_COMPLETE, query);
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("PlaceAutoComplete", "[Exception in PlaceAutoComplete:getAutocompletePredictions] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    public void getPlaceDetail(String placeId) {
        try {
            String query = "?placeid=" + URLEncoder.encode(placeId, "UTF-8") + "&key=" + URLEncoder.encode(apiKey, "UTF-8");
            request().getHttpResponse(StaticClasses.APIs.PLACES_DETAIL, query);
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("PlaceAutoComplete", "[Exception in PlaceAutoComplete:getPlaceDetail] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /**
     * Created on first use and reused afterwards, so all searches share one request object with
     * this class as its listener.
     */
    private HttpVolleyRequests request() {
        if (httpRequest == null) {
            httpRequest = new HttpVolleyRequests(Backseat.getContext(), this);
        }
        return httpRequest;
    }

    @Override
    public void callbackResponseReceived(int code, JSONObject json, int status) {
        try {
            if (callBack == null) {
                return;
            }
            if (code == StaticClasses.APIs.PLACES_AUTO_COMPLETE) {
                List<HashMap<String, String>> predictions = new ArrayList<>();
                // A failed call (status other than 1) or a reply without a predictions array
                // leaves the list empty, and that empty list is still delivered.
                JSONArray found = status == 1 && json != null ? json.optJSONArray("predictions") : null;
                for (int i = 0; found != null && i < found.length(); i++) {
                    JSONObject prediction = found.getJSONObject(i);
                    HashMap<String, String> place = new HashMap<>();
                    place.put("place_id", prediction.optString("place_id"));
                    place.put("main_text", prediction.optString("main_text"));
                    place.put("secondary_text", prediction.optString("secondary_text"));
                    JSONArray types = prediction.optJSONArray("types");
                    // join quotes each type and replace strips the quotes, so ["route","geocode"]
                    // becomes "route,geocode".
                    place.put("types", types != null ? types.join(",").replace("\"", "") : "");
                    predictions.add(place);
                }
                callBack.onAutoCompletePredictionsResult(predictions);
            } else if (code == StaticClasses.APIs.PLACES_DETAIL && status == 1 && json != null && json.has("result")) {
                callBack.onPlaceDetailResult(json);
            } else {
                StaticFunctions.WriteinLogFile("PlaceAutoComplete", "Place search failed: " + json + "\n");
            }
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("PlaceAutoComplete", "[Exception in PlaceAutoComplete:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }
}

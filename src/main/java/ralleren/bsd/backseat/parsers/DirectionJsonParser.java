/*
 * Turns a directions JSON response into drawable point lists. parse walks routes, then legs, then
 * steps, and passes each step's encoded polyline string to decodePoly. Each decoded point is
 * stored as a map with "lat" and "lng" string values. decodePoly rebuilds coordinates from the
 * compact text form, in which each value is a delta from the previous point. Errors are only
 * printed, and whatever was collected before them is returned.
 */
package ralleren.bsd.backseat.parsers;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file        DirectionJsonParser.java
 * @brief       This class parses the JSON data received from Google Maps Direction API
 *
 */

public class DirectionJsonParser {

    /** Receives a JSONObject and returns a list of lists containing latitude and longitude */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {

        // The result is empty if the response has no routes or parsing fails before the first path
        // is added.
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes;
        JSONArray jLegs;
        JSONArray jSteps;

        try {

            jRoutes = jObject.getJSONArray("routes");

            /** Traversing all routes */
            for (int i = 0; i < jRoutes.length(); i++) {
                jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
                // One list collects points from every leg and step of this route, in response
                // order.
                List<HashMap<String, String>> path = new ArrayList<>();

                /** Traversing all legs */
                for (int j = 0; j < jLegs.length(); j++) {
                    jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");

                    /** Traversing all steps */
                    for (int k = 0; k < jSteps.length(); k++) {
                        // Reads steps[k].polyline.points; a missing key or a wrong type throws and
                        // ends all parsing through the catch blocks below.
                        String polyline = (String)((JSONObject)((JSONObject)jSteps.get(k)).get("polyline")).get("points");
                        List<LatLng> list = decodePoly(polyline);

                        /** Traversing all points */
                        for (int l = 0; l < list.size(); l++) {
                            // Coordinates are kept as strings, for example 59.91234 becomes
                            // "59.91234", so callers must parse them back to double.
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("lat", Double.toString(((list.get(l)).latitude)));
                            hm.put("lng", Double.toString(((list.get(l)).longitude)));
                            path.add(hm);
                        }
                    }
                    routes.add(path);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        return routes;
    }


    /** Method to decode polyline points */
    private List<LatLng> decodePoly(String encoded) {

        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;

            do {

                // Each character holds a 6-bit chunk once 63 is subtracted. Bits 0-4 are appended
                // at the next 5-bit position, and a chunk of 0x20 or more means more chunks follow
                // for the same value.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;

            } while (b >= 0x20);

            // The lowest bit marks the sign: result 4 gives 4>>1 = 2, and result 3 gives ~(3>>1) =
            // -2.
            int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            // Deltas accumulate, so each point is relative to the one before, and the first point
            // is relative to 0.
            lat += dlat;
            shift = 0;
            result = 0;

            do {

                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;

            } while (b >= 0x20);

            int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lng += dlng;
            // Values are integers scaled by 1E5, so lat 5991234 becomes 59.91234 degrees.
            LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
            poly.add(p);

        }

        return poly;
    }
}

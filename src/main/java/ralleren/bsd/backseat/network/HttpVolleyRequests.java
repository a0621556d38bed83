/*
 * Sends requests to the back-office server through one Volley request queue shared by every
 * instance, and reports each result to the listener given at construction. getHttpResponse builds
 * a URL from an API code plus a suffix and sends a body-less request. postHttp may first store an
 * offline cash payment, then calls createRequestForPost, which sends the key-value map as a JSON
 * body. Successful replies go through successResponse, which forwards only recognised replies with
 * status 1. Failures go through errorResponse, which builds a JSONObject holding a responseMessage
 * and forwards it with status 0; replies also set or clear the shared network-accessible flag.
 */
package ralleren.bsd.backseat.network;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticClasses;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpVolleyRequests {

    /**
     * Used only by postHttp to check connectivity and to store the offline payment request.
     */
    private Context context;

    /**
     * Static, so every instance adds to the same queue; the first constructor that runs creates it
     * from its own context, and later instances reuse it.
     */
    private static RequestQueue mRequestQueue;

    /**
     * Receives every forwarded result; the third argument is 1 for a success and 0 for an error.
     */
    private CallbackResponseListener currentCallBackListener;

    public HttpVolleyRequests(Context con,
                              CallbackResponseListener listener) {
        currentCallBackListener = listener;
        context = con;
        // If queue creation throws, the error is written to the log file, shown as a toast and
        // logged, and the queue stays null; a later add then throws inside the request methods,
        // where their own catch blocks log it.
        try {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(con);
            }
        } catch (Exception e) {
            String err = "[" + "Exception in " + "HttpVolleyRequests" + ":" + "HttpVolleyRequests" + "] " + "\n" + "["
                    + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HttpVolleyRequests", err
                    + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            Log.d("Backseat", err);
        }
    }

    public void getHttpResponse(final int apiNameCallCode, String urlAppender) {
        try {
            String url = StaticClasses.APIs.GetURIFor(apiNameCallCode);
            // Plain concatenation with no separator, so the suffix must carry its own slash or
            // query mark, e.g. base ".../Trip" plus "?id=5" gives ".../Trip?id=5".
            url = url + urlAppender;
            // A null body makes Volley's JsonObjectRequest use GET; the call returns at once and
            // the result later arrives in one of the two listeners.
            JsonObjectRequest jr = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    successResponse(response, apiNameCallCode);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    errorResponse(error, apiNameCallCode);
                }
            });
            mRequestQueue.add(jr);
        } catch (Exception e) {
            e.printStackTrace();
            String err = "[" + "Exception in " + "HttpVolleyRequests" + ":" + "getHttpResponse" + "] " + "\n" + "["
                    + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HttpVolleyRequests", err + "\n");
            Log.d("Backseat", err);
        }
    }

    public void postHttp(final int apiNameCallCode, final Map<String, String> myKeyValue, boolean shouldCache, int reqTime) {

        try {
            // With an empty server URL nothing is queued, and the listener is never called for
            // this request.
            if (!AppConstants.SERVER_URL.isEmpty()) {
                //Save the SD PerformPayment request locally for cash payments while the network is not connected
                if (apiNameCallCode == StaticClasses.APIs.PERFORM_PAYMENT && !StaticFunctions.isNetworkConnected(context)) {
                    // The payment is stored under its ConfirmationNo, and the request is still
                    // queued below whatever the network state.
                    if (StaticDeclarations.selectedPaymentMethod.equalsIgnoreCase("Cash")) {
                        AppSharedPreferences.saveSDPerformPaymentRequest(context, myKeyValue, myKeyValue.get("ConfirmationNo"));
                    }
                }
                // reqTime is passed on as the retry count for the request's retry policy.
                createRequestForPost(StaticClasses.APIs.GetURIFor(apiNameCallCode), apiNameCallCode, myKeyValue, shouldCache, reqTime);
            }
        } catch (Exception e) {
            String err = "[Exception in HttpVolleyRequests:postHttp] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HttpVolleyRequests", err + "\n");
        }
    }

    public void createRequestForPost(String url, final int apiNameCallCode, final Map<String, String> myKeyValue, boolean shouldCache, int requestTimeoutCount) {

        try {
            // Every map value becomes a JSON string; a non-null body makes Volley send this as a
            // POST.
            JSONObject jsonObject = new JSONObject(myKeyValue);

            // Only the field names are logged, not their values.
            String requestSummary = "Request fields:\n" + myKeyValue.keySet().toString();
            android.util.Log.d("Volley", "Calling: " + StaticClasses.APIs.getApiName(apiNameCallCode) + requestSummary);
            StaticFunctions.WriteinLogFile(StaticClasses.APIs.getApiName(apiNameCallCode), requestSummary);
            JsonObjectRequest jr = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Any successful reply marks the network as reachable; only a
                    // NoConnectionError in errorResponse sets the flag back to false.
                    StaticDeclarations.IS_NETWORK_ACCESSIBLE = true; // while network requests start receiving responses then updating the network status flag here.
                    android.util.Log.d("Volley", "JSON Success: " + StaticClasses.APIs.getApiName(apiNameCallCode) + "Response:\n" + response.toString());
                    StaticFunctions.WriteinLogFile(StaticClasses.APIs.getApiName(apiNameCallCode), "Response:\n" + response.toString());
                    // Without a listener the reply is still logged but goes no further.
                    if (HttpVolleyRequests.this.currentCallBackListener != null) {
                        successResponse(response, apiNameCallCode);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    StaticFunctions.WriteinLogFile(StaticClasses.APIs.getApiName(apiNameCallCode), "Error Response:\n" + error.toString());
                    // Same rule as for success: the error is logged to file in every case but
                    // handled only when a listener exists.
                    if (HttpVolleyRequests.this.currentCallBackListener != null) {
                        errorResponse(error, apiNameCallCode);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    return myKeyValue;
                }
            };
            jr.setShouldCache(shouldCache);
            // Starts with a 30-second timeout and allows requestTimeoutCount retries; Volley's
            // DefaultRetryPolicy adds timeout times the multiplier on each retry, so with 1.0 a
            // count of 2 gives attempts timing out after 30, 60 and 120 seconds.
            jr.setRetryPolicy(new DefaultRetryPolicy(30000, requestTimeoutCount, 1.0f));
            mRequestQueue.add(jr);
        } catch (Exception e) {
            String err = "[Exception in HttpVolleyRequests:createRequestForPost] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HttpVolleyRequests", err + "\n");
            Log.d("Backseat", err);
        }
    }

    /**
     * The branch depends on whether the server sent a body. With a body, the HTTP status chooses
     * the message; without one, the error's class chooses it.
     */
    private void errorResponse(VolleyError error, final int apiNameCallCode) {

        JSONObject jresp;
        try {
            android.util.Log.d("Volley", "JSON Fault: " + StaticClasses.APIs.getApiName(apiNameCallCode) + "Error Response:\n" + error.toString());
            if (error.networkResponse != null && ((error.networkResponse.data != null))) {
                // Decoded with the platform default charset.
                String data = new String(error.networkResponse.data);
                switch (error.networkResponse.statusCode) {
                    case 400:
                        // A literal "null" body gives an empty object with no responseMessage. An
                        // unparsable body gives an empty object that then gets "Unknown Reason". A
                        // body that has its own responseMessage is forwarded as the server sent
                        // it.
                        if (!data.equalsIgnoreCase("null")) {
                            try {
                                jresp = new JSONObject(data);
                            } catch (JSONException parseEx) {
                                jresp = new JSONObject();
                            }
                            if (jresp.has("responseMessage")) {

                            } else
                                jresp.put("responseMessage", "Unknown Reason");
                        } else
                            jresp = new JSONObject();

                        break;

                    // For these access-related statuses the body is ignored and a fixed message is
                    // sent.
                    case 401:
                    case 403:
                    case 405:
                    case 406:
                    case 407:
                        jresp = new JSONObject();
                        jresp.put("responseMessage", "Your request was not authorized by back Office");
                        break;
                    case 404:
                    case 501:
                        jresp = new JSONObject();
                        jresp.put("responseMessage", "This method is not yet implemented in back Office.");
                        break;
                    case 500:
                    case 502:
                    case 503:
                    case 504:
                    case 505: {
                        jresp = new JSONObject();
                        // An empty body gives "" and an unparsable body or a missing "Message" key
                        // gives null; both lead to the fallback text below.
                        Object obj = trimMessage(data, "Message");
                        if (obj != null && !obj.toString().isEmpty()) {
                            jresp.put("responseMessage", obj);
                        } else {
                            jresp.put("responseMessage", "This method is not yet implemented in back Office.");
                        }
                        break;
                    }
                    // Any status not listed above, e.g. 409, reads "MessageDetail" instead. Unlike
                    // the 5xx branch, an empty string from an empty body is forwarded as the
                    // message.
                    default:
                        jresp = new JSONObject();
                        Object obj = trimMessage(data, "MessageDetail");
                        if (obj != null) {
                            jresp.put("responseMessage", obj);
                        } else {
                            jresp.put("responseMessage", "This method is not yet implemented in back Office.");
                        }
                        break;
                }

                currentCallBackListener.callbackResponseReceived(apiNameCallCode, jresp, 0);
            } else {
                jresp = new JSONObject();
                // The classes are compared exactly, so a subclass of TimeoutError or
                // NoConnectionError falls through to "Unknown Error!!!".
                if (error.getClass().equals(TimeoutError.class)) {
                    jresp.put("responseMessage", "Connection Timeout!!!");
                } else if (error.getClass().equals(NoConnectionError.class)) {
                    // This is the only place that marks the network as unreachable.
                    StaticDeclarations.IS_NETWORK_ACCESSIBLE = false;
                    jresp.put("responseMessage", "Connection Could not be Established.");
                } else {
                    jresp.put("responseMessage", "Unknown Error!!!");
                }

                if (jresp.has("responseMessage")) {
                    currentCallBackListener.callbackResponseReceived(apiNameCallCode, jresp, 0);
                }
            }
        } catch (JSONException e) {
            String err = "[Exception in HttpVolleyRequests:errorResponse] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HttpVolleyRequests", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            Log.d("Backseat", err);
        }
    }

    /**
     * The ResponseType names are tried first, ignoring case, and then the API codes. A reply that
     * matches neither is dropped without any callback or log entry.
     */
    private void successResponse(JSONObject response, int apiNameCallCode) {
        try {
            if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("PIMHandShakeResponse")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            } else if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("PIMRegisterResponse")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            } else if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("PIMOrBannerStatusUpdateResponse")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("GetBackSeatDeviceMediaLinksResponse")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("GetPaymentTypeIconLinksResponse")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("GetDriverInfoResponse")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("AddEmergencyMsgFromDevice")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("SDFetchGeneralSettingsResponse")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("SDUploadSignature")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("SDGetCreditCardProcessingCompanyResponse")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("SDPerformPaymentResponse")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("UpdateTripStatusResponse")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (response.has("ResponseType")
                    && response.getString("ResponseType").equalsIgnoreCase("SDFetchGeneralSettingsResponse")) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            } else if (apiNameCallCode == StaticClasses.APIs.PLACES_AUTO_COMPLETE) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            } else if (apiNameCallCode == StaticClasses.APIs.PLACES_DETAIL) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (apiNameCallCode == StaticClasses.APIs.SDGetHardwareAddresses) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (apiNameCallCode == StaticClasses.APIs.SDUpdateHardwareAddress) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (apiNameCallCode == StaticClasses.APIs.SEND_TRIP_EMAIL_TO_CUSTOMER) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (apiNameCallCode == StaticClasses.APIs.SDUpdateDriverRating) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (apiNameCallCode == StaticClasses.APIs.SDGetAppStoreVersion) {
                // Only these two codes catch exceptions thrown by the listener itself. For the
                // other branches, only a JSONException reaches the outer catch, and any other
                // exception leaves this method.
                try {
                    currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
                } catch (Exception ex) {
                    String err = "[Exception in HttpVolleyRequests:SDGetAppStoreVersion] \n[" + ex.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("HttpVolleyRequests", err + "\n");
                    Log.d("Backseat", err);
                }
            }else if (apiNameCallCode == StaticClasses.APIs.INGENICO_LOGIN_REQ) {
                try {
                    currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
                } catch (Exception ex) {
                    String err = "[Exception in HttpVolleyRequests:INGENICO_LOGIN_REQ] \n[" + ex.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("HttpVolleyRequests", err + "\n");
                    Log.d("Backseat", err);
                }
            }else if (apiNameCallCode == StaticClasses.APIs.PROCESS_MJM_INQUIRY) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (apiNameCallCode == StaticClasses.APIs.PROCESS_MJM_SALE) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (apiNameCallCode == StaticClasses.APIs.SDCreateFlagger) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }else if (apiNameCallCode == StaticClasses.APIs.UpdateBackSeatMediaViewedStats) {
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 1);
            }
        } catch (JSONException e) {
            // Reached only when reading ResponseType fails. The reply is then logged and toasted
            // and not forwarded.
            String err = "[Exception in HttpVolleyRequests:successResponse] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HttpVolleyRequests", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            Log.d("Backseat", err);
        }
    }

    //Reads the value of the given key from a JSON response body; empty body gives "", unparsable gives null
    private String trimMessage(String json, String key) {
        String trimmedString = "";
        try {
            if (!json.isEmpty()) {
                JSONObject obj = new JSONObject(json);
                // getString throws when the key is missing, so a missing key also returns null; a
                // non-string value is returned as its text form.
                trimmedString = obj.getString(key);
            }
            return trimmedString;
        } catch (JSONException e) {
            String err = "[Exception in HttpVolleyRequests:trimMessage] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HttpVolleyRequests", err + "\n");
            Log.d("Backseat", err);
            return null;
        }
    }
}

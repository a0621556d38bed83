package ralleren.bsd.backseat.interfaces;

import org.json.JSONObject;

/**
 * Receives the answer to a back-office request (code = API id) or a front-seat message
 * (code = MessageType). Status 1 is a success, 0 an error.
 */
public interface CallbackResponseListener {

    void callbackResponseReceived(int code, JSONObject json, int status);
}

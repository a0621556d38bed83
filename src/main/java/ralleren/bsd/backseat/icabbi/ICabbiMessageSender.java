package ralleren.bsd.backseat.icabbi;

import org.json.JSONException;
import org.json.JSONObject;

import ralleren.bsd.backseat.common.StaticFunctions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Builds the messages the tablet sends to iCabbi and writes each as one frame (see ICabbiMessageId):
 * SOH, the JSON message, two hex digits of the XOR of its bytes, EOT.
 */
public class ICabbiMessageSender {

    private final OutputStream outputStream;

    public ICabbiMessageSender(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void driverStatusRequest() {
        send("driverStatusRequest", message("driver_status_request"));
    }

    public void sendPaymentData(String session_id, String trans_id, double fare, double tip, String currency) {
        try {
            send("sendPaymentData", message("payment").put("session_id", session_id).put("trans_id", trans_id)
                    .put("fare", fare).put("tip", tip).put("currency", currency));
        } catch (JSONException e) {
            logException("sendPaymentData", e);
        }
    }

    public void helpRequest() {
        send("helpRequest", message("help_request"));
    }

    public void sendEmail(String session_id, String email) {
        try {
            send("sendEmail", message("email").put("session_id", session_id).put("email", email));
        } catch (JSONException e) {
            logException("sendEmail", e);
        }
    }

    public void sendSignature(String session_id, String signature) throws IOException, JSONException {
        write(message("signature").put("session_id", session_id).put("signature", signature));
    }

    public void sendGetResponse(String session_id, String response) {
        try {
            send("sendGetResponse", message("get_response").put("session_id", session_id).put("response", response));
        } catch (JSONException e) {
            logException("sendGetResponse", e);
        }
    }

    private static JSONObject message(String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
        } catch (JSONException ignored) {
            // a constant key and value
        }
        return json;
    }

    private void send(String method, JSONObject message) {
        try {
            write(message);
        } catch (IOException e) {
            logException(method, e);
        }
    }

    private synchronized void write(JSONObject message) throws IOException {
        byte[] json = message.toString().getBytes(StandardCharsets.UTF_8);
        int check = 0;
        for (byte b : json) {
            check ^= b & 0xFF;
        }
        byte[] frame = new byte[json.length + 4];
        frame[0] = ICabbiMessageId.SOH;
        System.arraycopy(json, 0, frame, 1, json.length);
        System.arraycopy(String.format(Locale.US, "%02X", check).getBytes(StandardCharsets.US_ASCII), 0, frame, json.length + 1, 2);
        frame[json.length + 3] = ICabbiMessageId.EOT;
        outputStream.write(frame);
        outputStream.flush();
        StaticFunctions.WriteinLogFile("iCabbi", "Sent: " + message + "\n");
    }

    private static void logException(String method, Exception e) {
        StaticFunctions.WriteinLogFile("iCabbi", "[Exception in ICabbiMessageSender:" + method + "] \n[" + e.getLocalizedMessage() + "]\n");
    }
}

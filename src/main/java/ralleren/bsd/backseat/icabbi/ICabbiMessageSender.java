/*
 * Each public method builds a JSON object whose "type" names the message, adds its own fields and
 * hands it to write, which frames it and sends it on the output stream. Most methods catch and log
 * I/O and JSON errors through send and logException; sendSignature alone throws them to its
 * caller. write is synchronized on this sender, so frames sent from different threads do not
 * interleave within it.
 */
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
            JSONObject json = message("payment");
            json.put("session_id", session_id);
            json.put("trans_id", trans_id);
            json.put("fare", fare);
            json.put("tip", tip);
            json.put("currency", currency);
            send("sendPaymentData", json);
        } catch (JSONException e) {
            logException("sendPaymentData", e);
        }
    }

    public void helpRequest() {
        send("helpRequest", message("help_request"));
    }

    public void sendEmail(String session_id, String email) {
        try {
            JSONObject json = message("email");
            json.put("session_id", session_id);
            json.put("email", email);
            send("sendEmail", json);
        } catch (JSONException e) {
            logException("sendEmail", e);
        }
    }

    /**
     * Unlike the other methods, this one lets IOException and JSONException reach the caller,
     * which must handle them.
     */
    public void sendSignature(String session_id, String signature) throws IOException, JSONException {
        JSONObject json = message("signature");
        json.put("session_id", session_id);
        json.put("signature", signature);
        write(json);
    }

    public void sendGetResponse(String session_id, String response) {
        try {
            JSONObject json = message("get_response");
            json.put("session_id", session_id);
            json.put("response", response);
            send("sendGetResponse", json);
        } catch (JSONException e) {
            logException("sendGetResponse", e);
        }
    }

    /**
     * Starts every message with its "type" field; the calling method adds the rest.
     */
    private static JSONObject message(String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
        } catch (JSONException ignored) {
            // a constant key and value
        }
        return json;
    }

    /**
     * Logs I/O failures under the caller's method name, so the log shows which message failed.
     */
    private void send(String method, JSONObject message) {
        try {
            write(message);
        } catch (IOException e) {
            logException(method, e);
        }
    }

    private synchronized void write(JSONObject message) throws IOException {
        byte[] jsonBytes = message.toString().getBytes(StandardCharsets.UTF_8);
        // XOR of all UTF-8 body bytes, each masked to 0..255: for the body {} (0x7B, 0x7D) it is
        // 0x06, which is sent as the ASCII digits "06".
        int checksum = 0;
        for (int i = 0; i < jsonBytes.length; i++) {
            checksum = checksum ^ (jsonBytes[i] & 0xFF);
        }
        // The value stays below 256, so %02X always gives exactly two uppercase digits, which fit
        // the two fixed slots below.
        byte[] checksumBytes = String.format(Locale.US, "%02X", checksum).getBytes(StandardCharsets.US_ASCII);
        // The frame is the body plus four bytes (SOH, two check digits and EOT), so a 2-byte body
        // makes a 6-byte frame.
        byte[] packetBytes = new byte[jsonBytes.length + 4];
        packetBytes[0] = ICabbiMessageId.SOH;
        System.arraycopy(jsonBytes, 0, packetBytes, 1, jsonBytes.length);
        packetBytes[jsonBytes.length + 1] = checksumBytes[0];
        packetBytes[jsonBytes.length + 2] = checksumBytes[1];
        packetBytes[jsonBytes.length + 3] = ICabbiMessageId.EOT;
        outputStream.write(packetBytes);
        // Flushed at once so each frame leaves as one unit; the log line below runs only when both
        // write and flush succeed.
        outputStream.flush();
        StaticFunctions.WriteinLogFile("iCabbi", "Sent: " + message + "\n");
    }

    private static void logException(String method, Exception e) {
        StaticFunctions.WriteinLogFile("iCabbi", "[Exception in ICabbiMessageSender:" + method + "] \n[" + e.getLocalizedMessage() + "]\n");
    }
}

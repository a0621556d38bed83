package ralleren.bsd.backseat;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.IngenicoSdk;
import ralleren.bsd.backseat.common.AppConstants;
import standin.BackOffice;

/**
 * Test helper, not a test: the app started by AppHost with the back-office stand-in on loopback,
 * the front seat's messages sent to the tablet's UDP port, and what the app sent to the front
 * seat read back from its log.
 */
public class PaymentRig {

    public final AppHost host = new AppHost();
    private BackOffice backOffice;

    /** Starts the app as the driver left it: the back office on loopback, the front seat at a loopback address. */
    public void start() throws Exception {
        start("stubs/backoffice/data.json");
    }

    /** Starts the app with the back office answering from that data file. */
    public void start(String dataFile) throws Exception {
        backOffice = new BackOffice(0, dataFile, new PrintStream(OutputStream.nullOutputStream()));
        // the host stores it as the app's back-office setting
        System.setProperty("server", "http://127.0.0.1:" + backOffice.port());
        host.launch();
        // the back office's answer (API 17) gives the card reader's account
        for (int i = 0; i < 50 && IngenicoSdk.userName.isEmpty(); i++)
            host.turn(Duration.ofMillis(100));
        // The front seat's handshake, as BackSeatService takes it: the front seat's address (a loopback one,
        // so the app's own socket gets what goes there), then the card reader's connection
        AppConstants.ITC_DIM_ADDRESS = InetAddress.getByName("127.0.0.2");
        MainActivity.getInstance().performIngenicoConnectivity();
        host.turn(Duration.ofMillis(500));
    }

    public void stop() {
        System.clearProperty("server");
        if (backOffice != null)
            backOffice.stop();
    }

    /** The front seat sends a message to the tablet's port. */
    public void dim(int type, JSONObject json) throws Exception {
        json.put("MessageType", type).put("AckType", 0).put("MsgTag", System.nanoTime());
        byte[] bytes = (json + "\u0004").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 4442));
        }
        host.turn(Duration.ofMillis(600));
    }

    /** The messages of that type the app sent to the front seat, oldest first. */
    public List<JSONObject> sent(int type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Bytes to DIM")) {
            JSONObject json = new JSONObject(item.msg);
            if (json.optInt("MessageType") == type && json.optInt("AckType") == 0)
                found.add(json);
        }
        return found;
    }

    /** Waits (its sender thread takes a while) for a message of that type with that value sent to the front seat. */
    public JSONObject awaitSent(int type, String key, String value) throws Exception {
        for (int i = 0; i < 60; i++) {
            for (JSONObject json : sent(type))
                if (value.equals(json.optString(key, null)))
                    return json;
            host.turn(Duration.ofMillis(100));
        }
        throw new AssertionError("no " + type + " with " + key + " " + value + " sent; sent: " + sent(type));
    }

    public View view(String id) {
        View view = host.find(id);
        assertTrue("no view " + id, view != null);
        return view;
    }

    public void tap(String id) {
        view(id).performClick();
        host.turn(Duration.ofMillis(200));
    }

    public void longPress(String id) {
        view(id).performLongClick();
        host.turn(Duration.ofMillis(200));
    }

    public String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }
}

package ralleren.bsd.backseat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.IngenicoSdk;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import standin.BackOffice;

/**
 * Test helper, not a test: the app started by AppHost with the back-office stand-in on loopback
 * (what it received kept in backOfficeLog), an RP450c reader paired if asked, the front seat's
 * messages sent to the tablet's UDP port, and what the app sent to the front seat read back from its log.
 */
public class PaymentRig {

    public static final String DATA = "stubs/backoffice/data.json";
    public final AppHost host = new AppHost();
    public final ByteArrayOutputStream backOfficeLog = new ByteArrayOutputStream();
    private BackOffice backOffice;
    private boolean readerChosen;

    /** Before start: an RP450c reader bonded over Bluetooth, the permissions granted; chosen, it is the app's stored reader. */
    public void pairReader(boolean chosen) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO);
        System.setProperty("bonded", "RP450c-4455@00:11:22:33:44:55"); // the host bonds it
        if (chosen)
            AppSharedPreferences.setBluetoothDeviceInfo(app, new Device(DeviceType.RP450c, CommunicationType.Bluetooth, "RP450c-4455", "00:11:22:33:44:55"));
        readerChosen = chosen;
    }

    /** Starts the app as the driver left it: the back office on loopback, the front seat at a loopback address. */
    public void start() throws Exception {
        start(DATA);
    }

    /** Starts the app with the back office answering from that data file. */
    public void start(String dataFile) throws Exception {
        launch(dataFile);
        // the back office's answers give the card reader's account and the prepaid cards' address
        until(() -> !IngenicoSdk.userName.isEmpty() && !StaticDeclarations.InLoadAPI_URL.isEmpty());
        // The front seat's handshake, as BackSeatService takes it: the front seat's address (a loopback one,
        // so the app's own socket gets what goes there), then the card reader's connection
        AppConstants.ITC_DIM_ADDRESS = InetAddress.getByName("127.0.0.2");
        MainActivity.getInstance().performIngenicoConnectivity();
        host.turn(Duration.ofMillis(500));
        if (readerChosen)
            until(() -> StaticDeclarations.IS_SWIPER_SETUP_COMPLETED);
    }

    /** Starts the back office answering from that data file on loopback, then the app (no front seat, no reader). */
    public void launch(String dataFile) throws Exception {
        backOffice = new BackOffice(0, dataFile, new PrintStream(backOfficeLog, true));
        // the host stores it as the app's back-office setting
        System.setProperty("server", "http://127.0.0.1:" + backOffice.port());
        host.launch();
    }

    public interface Edit {
        void apply(JSONObject data) throws Exception;
    }

    /** A temporary copy of the back office's data file, edited. */
    public static String data(Edit edit) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        edit.apply(data);
        File file = File.createTempFile("backoffice", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Stops the back office; the settings a test gave the host and the stand-ins end with it. */
    public void stop() {
        for (String setting : new String[]{"server", "bonded", "pcl.companion", "mpos.reader.card"})
            System.clearProperty(setting);
        if (backOffice != null)
            backOffice.stop();
    }

    /** Turns the main looper until the condition holds; fails after a minute. */
    public void until(Callable<Boolean> condition) {
        host.until("the condition", () -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Waits for the back office to receive that API; what it logged after the API's name (the request it got). */
    public String received(String api) {
        until(() -> backOfficeLog.toString().contains(api));
        return backOfficeLog.toString().split(api)[1];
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

    /** The front seat's fare (2002), then its payment screen (2005). */
    public void fare(String json) throws Exception {
        dim(2002, new JSONObject(json));
        dim(2005, new JSONObject("{showPaymentView: true}"));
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
        List<JSONObject> found = new ArrayList<>();
        until(() -> {
            for (JSONObject json : sent(type))
                if (value.equals(json.optString(key, null)))
                    found.add(json);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    public View view(String id) {
        View view = host.find(id);
        assertTrue("no view " + id, view != null);
        return view;
    }

    public void tap(String id) {
        view(id);
        host.tap(id);
        host.turn(Duration.ofMillis(200));
    }

    public void longPress(String id) {
        view(id);
        host.hold(id);
        host.turn(Duration.ofMillis(200));
    }

    public String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }
}

package ralleren.bsd.backseat.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import ralleren.bsd.backseat.AppHost;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import standin.BackOffice;

/**
 * Test helper, not a test: the app started under AppHost with the back-office stand-in on a
 * loopback port, a paired RP450c reader among the bonded Bluetooth devices (the SDK's native
 * stand-in connects it) and the messages the app hands BackSeatService for the front seat kept;
 * the test plays the front seat through the app's listener calls.
 */
class PaymentHost {
    final AppHost host = new AppHost();
    final ByteArrayOutputStream backOfficeLog = new ByteArrayOutputStream();
    final BackOffice backOffice;
    final List<JSONObject> toFrontSeat = Collections.synchronizedList(new ArrayList<JSONObject>());
    private DatagramSocket frontSeatPort;

    PaymentHost() throws Exception {
        // The front seat is played by the test: the UDP port stays closed to any other sender on this machine
        try {
            frontSeatPort = new DatagramSocket(4442);
        } catch (SocketException taken) {
            frontSeatPort = null;
        }
        backOffice = new BackOffice(0, "stubs/backoffice/data.json", new PrintStream(backOfficeLog, true));
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("server", "http://127.0.0.1:" + backOffice.port()); // AppHost's setting of the back-office address
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(reader).setName("RP450c-0044");
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        AppSharedPreferences.setBluetoothDeviceInfo(app, new Device(DeviceType.RP450c, CommunicationType.Bluetooth, reader.getName(), reader.getAddress()));
    }

    /** Starts the app; once the back office has given the card account, the front-seat handshake connects the reader. */
    MainActivity start() {
        host.launch();
        final MainActivity main = MainActivity.getInstance();
        until(() -> !ralleren.bsd.backseat.classes.IngenicoSdk.userName.isEmpty() && !StaticDeclarations.InLoadAPI_URL.isEmpty(), 60);
        main.performIngenicoConnectivity();
        until(() -> StaticDeclarations.IS_SWIPER_SETUP_COMPLETED, 60);
        final Messenger service = main.backseatServiceMessenger;
        main.backseatServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.obj instanceof String)
                        toFrontSeat.add(new JSONObject((String) msg.obj));
                    service.send(Message.obtain(msg));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return main;
    }

    /** A trip's fare (2002), then the payment screen (2005), as BackSeatService hands them on from the front seat. */
    void fareFromFrontSeat(String confirmationNo, double fare, double extras, boolean tipApplicable) throws Exception {
        MainActivity main = MainActivity.getInstance();
        main.callbackResponseReceived(2002, new JSONObject().put("MessageType", 2002).put("fare", fare).put("extras", extras).put("tip", 0)
                .put("ConfirmationNo", confirmationNo).put("paymentMethod", "Credit").put("isTiApplicable", tipApplicable), 1);
        main.callbackResponseReceived(2005, new JSONObject().put("MessageType", 2005).put("showPaymentView", true), 1);
        until(() -> TripPaymentFragment.getInstance().isResumed(), 30);
    }

    /** The front seat closes the payment screen (2005) at the end of the trip. */
    void paymentViewClosed() throws Exception {
        MainActivity.getInstance().callbackResponseReceived(2005, new JSONObject().put("MessageType", 2005).put("showPaymentView", false), 1);
        until(() -> HomeFragment.getInstance().isResumed(), 30);
    }

    void tap(String idName) {
        View v = host.find(idName);
        assertTrue("no view " + idName, v != null);
        v.performClick();
        host.turn(Duration.ofMillis(20));
    }

    /** The last message of that type sent to the front seat, or null. */
    JSONObject lastToFrontSeat(int messageType) {
        synchronized (toFrontSeat) {
            for (int i = toFrontSeat.size() - 1; i >= 0; i--)
                if (toFrontSeat.get(i).optInt("MessageType") == messageType)
                    return toFrontSeat.get(i);
        }
        return null;
    }

    /** Turns the main looper (its clock going faster than real time) until the condition holds. */
    void until(BooleanSupplier condition, int seconds) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            host.turn(Duration.ofMillis(20));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    void stop() {
        backOffice.stop();
        System.clearProperty("server");
        if (frontSeatPort != null)
            frontSeatPort.close();
    }
}

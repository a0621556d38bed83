/*
 * Drives BackSeatService and the app around it while the test plays the DIM on loopback UDP. setUp
 * injects the service's socket and the DIM's port by reflection, so the service's datagrams reach
 * the test's socket and the test can send to the service's socket. Messages are JSON followed by
 * the character 4: send() appends it and receive() cuts at it. The handshake must name vehicle
 * "101", the number set in setUp, before the service answers or relays anything. startApp makes
 * the app's bindService return the same service that holds the injected socket. tearDown clears
 * the static DIM address that a handshake sets, so every test starts unlinked.
 */
package ralleren.bsd.backseat.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ralleren.bsd.backseat.AppHost;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.TripDetailFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;

/**
 * The front seat: settings, the UDP link with the DIM, the trip from the front seat.
 * The test plays the DIM on a loopback socket. BackSeatService binds UDP 4442 and sends to 4442
 * of the DIM's address, a port another program on this machine may hold; so the service gets a
 * socket on a free loopback port and the DIM's port is the test's. The rest is the app's code.
 */
@RunWith(RobolectricTestRunner.class)
public class FrontSeatTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * dim is the test's end of the link; tablet is the socket the service is given in place of its
     * own.
     */
    private DatagramSocket dim, tablet;
    private ServiceController<BackSeatService> link;
    /**
     * Counter for MsgTag; message() uses the current value and then increments it, so tag - 1 is
     * always the tag last sent.
     */
    private long tag = 1;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so neither socket can collide with another
        // program.
        dim = new DatagramSocket(0, LOOPBACK);
        tablet = new DatagramSocket(0, LOOPBACK);
        // create() comes before set() because set() writes into link.get(), the service instance
        // that exists only after building.
        link = Robolectric.buildService(BackSeatService.class).create();
        set("socket", tablet);
        set("serverPort", dim.getLocalPort());
        // "101" is this tablet's vehicle number; a handshake naming any other number gets no
        // reply.
        AppSharedPreferences.setVehicleNo(app, "101");
    }

    @After
    public void tearDown() {
        // The service is destroyed before the sockets are closed.
        link.destroy();
        tablet.close();
        dim.close();
        // The handshake stores the DIM address in this static, which outlives the test; the first
        // test asserts that it starts null.
        AppConstants.ITC_DIM_ADDRESS = null;
    }

    /**
     * Writes a private field of the built service, which has no setter for it.
     */
    private void set(String field, Object value) throws Exception {
        Field f = BackSeatService.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(link.get(), value);
    }

    /** Starts the app with the service above as its BackSeatService. */
    private AppHost startApp() {
        AppHost host = new AppHost();
        ComponentName name = new ComponentName(app, BackSeatService.class);
        // Registering the controller under the component name lets AppHost drive this instance
        // rather than build a new one.
        host.services.put(name, link);
        // Without this, the app's bindService would not reach the instance whose socket was
        // replaced.
        shadowOf(app).setComponentNameAndServiceForBindService(name, link.get().onBind(new Intent(app, BackSeatService.class)));
        host.launch();
        return host;
    }

    private void send(JSONObject json) throws Exception {
        // The character 4 marks the end of a message; receive() strips it and everything after it.
        byte[] bytes = (json.toString() + (char) 4).getBytes(StandardCharsets.UTF_8);
        dim.send(new DatagramPacket(bytes, bytes.length, LOOPBACK, tablet.getLocalPort()));
    }

    private JSONObject handshake(String vehicle) throws Exception {
        // driverID ends up in StaticDeclarations.DRIVER_ID, and currencySymbol "$" prefixes the
        // amounts in the trip pane, for example "$15.50".
        return new JSONObject().put("MessageType", 100).put("ipAddress", "127.0.0.1").put("vehicleNumber", vehicle)
                .put("DIM_IMEI", "350000000000001").put("driverID", "7001").put("isDriverLogin", true).put("currencySymbol", "$");
    }

    private JSONObject message(int type) throws Exception {
        return new JSONObject().put("MessageType", type).put("AckType", 0).put("MsgTag", tag++);
    }

    /** The next message the tablet sends the DIM, or null when none comes within the time. */
    private JSONObject receive(int ms) throws Exception {
        // A 2048-byte buffer holds each message these tests exchange.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        // The timeout is set on every call, so a missing message returns null after ms instead of
        // blocking the test.
        dim.setSoTimeout(ms);
        try {
            dim.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        return new JSONObject(text.substring(0, text.indexOf((char) 4)));
    }

    @Test
    public void handshakeOfThisVehicleOpensTheLinkAndMessagesGoBothWaysAckedAndResentUntilAcked() throws Exception {
        link.startCommand(0, 1);
        final List<Integer> heard = new CopyOnWriteArrayList<>();
        // Records only the code of each message that the service hands to its listeners.
        CallbackResponseListener listener = (code, json, status) -> heard.add(code);
        Messenger messenger = new Messenger(link.get().onBind(new Intent(app, BackSeatService.class)));
        messenger.send(Message.obtain(null, 200002, listener));
        // Runs the Messenger's handler now, so the listener is registered before the first
        // datagram arrives.
        shadowOf(Looper.getMainLooper()).idle();

        send(handshake("202"));
        // Another vehicle's handshake produces no reply within one second and leaves the link
        // closed.
        assertNull(receive(1000));
        assertNull(AppConstants.ITC_DIM_ADDRESS);

        send(handshake("101"));
        JSONObject reply = receive(3000);
        assertEquals(100, reply.getInt("MessageType"));
        assertEquals("101", reply.getString("vehicleNumber"));
        // The DIM address is loopback now, so the service sends its replies back to the test.
        assertEquals(LOOPBACK, AppConstants.ITC_DIM_ADDRESS);
        assertEquals("7001", StaticDeclarations.DRIVER_ID);

        // A DIM message is acked with its tag and handed to the listeners
        send(message(2010).put("paymentMethod", "Cash"));
        JSONObject ack = receive(3000);
        // AckType 2 is the acknowledgement; it carries the same MsgTag as the 2010 message, which
        // is tag - 1 after message() has run.
        assertEquals(2, ack.getInt("AckType"));
        assertEquals(tag - 1, ack.getLong("MsgTag"));
        // The listener may be called on another thread, so this polls for up to 50 × 20 ms = 1 s.
        for (int i = 0; i < 50 && heard.isEmpty(); i++)
            Thread.sleep(20);
        assertEquals(Collections.singletonList(2010), heard);

        // A tablet message goes out again every 2 s until the DIM acks it
        messenger.send(Message.obtain(null, 3001, new JSONObject().put("MessageType", 3001).put("tip", "2.00").toString()));
        // The Messenger's handler must run before the service can send anything out.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject first = receive(3000);
        assertEquals(3001, first.getInt("MessageType"));
        assertEquals(0, first.getInt("AckType"));
        assertEquals("101", first.getString("vehicleNumber"));
        long sent = System.nanoTime();
        JSONObject again = receive(4000);
        // The resend period is 2 s; checking for more than 1.5 s allows for timing jitter while
        // still showing that the resend was not immediate.
        assertTrue(System.nanoTime() - sent > 1_500_000_000L);
        assertEquals(first.getLong("MsgTag"), again.getLong("MsgTag"));
        // Echoing the message with AckType 2 acknowledges it, and after that no resend arrives
        // within 3 s.
        send(again.put("AckType", 2));
        assertNull(receive(3000));
    }

    @Test
    public void settingsAreSavedBehindThePasswordAndTheServiceJoinsTheirWifi() throws Exception {
        AppHost host = startApp();
        // Location permission and a fake scan result let the service's Wi-Fi scan find "CabNet".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult network = new ScanResult();
        network.SSID = "CabNet";
        shadowOf(wifi).setScanResults(Collections.singletonList(network));

        host.find("rlSettingsDialog").performClick();
        host.turn(Duration.ofMillis(50));
        ((TextView) host.find("etSettingsPassword")).setText("wrong");
        host.find("btnSettingsPasswordOk").performClick();
        host.turn(Duration.ofMillis(50));
        // With a wrong password the settings form never opens, so its vehicle field is not found.
        assertNull(host.find("etVehicleNo"));

        ((TextView) host.find("etSettingsPassword")).setText(StaticDeclarations.SDPIMPassword);
        host.find("btnSettingsPasswordOk").performClick();
        host.turn(Duration.ofMillis(50));
        ((TextView) host.find("etVehicleNo")).setText("202");
        ((TextView) host.find("etWifiName")).setText("CabNet");
        ((TextView) host.find("etWifiPassword")).setText("s3cret");
        ((TextView) host.find("etServerUrl")).setText("http://127.0.0.1:8091");
        host.find("btnSettingsSave").performClick();
        host.turn(Duration.ofMillis(50));
        // After a save the dialog is closed, and each value is stored in the preferences.
        assertNull(host.find("etVehicleNo"));
        assertEquals("202", AppSharedPreferences.getVehicleNo(app));
        assertEquals("CabNet", AppSharedPreferences.getWifiName(app));
        assertEquals("s3cret", AppSharedPreferences.getWifiPassword(app));
        assertEquals("http://127.0.0.1:8091", AppSharedPreferences.getServerURL(app));
        // The server URL is also copied into the static that the app's requests read.
        assertEquals("http://127.0.0.1:8091", AppConstants.SERVER_URL);

        // Messenger 200004: the service looks for that network and joins it
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.turn(Duration.ofMillis(50));
        WifiConfiguration joined = null;
        for (WifiConfiguration c : wifi.getConfiguredNetworks())
            if (c.SSID.equals("\"CabNet\""))
                joined = c;
        assertNotNull(joined);
        assertEquals("\"s3cret\"", joined.preSharedKey);
    }

    @Test
    public void fareFromTheFrontSeatShowsInTheTripPaneAndAPaymentRequestBringsUpThePaymentScreen() throws Exception {
        AppHost host = startApp();
        send(handshake("101"));
        assertEquals(100, receive(3000).getInt("MessageType"));

        send(message(2002).put("fare", 12.5).put("extras", 1.0).put("tip", 2.0).put("surcharge", 0.0)
                .put("discount", 0.0).put("total", 15.5));
        // The fragment's field is read once; the wait below polls the text of that same view.
        final TextView total = TripDetailFragment.getInstance().tvTotalVal;
        // The total 15.5 appears with two decimals and the "$" taken from the handshake.
        host.until("the trip pane's total", () -> total.getText().toString().equals("$15.50"));
        assertEquals(12.5, StaticDeclarations.fareDetailObj.getDouble("fare"), 0);

        send(message(2005).put("showPaymentView", true));
        // The 2005 message with showPaymentView true replaces the trip pane with the payment
        // fragment.
        host.until("the payment screen", () -> TripPaymentFragment.getInstance().isResumed());
        assertEquals(TripPaymentFragment.TAG, StaticDeclarations.fragmentInView);
    }
}

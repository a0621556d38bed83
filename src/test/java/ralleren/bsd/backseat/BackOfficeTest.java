package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.PaymentActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticClasses;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.DriverInfoFragment;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.NavigationFragment;
import ralleren.bsd.backseat.network.HttpVolleyRequests;
import standin.BackOffice;

/**
 * The screens that use the back office with the back-office stand-in
 * answering on a loopback port, and the HTTP client's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentRig rig = new PaymentRig();
    private final AppHost host = rig.host;

    @Before
    public void setUp() {
        StaticDeclarations.DRIVER_ID = "7001";
        StaticDeclarations.IS_NETWORK_ACCESSIBLE = true;
    }

    @After
    public void stopBackOffice() {
        for (int i = host.activities.size() - 1; i >= 0; i--)
            host.activities.get(i).pause().stop().destroy();
        rig.stop();
    }

    private String seen() {
        return new String(rig.backOfficeLog.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Waits for it; on failure the message holds what the back office saw. */
    private void await(String what, BooleanSupplier done) {
        try {
            host.until(what, done);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\nback office saw:\n" + seen());
        }
    }

    private MainActivity launch() throws Exception {
        rig.launch(PaymentRig.DATA);
        await("the home screen's media", () -> HomeFragment.getInstance().mediaInfoList != null
                && HomeFragment.getInstance().mediaInfoList.size() == 3);
        return MainActivity.getInstance();
    }

    /** Moves the main looper's clock, as the slider's handler waits on it. */
    private void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.turn(Duration.ofMillis(50));
    }

    @Test
    public void homeScreenShowsTheBackOfficeMediaAndCountsTheirViews() throws Exception {
        MainActivity main = launch();
        HomeFragment home = HomeFragment.getInstance();
        await("the payment icons", () -> home.paymentIconInfoList.size() == 6);
        assertEquals("Card", home.paymentIconInfoList.get(1).getIconName());
        main.tripState = "PICKEDUP";
        View root = home.getView();

        later(10); // the first item's time on screen: the image
        assertEquals(View.VISIBLE, root.findViewById(R.id.image_view).getVisibility());
        await("the image and its view count", () -> seen().contains("GET /media/ad.png")
                && seen().contains("\"imageid\":\"1\"") && StaticDeclarations.mediaStatsArrayList.contains("1"));

        later(8); // the web page
        assertEquals(View.VISIBLE, root.findViewById(R.id.webView).getVisibility());
        assertTrue(shadowOf((android.webkit.WebView) root.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/media/page.html"));

        later(10); // the video, downloaded once and played
        await("the video", () -> seen().contains("GET /media/ad.mp4") && root.findViewById(R.id.ivSpeaker).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, root.findViewById(R.id.video_player).getVisibility());
        assertTrue(AppSharedPreferences.isCompleteVideoDownloaded(app));
        // the slider moved past the last item while the video downloaded; its view still counts as the video's
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("ad.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("ad.mp4");
        player.prepare();
        shadowOf((VideoView) root.findViewById(R.id.video_player)).getOnPreparedListener().onPrepared(player);
        await("the video's view count", () -> seen().contains("\"imageid\":\"3\""));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        boolean muted = StaticDeclarations.isMuteVolume;
        root.findViewById(R.id.ivSpeaker).performClick();
        assertEquals(!muted, StaticDeclarations.isMuteVolume);
        assertEquals(!muted, audio.isStreamMute(AudioManager.STREAM_MUSIC));

        root.findViewById(R.id.image_view).performClick(); // manual slide
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnForward).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnBackward).getVisibility());
    }

    @Test
    public void videoSentWithoutALengthIsKeptOnceWhole() throws Exception {
        HttpServer streaming = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        streaming.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0); // chunked: no Content-Length
            try (OutputStream body = ex.getResponseBody()) {
                body.write(new byte[5000]);
            }
        });
        streaming.start();
        try {
            String video = "http://127.0.0.1:" + streaming.getAddress().getPort() + "/ad.mp4";
            rig.launch(PaymentRig.data(data -> data.getJSONArray("media").getJSONObject(2).put("Link", video)));
            await("the home screen's media", () -> HomeFragment.getInstance().mediaInfoList.size() == 3);
            MainActivity.getInstance().tripState = "PICKEDUP";
            later(10);
            later(8);
            later(10);
            await("the whole video", () -> AppSharedPreferences.isCompleteVideoDownloaded(app));
        } finally {
            streaming.stop(0);
        }
    }

    @Test
    public void driverScreenShowsTheDriverOfTheBackOffice() throws Exception {
        launch();
        host.find("btn_driver_info").performClick();
        await("the driver", () -> AppSharedPreferences.getHeartBeatInfo(app) != null);
        host.turn(Duration.ofMillis(100));
        assertEquals(DriverInfoFragment.TAG, StaticDeclarations.fragmentInView);
        View root = DriverInfoFragment.getInstance().getView();
        assertTrue(((TextView) root.findViewById(R.id.tvDriverName)).getText().toString().endsWith(": Sam Driver"));
        assertEquals("Sample Cab Co", ((TextView) root.findViewById(R.id.tvCompanyName)).getText().toString());
        assertTrue(((TextView) root.findViewById(R.id.tvDriverIDNumber)).getText().toString().endsWith(": FC-7001"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.driverFaceCard).getVisibility());
        assertEquals("12/2027", AppSharedPreferences.getHeartBeatInfo(app).getDriverCardExpiry());

        // a driver without a face card image: the rest is still kept and shown
        DriverInfoFragment.getInstance().callbackResponseReceived(12, new JSONObject("{DriverName: 'Ann Lee', FaceCardID: 'FC-7002'}"), 1);
        host.turn(Duration.ofMillis(100));
        assertTrue(((TextView) root.findViewById(R.id.tvDriverName)).getText().toString().endsWith(": Ann Lee"));
        assertEquals(View.GONE, root.findViewById(R.id.driverFaceCard).getVisibility());
    }

    @Test
    public void navigationSwitchesScreensSendsAnEmergencyAndTurnsOnAccessibility() throws Exception {
        launch();
        host.find("btn_driver_info").performClick();
        host.turn(Duration.ofMillis(100));
        assertEquals(DriverInfoFragment.TAG, StaticDeclarations.fragmentInView);
        host.find("btn_home").performClick();
        host.turn(Duration.ofMillis(100));
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);

        host.find("btn_emergency_call").performClick();
        host.find("btn_police_emg").performClick();
        await("the emergency", () -> seen().contains("AddEmergencyMsgFromDevice"));
        assertTrue(seen().contains("requested POLICE Emergency"));
        assertTrue(seen().contains("Emergency received from 7001"));

        assertFalse(StaticDeclarations.IS_ACCESSIBILITY_MODE);
        host.find("btn_emergency_call").performLongClick();
        assertTrue(StaticDeclarations.IS_ACCESSIBILITY_MODE);
        StaticDeclarations.IS_ACCESSIBILITY_MODE = false;

        // the hardware addresses the back office keeps: every entry of the list is read
        String file = PaymentRig.data(data -> data.put("hardware", new JSONArray("[{HardwareName: Meter, Address: m}, {HardwareName: Printer, Address: p},"
                + " {HardwareName: Camera, Address: c}, {HardwareName: DomeLight, Address: '00:11:22:33:44:09'}]")));
        BackOffice hardware = new BackOffice(0, file, new PrintStream(rig.backOfficeLog, true));
        try {
            AppConstants.SERVER_URL = "http://127.0.0.1:" + hardware.port();
            new HttpVolleyRequests(app, NavigationFragment.getInstance()).postHttp(19, new HashMap<>(), false, 1);
            await("the addresses", () -> AppSharedPreferences.getDomeLightAddress(app).equals("00:11:22:33:44:09"));
        } finally {
            hardware.stop();
        }
    }

    @Test
    public void receiptSendsTheRatingAndTheReceiptOfTheTrip() throws Exception {
        MainActivity main = launch();
        // the trip detail's email/text dialog stays open on a wrong address and keeps none
        host.find("btn_email_text").performClick();
        ((TextView) host.find("etEmail")).setText("rider@example");
        host.find("btnOk").performClick();
        assertTrue(host.find("etEmail") != null);
        assertEquals("", StaticDeclarations.emailVal);
        host.find("btnCancel").performClick();

        main.callbackResponseReceived(2002, new JSONObject("{\"fare\":10,\"extras\":2,\"tip\":0,\"surcharge\":0,\"discount\":0,\"total\":12,\"ConfirmationNo\":\"C123\",\"paymentMethod\":\"Cash\"}"), 1);
        main.startActivity(new Intent(main, PaymentActivity.class));
        host.turn(Duration.ofMillis(200));
        PaymentActivity payment = (PaymentActivity) host.front();
        String total = ((TextView) payment.findViewById(R.id.tvTotalAmountVal2)).getText().toString();
        payment.callbackResponseReceived(2003, new JSONObject("{\"isPaymentSuccessful\":true}"), 1);
        await("the receipt screen", () -> host.front() instanceof ReceiptActivity);
        ReceiptActivity receipt = (ReceiptActivity) host.front();
        assertEquals("Receipt/Rating screen", BackSeatStatus.statusMsg);
        assertEquals(total, ((TextView) receipt.findViewById(R.id.tvReceiptTotalVal)).getText().toString());

        // speech input: the recogniser's answer is offered, a touch takes it
        receipt.findViewById(R.id.btnSpeakEmail).performClick();
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("rider@example.com")));
        receipt.onActivityResult(100, android.app.Activity.RESULT_OK, spoken);
        receipt.findViewById(R.id.rlEmailVoiceRecognition).performClick();
        assertEquals("rider@example.com", ((TextView) receipt.findViewById(R.id.etEmailAddress)).getText().toString());

        ((RatingBar) receipt.findViewById(R.id.ratingBar)).setRating(4);
        receipt.btnSubmit.performClick();
        await("the rating and the receipt", () -> seen().contains("SDUpdateDriverRatingResponse") && seen().contains("SendTripEmailToCustomerResponse"));
        assertTrue(seen().contains("\"ConfirmationNo\":\"C123\",\"ServiceQuality\":\"4.0\""));
        assertTrue(seen().contains("Receipt for trip C123 sent to rider@example.com"));
        assertTrue(receipt.isFinishing());
    }

    @Test
    public void selfUpdateDownloadsTheNewerApkAndRefusesItUnsigned() throws Exception {
        launch(); // MainActivity checks the app store version at its start
        await("the download checked", () -> seen().contains(app.getString(R.string.app_installation_failed_msg)));
        assertTrue(seen().contains("\"version\":\"7.3.7\""));
        assertTrue(seen().contains("GET /media/backseat.apk"));
        File apk = new File(new File(app.getFilesDir(), Environment.DIRECTORY_DOWNLOADS), "backseat.apk");
        await("the refused apk deleted", () -> !apk.exists());
        assertTrue(apk.getParentFile().isDirectory()); // fetched into the app's own folder, where no other app writes
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void clientErrorsGiveTheirReasonAndAnOfflineCashPaymentIsKept() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", ex -> {
            int status = ex.getRequestURI().getPath().endsWith("GetDriverInfo") ? 401 : 500;
            byte[] body = "{\"Message\":\"Driver table locked\"}".getBytes(StandardCharsets.UTF_8);
            if (ex.getRequestURI().getPath().endsWith("SDUpdateDriverRating")) {
                status = 400;
                body = "Bad Request".getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        final Map<Integer, String> reasons = new HashMap<>();
        HttpVolleyRequests client = new HttpVolleyRequests(app, (code, json, status) -> {
            assertEquals(0, status);
            reasons.put(code, json.optString("responseMessage"));
        });
        try {
            AppConstants.SERVER_URL = "http://127.0.0.1:" + refusing.getAddress().getPort();
            client.postHttp(StaticClasses.APIs.GetDriverInfo, map("driverno", "7001"), false, 0);
            client.postHttp(StaticClasses.APIs.GET_FETCH_GENERAL_SETTINGS, map(), false, 0);
            client.postHttp(StaticClasses.APIs.SDUpdateDriverRating, map("rating", "5"), false, 0);
            AppConstants.SERVER_URL = "http://127.0.0.1:" + closedPort;
            client.postHttp(StaticClasses.APIs.AddEmergencyMsgFromDevice, map("msg", "help"), false, 0);
            long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
            while (reasons.size() < 4 && System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            refusing.stop(0);
        }
        assertEquals("Your request was not authorized by back Office", reasons.get(12));
        assertEquals("Driver table locked", reasons.get(25));
        assertEquals("Unknown Reason", reasons.get(18));
        assertEquals("Connection Could not be Established.", reasons.get(13));

        // offline, a cash payment is kept on the tablet by its confirmation number
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StaticDeclarations.selectedPaymentMethod = "Cash";
        client.postHttp(StaticClasses.APIs.PERFORM_PAYMENT, map("ConfirmationNo", "C77", "PaymentType", "CASH", "Amount", "12.00"), false, 0);
        JSONObject kept = new JSONObject(AppSharedPreferences.getPreferences(app).getString(StaticClasses.SharedPreferenceKeys.SDPerformPayment, "{}"));
        assertEquals("12.00", kept.getJSONObject("C77").getString("Amount"));
    }
}

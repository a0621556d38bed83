package ralleren.bsd.backseat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import ralleren.bsd.backseat.PaymentRig;
import ralleren.bsd.backseat.common.AppSharedPreferences;

/** A10 by card: the front seat's swipe request and a credit sale through the reader on the accessible payment screen. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityCardTest {

    private final PaymentRig rig = new PaymentRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void swipeRequestReadsTheCardAndTheCreditSaleThroughTheReaderEndsOnTheReceipt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(reader).setName("RP450c-4455");
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        // the reader chosen before: the app connects it once the front seat is there
        AppSharedPreferences.setBluetoothDeviceInfo(app, new Device(DeviceType.RP450c, CommunicationType.Bluetooth, "RP450c-4455", "00:11:22:33:44:55"));
        rig.start();
        rig.awaitSent(3008, "swiperStatus", "Swiper ready");

        rig.longPress("btn_emergency_call");
        rig.dim(2002, new JSONObject("{fare: 20.0, extras: 2.0, tip: 3.0, surcharge: 0, discount: 0, total: 25.0, paymentMethod: 'Credit', ConfirmationNo: 'C1003'}"));
        rig.dim(2005, new JSONObject("{showPaymentView: true}"));
        assertTrue(rig.host.front() instanceof PaymentActivity);

        // the front seat asks for the card: the reader reads it, the front seat gets its number
        rig.dim(2013, new JSONObject("{isReqToSwipeCard: true, DIM_IMEI: '35000001'}"));
        assertEquals("4111111111111111", rig.awaitSent(3007, "responseMessage", "Card read").getString("cardNumber"));

        // next, credit chosen, then pressed: the first press renews the reader's session, the second one charges 25.00
        rig.longPress("btnNext");
        rig.tap("buttonCredit");
        rig.longPress("buttonCredit");
        rig.host.turn(Duration.ofMillis(1000));
        rig.longPress("buttonCredit");
        rig.host.turn(Duration.ofMillis(1500));
        assertTrue(rig.awaitSent(3005, "cardNum", "************1111").getString("authCode").matches("\\d{6}"));
        assertTrue(rig.host.front() instanceof ReceiptActivity);
        assertEquals("$25.00", rig.text("tvReceiptTotalVal"));
    }
}

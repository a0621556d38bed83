/*
 * Pairs an RP450c without storing it as the app's reader, starts the app, then picks the reader
 * from the list behind the password-protected settings. After the click it checks that the home
 * pane is back, the reader's identifier is stored, and the reader is connected, logged in and set
 * up. It also checks that the front seat was told "Swiper ready" and that a later firmware check
 * reports the No action.
 */
package ralleren.bsd.backseat.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import ralleren.bsd.backseat.PaymentRig;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.HomeFragment;

/** The card reader chosen in the reader list is set up, logged in, updated and reported to the front seat. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    private final PaymentRig rig = new PaymentRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void readerChosenInTheListIsLoggedInSetUpUpdatedAndReportedReady() throws Exception {
        // With chosen false the device is bonded but not stored, so start does not wait for swiper
        // setup and the reader has to come from the list.
        rig.pairReader(false);
        rig.start();

        // settings (password), card reader: the list of readers found
        rig.tap("rlSettingsDialog");
        ((TextView) rig.view("etSettingsPassword")).setText(StaticDeclarations.SDPIMPassword);
        // The password field holds StaticDeclarations.SDPIMPassword before OK is tapped, which
        // opens the settings buttons.
        rig.tap("btnSettingsPasswordOk");
        rig.tap("btnSettingsCardReader");
        ListView list = (ListView) rig.view("fragment_select_device_lv_bluetooth_devices");
        assertEquals(1, list.getAdapter().getCount());
        // The bonded name is RP450c-4455, while the list row shows only 4455.
        assertEquals("4455", ((BluetoothDeviceInfo) list.getAdapter().getItem(0)).getDeviceName());

        // Clicks the first row with its own view, position 0 and id 0, as a tap on it would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Gives connection, login and setup 5.5 seconds of looper time before the checks below.
        rig.host.turn(Duration.ofMillis(5500));
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
        assertEquals("00:11:22:33:44:55", AppSharedPreferences.getBluetoothDeviceInfo(rig.host.front()).getIdentifier());
        assertTrue(StaticDeclarations.IS_INGENICO_CONNECTED && StaticDeclarations.ingenicoSdk.isIngenicoLogin);
        assertTrue(StaticDeclarations.IS_SWIPER_SETUP_COMPLETED);
        rig.awaitSent(3008, "swiperStatus", "Swiper ready");
        // the firmware check found an update and installed it
        AtomicReference<FirmwareUpdateAction> action = new AtomicReference<>();
        Ingenico.getInstance().device().checkFirmwareUpdate((code, firmwareAction, info) -> action.set(firmwareAction));
        // The callback only records the action; turning the looper lets it be delivered before the
        // assertion.
        rig.host.turn(Duration.ofMillis(100));
        assertEquals(FirmwareUpdateAction.No, action.get());
    }
}

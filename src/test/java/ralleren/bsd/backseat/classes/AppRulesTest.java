package ralleren.bsd.backseat.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralleren.bsd.backseat.common.AppSharedPreferences;

/**
 * The rules the payment screen and the settings rest on: the card brand from a masked card
 * number, tips cut down to cents, and settings read back under the name they were saved.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void cardBrandComesFromTheLeadingDigitsOfAMaskedNumber() {
        assertEquals("VISA", CreditCardType.determineCreditCardType("476173******0010").getFullName());
        assertEquals("MasterCard", CreditCardType.determineCreditCardType("541333******0011").getFullName());
        assertEquals("MasterCard", CreditCardType.determineCreditCardType("2223 00** **** 0010").getFullName());
        assertEquals("AmericanExpress", CreditCardType.determineCreditCardType("3714*****8431").getFullName());
        assertEquals("Discover", CreditCardType.determineCreditCardType("6011********0004").getFullName());
        assertEquals("JCB", CreditCardType.determineCreditCardType("3530********0009").getFullName());
        assertEquals("Diners", CreditCardType.determineCreditCardType("3056*****5904").getFullName());
        assertEquals("Unknown", CreditCardType.determineCreditCardType("****1234").getFullName());
    }

    @Test
    public void amountsAreCutDownToCentsAndBadNumbersFallBack() {
        assertEquals(1.64, Utils.roundDownDecimalFormatter(10.99 * 15 / 100), 0);
        assertEquals(2.3, Utils.roundDownDecimalFormatter(2.3), 0);
        assertEquals(12.5, Utils.tryParseDouble(" 12.5", 0.0), 0);
        assertEquals(0.0, Utils.tryParseDouble("", 0.0), 0);
    }

    @Test
    public void settingsAreReadUnderTheNameTheyWereSavedUnder() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", AppSharedPreferences.getWifiName(context));
        assertNull(AppSharedPreferences.getBluetoothDeviceInfo(context));
        assertNull(AppSharedPreferences.getHeartBeatInfo(context));

        AppSharedPreferences.setVehicleNo(context, "T-42");
        AppSharedPreferences.setWifiName(context, "DIM-AP");
        AppSharedPreferences.setWifiPassword(context, "secret");
        AppSharedPreferences.setServerURL(context, "http://127.0.0.1:8080");
        AppSharedPreferences.setVideoDownloadingProgress(context, true);
        Device reader = new Device(DeviceType.RP450c, CommunicationType.Bluetooth, "RP450c-1234", "00:11:22:33:44:55");
        AppSharedPreferences.setBluetoothDeviceInfo(context, reader);
        HeartBeatInfo driver = new HeartBeatInfo();
        driver.setDriverName("Ann");
        AppSharedPreferences.saveHeartBeatInfo(context, driver);

        assertEquals("T-42", AppSharedPreferences.getVehicleNo(context));
        assertEquals("DIM-AP", AppSharedPreferences.getWifiName(context));
        assertEquals("secret", AppSharedPreferences.getWifiPassword(context));
        assertEquals("http://127.0.0.1:8080", AppSharedPreferences.getServerURL(context));
        assertTrue(AppSharedPreferences.isCompleteVideoDownloaded(context));
        Device saved = AppSharedPreferences.getBluetoothDeviceInfo(context);
        assertEquals(reader, saved);
        assertEquals("RP450c-1234", saved.getName());
        assertEquals("Ann", AppSharedPreferences.getHeartBeatInfo(context).getDriverName());
        assertEquals("", AppSharedPreferences.getHeartBeatInfo(context).getDriverPicture());

        AppSharedPreferences.clearIngenicoDeviceInfo(context);
        assertNull(AppSharedPreferences.getBluetoothDeviceInfo(context));
        AppSharedPreferences.setVideoDownloadingProgress(context, false);
        assertFalse(AppSharedPreferences.isCompleteVideoDownloaded(context));
    }
}

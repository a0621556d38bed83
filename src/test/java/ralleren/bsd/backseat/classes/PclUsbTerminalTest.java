/*
 * Shows that creating a PclSwiper while a PCL terminal is already attached over USB makes that USB
 * device the activated companion. It replaces a companion that was earlier set to a Bluetooth
 * address.
 */
package ralleren.bsd.backseat.classes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alnolix.pclutilities.PclUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A PCL terminal already on USB when the swiper starts becomes the app's companion. */
@RunWith(RobolectricTestRunner.class)
public class PclUsbTerminalTest {

    @Test
    public void terminalOnUsbAtStartIsActivated() {
        Application app = RuntimeEnvironment.getApplication();
        // The first argument is the device name, which reappears in the expected companion id.
        UsbDevice terminal = new UsbDevice.Builder("/dev/bus/usb/001/003", 1, 1, 0, 0, 0, "Terminal", "PCL terminal", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        });
        // Adds the device to the USB manager with permission already granted.
        shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(terminal, true);
        PclUtilities pairing = new PclUtilities(app, "ralleren.backseat.diamondtaxi", "pairing_addr.txt");
        // Sets a Bluetooth address first, so the assertion shows the USB device replaced it.
        pairing.ActivateCompanion("00:11:22:33:44:66");

        new PclSwiper(app);

        // The companion id is "USB_" followed by the device name.
        assertEquals("USB_/dev/bus/usb/001/003", pairing.getActivatedCompanion());
    }
}

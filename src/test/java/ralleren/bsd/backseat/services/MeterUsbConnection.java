package ralleren.bsd.backseat.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper, not a test: the taxi meter at the other end of a USB connection. Robolectric's own
 * connection shadow writes every bulk transfer out, whatever its direction; this one answers an IN
 * transfer with what the test put in {@link #toApp} and keeps each OUT transfer and each control
 * request in {@link #fromApp} and {@link #control}. {@link #attach} plugs a meter with one data
 * interface (a bulk IN and OUT endpoint pair) into the USB host, with permission granted.
 */
@Implements(UsbDeviceConnection.class)
public class MeterUsbConnection extends ShadowUsbDeviceConnection {

    public static final BlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
    public static final BlockingQueue<byte[]> fromApp = new LinkedBlockingQueue<>();
    public static final BlockingQueue<byte[]> control = new LinkedBlockingQueue<>();

    public static UsbDevice attach(Context context) {
        toApp.clear();
        fromApp.clear();
        control.clear();
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "meter", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        UsbDevice meter = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "Meter", "Taxi meter", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(meter, true);
        return meter;
    }

    /** The next bulk transfer the app sent to the meter, waiting up to two seconds for it. */
    public static byte[] nextFromApp() throws InterruptedException {
        return fromApp.poll(2, TimeUnit.SECONDS);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            fromApp.add(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        try {
            byte[] bytes = toApp.poll(timeout, TimeUnit.MILLISECONDS);
            if (bytes == null)
                return -1;
            System.arraycopy(bytes, 0, buffer, offset, bytes.length);
            return bytes.length;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        byte[] record = new byte[length + 2];
        record[0] = (byte) requestType;
        record[1] = (byte) request;
        if (buffer != null)
            System.arraycopy(buffer, 0, record, 2, length);
        control.add(record);
        return length;
    }
}

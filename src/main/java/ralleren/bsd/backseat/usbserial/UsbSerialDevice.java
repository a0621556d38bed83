/*
 * Turns an Android USB device's interfaces into a byte serial port. createUsbSerialDevice picks
 * the data and control interfaces and their endpoints. open claims the interfaces and sends the
 * line state and line coding, and close stops the read thread and releases the interfaces before
 * closing the connection. Each setter stores its field and resends the whole line coding, but
 * nothing reaches the device until the port is open, so settings made before open are sent by open
 * itself. write and the read thread both run only while the volatile isOpen flag, shared between
 * threads, is true.
 */
package ralleren.bsd.backseat.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.Arrays;

/**
 * A serial port over the Android USB host API, for USB CDC-ACM devices (the meter's USB serial
 * adapter): bytes go out and come in by bulk transfers on the data interface's endpoints, a read
 * thread hands what arrives to the read callback, and line settings go by CDC class requests. It
 * keeps no flow control (the meter's adapter uses none), so the CTS and DSR callbacks are not called.
 */
public class UsbSerialDevice {

    /**
     * Values from the USB CDC class spec: 0x21 is a host-to-device class request to an interface,
     * and 0x03 sets DTR (bit 0) and RTS (bit 1).
     */
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int CONTROL_LINE_DTR_RTS = 0x03;
    /**
     * Also caps how long each read turn blocks, so the read loop notices close or an interrupt
     * within about 200 ms.
     */
    private static final int TIMEOUT_MS = 200;

    private final UsbDeviceConnection connection;
    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;

    /**
     * Sent together in one SET_LINE_CODING request; the defaults give 9600 baud, 8 data bits, no
     * parity, 1 stop bit.
     */
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;

    private volatile boolean isOpen;
    private Thread readThread;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface controlInterface, UsbInterface dataInterface,
                            UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    /**
     * The serial port of a device with a bulk IN and OUT endpoint pair, or null when it has none.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // The first interface with both a bulk IN and a bulk OUT endpoint becomes the data
        // interface, and the first with an interrupt IN endpoint becomes the control interface;
        // without one, control requests go to the data interface.
        UsbInterface control = null, data = null;
        UsbEndpoint in = null, out = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Reset for each interface, so the chosen IN and OUT pair always comes from a single
            // interface.
            UsbEndpoint bulkIn = null, bulkOut = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                boolean isIn = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (isIn) bulkIn = endpoint;
                    else bulkOut = endpoint;
                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && isIn && control == null) {
                    control = usbInterface;
                }
            }
            if (data == null && bulkIn != null && bulkOut != null) {
                data = usbInterface;
                in = bulkIn;
                out = bulkOut;
            }
        }
        if (data == null || connection == null) {
            return null;
        }
        return new UsbSerialDevice(connection, control != null ? control : data, data, in, out);
    }

    public boolean open() {
        // Force-claims the interface, detaching any kernel driver; when the data claim fails, the
        // control interface is not tried.
        if (!connection.claimInterface(dataInterface, true)
                || (controlInterface != dataInterface && !connection.claimInterface(controlInterface, true))) {
            return false;
        }
        // isOpen must be set first, because setLineCoding returns at once while the port is
        // closed.
        isOpen = true;
        setControlLines();
        setLineCoding();
        return true;
    }

    public void close() {
        // Cleared first, so a running write loop and the read loop stop at their next check.
        isOpen = false;
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        connection.releaseInterface(dataInterface);
        if (controlInterface != dataInterface) {
            connection.releaseInterface(controlInterface);
        }
        connection.close();
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    /** 1, 2, or 3 for one and a half stop bits. */
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    /** 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    /** Only 0 (none) is kept. */
    public void setFlowControl(int flowControl) {
    }

    public void getCTS(UsbSerialInterface.UsbCTSCallback callback) {
    }

    public void getDSR(UsbSerialInterface.UsbDSRCallback callback) {
    }

    public void write(byte[] data) {
        int offset = 0;
        while (isOpen && offset < data.length) {
            // Sends at most one max-size packet per transfer, starting at offset; a 4-byte meter
            // frame on a 64-byte endpoint goes in one call.
            int sent = connection.bulkTransfer(outEndpoint, data, offset, Math.min(data.length - offset, outEndpoint.getMaxPacketSize()), TIMEOUT_MS);
            // A zero or negative count (timeout or error) drops the rest of the data after logging
            // how much was sent.
            if (sent <= 0) {
                StaticFunctions.WriteinLogFile("USB Exception", "UsbSerialDevice:write failed after " + offset + " bytes\n");
                return;
            }
            offset += sent;
        }
    }

    /**
     * Starts the read thread: every chunk that arrives goes to the callback.
     */
    public void read(final UsbSerialInterface.UsbReadCallback callback) {
        if (readThread != null) {
            readThread.interrupt();
        }
        readThread = new Thread("UsbSerialRead") {
            @Override
            public void run() {
                // At least 64 bytes and never less than one packet.
                byte[] buffer = new byte[Math.max(64, inEndpoint.getMaxPacketSize())];
                while (isOpen && !isInterrupted()) {
                    int length = connection.bulkTransfer(inEndpoint, buffer, buffer.length, TIMEOUT_MS);
                    // A timeout returns a non-positive length, and the loop just polls again. Only
                    // the bytes read are copied, so the callback owns its array while the buffer
                    // is reused; it runs on this thread.
                    if (length > 0) {
                        callback.onReceivedData(Arrays.copyOf(buffer, length));
                    }
                }
            }
        };
        readThread.start();
    }

    private void setControlLines() {
        connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_CONTROL_LINE_STATE, CONTROL_LINE_DTR_RTS,
                controlInterface.getId(), null, 0, TIMEOUT_MS);
    }

    private void setLineCoding() {
        if (!isOpen) {
            return;
        }
        // Maps to the CDC bCharFormat: 2 gives 2, 3 (one and a half) gives 1, and 1 or any other
        // value gives 0.
        int stopBitsCode = stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
        // Baud rate little-endian, then stop bits, parity and data bits; the defaults give 0x80
        // 0x25 0x00 0x00 0x00 0x00 0x08, since 9600 is 0x2580.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBitsCode, (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, controlInterface.getId(),
                lineCoding, lineCoding.length, TIMEOUT_MS) < 0) {
            StaticFunctions.WriteinLogFile("USB Exception", "UsbSerialDevice:setLineCoding refused by the device\n");
        }
    }
}

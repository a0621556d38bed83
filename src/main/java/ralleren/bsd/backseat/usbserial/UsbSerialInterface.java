/*
 * UsbSerialDevice.read hands each received chunk to UsbReadCallback on its read thread; getCTS and
 * getDSR take the other two but never call them.
 */
package ralleren.bsd.backseat.usbserial;

/**
 * Callbacks of a USB serial port.
 */
public interface UsbSerialInterface {

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}

package ralleren.bsd.backseat.services;

/**
 * Registered with UsbService (Messenger what 1111) to receive each STX..ETX frame from the meter.
 */
public interface UsbServiceConnectionCallback {

    void meterMessageReceived(byte[] message);
}

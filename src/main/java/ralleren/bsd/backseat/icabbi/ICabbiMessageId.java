package ralleren.bsd.backseat.icabbi;

/**
 * iCabbi link frames: SOH (0x01), a JSON message, two hex digits of its XOR check, EOT (0x04).
 * An acknowledgement is SOH ACK (0x06) EOT; ICabbi_Bluetooth acks every other frame.
 */
public class ICabbiMessageId {

    public static final byte SOH = 0x01;
    public static final byte ACK = 0x06;
    public static final byte EOT = 0x04;

    public static final byte[] ICABBI_ACKNOWLEDGEMENT = {SOH, ACK, EOT};
}

package ralleren.bsd.backseat.messages;

/**
 * Taxi meter commands, each a whole frame as UsbService reads them from the meter:
 * STX (0x02), message id, data, block check character (XOR of id and data), ETX (0x03).
 * The meter answers a command with a frame of the same message id.
 */
public class MessageId {

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    private static final byte ID_REQUEST_METER_TRIP_DATA = 'T';
    private static final byte ID_ENABLE_MDT_VALIDATION = 'E';
    private static final byte ID_DISABLE_MDT_VALIDATION = 'D';
    private static final byte ID_REQUEST_METER_STATUS = 'I';
    private static final byte ID_UNLOCK_METER = 'U';
    private static final byte ID_LOCK_METER = 'L';
    private static final byte ID_GET_CURRENT_METER_RATE = 'R';

    public static final byte[] REQUEST_METER_TRIP_DATA = frame(ID_REQUEST_METER_TRIP_DATA);
    public static final byte[] ENABLE_MDT_VALIDATION = frame(ID_ENABLE_MDT_VALIDATION);
    public static final byte[] DISABLE_MDT_VALIDATION = frame(ID_DISABLE_MDT_VALIDATION);
    public static final byte[] REQUEST_METER_STATUS = frame(ID_REQUEST_METER_STATUS);
    public static final byte[] UNLOCK_METER = frame(ID_UNLOCK_METER);
    public static final byte[] LOCK_METER = frame(ID_LOCK_METER);
    public static final byte[] GET_CURRENT_METER_RATE = frame(ID_GET_CURRENT_METER_RATE);

    // STX, id, check byte (the XOR of the id and the data: with no data, the id), ETX
    private static byte[] frame(byte id) {
        return new byte[]{STX, id, id, ETX};
    }

    /**
     * The name of a frame's message id (byte 1), for the logs.
     */
    public static String getMessageId(byte id) {
        switch (id) {
            case ID_REQUEST_METER_TRIP_DATA:
                return "REQUEST_METER_TRIP_DATA";
            case ID_ENABLE_MDT_VALIDATION:
                return "ENABLE_MDT_VALIDATION";
            case ID_DISABLE_MDT_VALIDATION:
                return "DISABLE_MDT_VALIDATION";
            case ID_REQUEST_METER_STATUS:
                return "REQUEST_METER_STATUS";
            case ID_UNLOCK_METER:
                return "UNLOCK_METER";
            case ID_LOCK_METER:
                return "LOCK_METER";
            case ID_GET_CURRENT_METER_RATE:
                return "GET_CURRENT_METER_RATE";
            default:
                return String.format("UNKNOWN_0x%02X", id);
        }
    }
}

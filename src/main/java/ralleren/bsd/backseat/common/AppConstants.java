/*
 * Shared constants for the app: the command names, the framing and separator characters for banner
 * messages, a receive buffer size and the Android request codes, plus three static fields that are
 * filled in at runtime.
 */
package ralleren.bsd.backseat.common;

import java.net.InetAddress;

public class AppConstants {

    public static final String RECONNECT_INGENICO = "RECONNECT_INGENICO";
    public static final String RESTART_PIM = "RESTART_PIM";
    public static final String SENDLOGS = "SENDLOGS";

    public static final char START_OF_BANNER_APP_MSG    = 1;
    /**
     * END_OF_BANNER_APP_MSG and ETX both equal 4, so a scan for either character matches the same
     * byte.
     */
    public static final char END_OF_BANNER_APP_MSG      = 4;

    public static final short MAX_RECEIVE_BUFFER_SIZE = 2048;

    // Character constants
    public static final char ETX = 4;
    public static final char COL_SEPARATOR = '^';
    public static final char BODY_SEPARATOR = (char) 2;

    // Request codes
    public static final int OVERLAY_PERMISSION_REQ_CODE = 101;
    public static final int REQ_CODE_SPEECH_INPUT = 100;

    /**
     * These statics aren't final, so they start empty or null and hold whatever value was last
     * assigned anywhere in the process.
     */
    public static String DEVICE_ID = "";
    public static InetAddress ITC_DIM_ADDRESS;


    /**
     * The request codes run from 100 to 104, one value each, so results can be told apart by code.
     */
    public static final int REQUESTING_ALL_PERMISSIONS = 102;
    public static final int CHARGE_REQUEST_CODE = 103;
    public static final int GPS_PERMISSION_REQUEST = 104;

    public static String SERVER_URL = "";

}

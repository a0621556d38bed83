package ralleren.bsd.backseat.classes;

/**
 * The tablet's current status, reported to the front seat and the back office.
 */
public class BackSeatStatus {

    public static String statusMsg = "";
    // "1" while on external power, "0" on battery
    public static String pimBatteryCharging = "0";
}

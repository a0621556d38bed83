/*
 * Plain holder of seven driver and client text fields; AppSharedPreferences.getHeartBeatInfo fills
 * it from stored preferences and saveHeartBeatInfo writes it back, one key per field.
 */
package ralleren.bsd.backseat.classes;

/**
 * The driver and company details from API 12 (GetDriverInfo), kept in AppSharedPreferences.
 */
public class HeartBeatInfo {

    /**
     * Every field starts as an empty string, so a fresh object, or one read back with missing
     * keys, returns "" rather than null; a getter returns null only after its setter was given
     * null.
     */
    private String clientName = "";
    private String clientPhoneNumber = "";
    private String driverName = "";
    /**
     * Stored and returned exactly as given; nothing in this class checks or converts the text.
     */
    private String driverFaceCardImage = "";
    private String driverCardExpiry = "";
    private String driverFaceCardID = "";
    private String driverPicture = "";

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientPhoneNumber() {
        return clientPhoneNumber;
    }

    public void setClientPhoneNumber(String clientPhoneNumber) {
        this.clientPhoneNumber = clientPhoneNumber;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverFaceCardImage() {
        return driverFaceCardImage;
    }

    public void setDriverFaceCardImage(String driverFaceCardImage) {
        this.driverFaceCardImage = driverFaceCardImage;
    }

    public String getDriverCardExpiry() {
        return driverCardExpiry;
    }

    public void setDriverCardExpiry(String driverCardExpiry) {
        this.driverCardExpiry = driverCardExpiry;
    }

    public String getDriverFaceCardID() {
        return driverFaceCardID;
    }

    public void setDriverFaceCardID(String driverFaceCardID) {
        this.driverFaceCardID = driverFaceCardID;
    }

    public String getDriverPicture() {
        return driverPicture;
    }

    public void setDriverPicture(String driverPicture) {
        this.driverPicture = driverPicture;
    }
}

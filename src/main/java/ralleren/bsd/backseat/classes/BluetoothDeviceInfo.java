/*
 * Holds a card reader's name, link type and identifier, and renders them as a two-line entry for a
 * selection list.
 */
package ralleren.bsd.backseat.classes;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;

/**
 * A card reader found by a search, as listed for the user to pick.
 */
public class BluetoothDeviceInfo {

    private final String deviceName;
    private final CommunicationType connectionType;
    private final String identifier;

    public BluetoothDeviceInfo(String deviceName, CommunicationType connectionType, String identifier) {
        this.deviceName = deviceName;
        this.connectionType = connectionType;
        this.identifier = identifier;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        // For the name R1, the type text BLUETOOTH and the identifier AB12, this gives "R1
        // (BLUETOOTH)" with "AB12" on the next line.
        return deviceName + " (" + connectionType + ")\n" + identifier;
    }
}

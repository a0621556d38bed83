package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.EnumMap;
import java.util.Objects;

/**
 * A card reader found by a search: its model, how it is connected, its name and its identifier
 * (a Bluetooth address, for instance). Two finds of the same reader are equal whatever extra
 * parameters came with them.
 */
public class Device {

    private final DeviceType deviceType;
    private final CommunicationType connectionType;
    private final String name;
    private final String identifier;
    private final EnumMap<Parameter, Object> parameters;

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier) {
        this(deviceType, connectionType, name, identifier, null);
    }

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier,
                  EnumMap<Parameter, Object> parameters) {
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
        this.parameters = parameters;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Device that = (Device) o;
        return deviceType == that.deviceType && connectionType == that.connectionType
                && Objects.equals(identifier, that.identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceType, connectionType, identifier);
    }

    @Override
    public String toString() {
        return "Device{" + deviceType + ", " + connectionType + ", " + name + ", " + identifier
                + (parameters != null ? ", " + parameters : "") + "}";
    }
}

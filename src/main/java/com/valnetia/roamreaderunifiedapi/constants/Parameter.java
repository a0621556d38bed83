package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Keys of the maps a reader's answers come in.
 */
public enum Parameter {
    Command,
    ResponseCode,
    ErrorCode,
    BluetoothDeviceRssi,
    UsbDeviceInfo
}

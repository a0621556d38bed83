package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How a card reader is connected.
 */
public enum CommunicationType {
    AudioJack,
    Bluetooth,
    Usb
}

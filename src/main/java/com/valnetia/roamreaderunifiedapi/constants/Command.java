package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Commands sent to a card reader.
 */
public enum Command {
}

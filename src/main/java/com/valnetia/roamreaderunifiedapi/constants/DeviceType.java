/*
 * Names the card reader models a Device can report.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Card reader models.
 */
public enum DeviceType {
    RP450c,
    RP750x,
    RP350x,
    RP45BT,
    RP45USB,
    MOBY3000,
    MOBY8500,
    G4x
}

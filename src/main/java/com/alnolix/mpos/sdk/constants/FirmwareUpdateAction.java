package com.alnolix.mpos.sdk.constants;

public enum FirmwareUpdateAction {
    Unknown, // update action is not known
    Required, // a firmware update is required
    Optional, // a firmware update is available but optional
    No // no firmware update needs to take place
}

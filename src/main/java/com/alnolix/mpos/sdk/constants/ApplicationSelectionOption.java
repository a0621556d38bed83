package com.alnolix.mpos.sdk.constants;

/**
 * For MPI devices, this determines where the application selection happens, either on the external device or the PinPad itself.
 */
public enum ApplicationSelectionOption {
	ExternalDevice,
	PinPad
}

/*
 * Four-state setting for a feature: Unknown, turned Off, Optional or Required.
 */
package com.alnolix.mpos.sdk.constants;

/**
 * Config options
 */
public enum ConfigOptions {
	Unknown,
	Off,
	Optional,
	Required
}

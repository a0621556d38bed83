/*
 * Sources a POS entry can come from, with Unknown declared first at ordinal zero.
 */
package com.alnolix.mpos.sdk.constants;

public enum POSEntrySource {
	Unknown,
	Mobile,
	Secure,
	Device,
	Direct;
}

package com.alnolix.mpos.sdk.constants;

/**
 * POS Entry Mode
 */
public enum POSEntryMode {

	/**
	 * Unknown
	 */
	Unknown,
	/**
	 * Keyed
	 */
	Keyed,
	/**
	 * ContactEMV
	 */
	ContactEMV,
	/**
	 * ContactlessEMV
	 */
	ContactlessEMV,
	/**
	 * ContactlessMSR
	 */
	ContactlessMSR,
	/**
	 * MagStripe
	 */
	MagStripe,
	/**
	 * MagStripeEMVFail
	 */
	MagStripeEMVFail,
	/**
	 * VirtualTerminal
	 */
	VirtualTerminal,
	/**
	 * Token
	 */
	Token,
	/**
	 * KeyedSwipeFail
	 */
	KeyedSwipeFail
}

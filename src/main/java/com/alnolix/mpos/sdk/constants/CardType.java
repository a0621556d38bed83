package com.alnolix.mpos.sdk.constants;

/**
 *	Type of Card
 */
public enum CardType {
	Unknown,
	AMEX,
	Discover,
	MasterCard,
	VISA,
	JCB,
	Diners,
	Maestro;
}

/*
 * Card presentment kinds, with Unknown declared first at ordinal zero.
 */
package com.alnolix.mpos.sdk.constants;

public enum CardPresentment {
	Unknown,
	Original,
	StoreAndForward,
	Recurring,
	Installment,
	Billpay;
}

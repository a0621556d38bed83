/*
 * Cardholder verification choices: none, PIN, signature, or both PIN and signature.
 */
package com.alnolix.mpos.sdk.constants;

public enum CardVerificationMethod {
	None,
	Pin,
	Signature,
	PinAndSignature
}

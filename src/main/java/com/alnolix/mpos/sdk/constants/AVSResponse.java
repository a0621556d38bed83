/*
 * Address verification response codes; Unknown is declared first, so it has ordinal zero.
 */
package com.alnolix.mpos.sdk.constants;

/**
 *	AVS response
 */
public enum AVSResponse {
	Unknown,
	X,
	Y,
	A,
	W,
	Z,
	N,
	U,
	R,
	E,
	S,
	D,
	M,
	B,
	P,
	C,
	I,
	G;
}

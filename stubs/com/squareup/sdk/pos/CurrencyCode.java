/*
 * Stand-in for the Square Point of Sale currency codes (a billing app's SDK, not served).
 */
package com.squareup.sdk.pos;

public enum CurrencyCode {
    USD
}

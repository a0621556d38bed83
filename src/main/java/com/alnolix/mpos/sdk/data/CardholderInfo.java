package com.alnolix.mpos.sdk.data;

/**
 * Details of the card owner attached to a transaction.
 */
public class CardholderInfo {
}

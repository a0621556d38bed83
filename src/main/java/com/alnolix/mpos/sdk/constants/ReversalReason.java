package com.alnolix.mpos.sdk.constants;

/**
 * Why a pending transaction must be reversed.
 */
public enum ReversalReason {
    Unknown,
    Aborted,
    NoResponse
}

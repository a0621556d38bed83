package com.alnolix.mpos.sdk.request;

import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * A request the secure card entry screens can charge.
 */
public interface SCETransactionRequest extends Parcelable {

    Amount getAmount();

    TransactionType getType();
}

/*
 * Stand-in for the Square Point of Sale client (a billing app's SDK, not served). It answers
 * unpaid: the Point of Sale app is not installed, so a charge cannot start and every result is an
 * error.
 */
package com.squareup.sdk.pos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class UnpaidPosClient implements PosClient {

    private static final String TAG = "PosClientStandIn";
    private static final String NOT_INSTALLED = "Point of Sale is not installed";

    private final Context context;
    private final String clientId;

    UnpaidPosClient(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    @Override
    public Intent createChargeIntent(ChargeRequest request) {
        Log.i(TAG, "charge of " + request.amount + " " + request.currencyCode + " for " + clientId + ": " + NOT_INSTALLED);
        throw new ActivityNotFoundException(NOT_INSTALLED);
    }

    @Override
    public ChargeRequest.Success parseChargeSuccess(Intent data) {
        throw new IllegalStateException("No charge succeeded: " + NOT_INSTALLED);
    }

    @Override
    public ChargeRequest.Error parseChargeError(Intent data) {
        return new ChargeRequest.Error(ChargeRequest.ErrorCode.NOT_INSTALLED, NOT_INSTALLED);
    }

    @Override
    public void launchPointOfSale() {
        Log.i(TAG, "launchPointOfSale: " + NOT_INSTALLED);
    }

    @Override
    public void openPointOfSalePlayStoreListing() {
        Log.i(TAG, "openPointOfSalePlayStoreListing: no app store here (" + context.getPackageName() + ")");
    }
}

/*
 * Stand-in for the Square Point of Sale client (a billing app's SDK, not served): the calls the
 * payment screen makes. PosSdk gives the unpaid client; a test may hand in its own.
 */
package com.squareup.sdk.pos;

import android.content.Intent;

public interface PosClient {

    Intent createChargeIntent(ChargeRequest request);

    ChargeRequest.Success parseChargeSuccess(Intent data);

    ChargeRequest.Error parseChargeError(Intent data);

    void launchPointOfSale();

    void openPointOfSalePlayStoreListing();
}

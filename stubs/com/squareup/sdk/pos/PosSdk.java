/*
 * Stand-in for the Square Point of Sale client library (a billing app's SDK, not served). The
 * client it creates answers unpaid: Point of Sale is never installed here, so no charge succeeds.
 */
package com.squareup.sdk.pos;

import android.content.Context;

public final class PosSdk {

    public static PosClient createClient(Context context, String clientId) {
        return new UnpaidPosClient(context, clientId);
    }
}

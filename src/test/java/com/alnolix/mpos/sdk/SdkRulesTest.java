/*
 * Checks two kinds of refusal the SDK makes before doing any work. Bad arguments to its public
 * calls throw IllegalArgumentException, and a reader operation attempted once the reader has been
 * released throws IllegalStateException. Both tests start from the SDK already initialized by
 * SdkTestBase.
 */
package com.alnolix.mpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The SDK's own checks of the arguments it is given and of a connected reader. */
public class SdkRulesTest extends SdkTestBase {

    @Test
    public void inputParameterValidationRefusesBadArguments() {
        // The setup in SdkTestBase passes 10000 and 60000, so these two calls probe the bounds:
        // one below the first value and one above the second are each refused.
        assertThrows(IllegalArgumentException.class, () -> sdk.initialize(context, "app-key", USER, PASSWORD, 9999, 60000));
        assertThrows(IllegalArgumentException.class, () -> sdk.initialize(context, "app-key", USER, PASSWORD, 10000, 60001));
        // A valid ping answers code 0 through its callback. This shows the null check on the next
        // line is about the callback alone.
        assertEquals(0, code(b -> sdk.ping(b::set)));
        assertThrows(IllegalArgumentException.class, () -> sdk.ping(null));
        assertThrows(IllegalArgumentException.class, () -> sdk.payment().processCreditSaleTransactionWithCardReader(null, new Recorder()));
        assertThrows(IllegalArgumentException.class, () -> sdk.payment().processCashTransaction(new CashSaleTransactionRequest(usd(1), false), null));
        // Passing null as the stored transaction is refused before the callback is ever used.
        assertThrows(IllegalArgumentException.class, () -> sdk.storeAndForward().uploadStoredTransaction(null, new Recorder()));
        assertThrows(IllegalArgumentException.class, () -> sdk.user().getTransactionsSummary(null, "2030-01-01", (e, s) -> { }));
        // Both an empty list and this particular pair of reader types are refused by
        // setDeviceTypes.
        assertThrows(IllegalArgumentException.class, () -> sdk.device().setDeviceTypes(Collections.<DeviceType>emptyList()));
        assertThrows(IllegalArgumentException.class, () -> sdk.device().setDeviceTypes(Arrays.asList(DeviceType.G4x, DeviceType.MOBY3000)));
        // A value of 66 for waitForCardRemoval is refused up front, so the callback is never
        // invoked.
        assertThrows(IllegalArgumentException.class, () -> sdk.device().waitForCardRemoval(66, e -> { }));
    }

    @Test
    public void readerOperationsNeedAConnectedReader() {
        sdk.device().setDeviceType(DeviceType.RP450c);
        sdk.release();
        // The test waits for the disconnect to be observed, because release is not assumed to take
        // effect at once.
        until(() -> !sdk.device().connected());
        assertThrows(IllegalStateException.class, () -> sdk.device().setup((DeviceSetupCallback) e -> { }));
    }
}

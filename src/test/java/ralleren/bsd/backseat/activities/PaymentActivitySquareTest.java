/*
 * Starts the app with a copy of the back office's data in which processingCompany sets
 * IS_SQUARE_PAYMENT_METHOD to true, then takes a Credit fare of 22.0 to the credit button. It
 * checks that an alert says Square Point of Sale is not installed, the payment screen stays in
 * front and no payment message goes to the front seat.
 */
package ralleren.bsd.backseat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ralleren.bsd.backseat.PaymentRig;

/** Payment by the point of sale: where the back office names Square, the credit button goes there, and it answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivitySquareTest {

    private final PaymentRig rig = new PaymentRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void creditWithTheSquareMethodSaysThePointOfSaleIsNotInstalledAndPaysNothing() throws Exception {
        // PaymentRig.data writes the edited JSON to a temporary file, and start waits for the back
        // office's answers, so the Square flag is in place before the fare arrives.
        rig.start(PaymentRig.data(data -> data.getJSONObject("processingCompany").put("IS_SQUARE_PAYMENT_METHOD", true)));

        rig.longPress("btn_emergency_call");
        rig.fare("{fare: 20.0, extras: 2.0, tip: 0, surcharge: 0, discount: 0, total: 22.0, paymentMethod: 'Credit', ConfirmationNo: 'C1004'}");
        rig.longPress("btnNext");
        rig.longPress("buttonCredit");

        assertEquals("Square Point of Sale is not installed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(rig.host.front() instanceof PaymentActivity);
        // sent reads the log at once, without waiting, so this covers only what was logged up to
        // the alert.
        assertTrue(rig.sent(3005).isEmpty());
    }
}

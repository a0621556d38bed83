/*
 * Shows a debit chip with two applications, run through PaymentRig. Cancelling the selection
 * leaves the trip unpaid with no 3004 message, and choosing the second application finishes the
 * sale and leads to CaptureSignature.
 */
package ralleren.bsd.backseat.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ralleren.bsd.backseat.PaymentRig;
import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.common.StaticDeclarations;

/** A chip's applications are offered to the passenger, whose choice (or cancel) answers the card reader. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSelectionTest {

    private final PaymentRig rig = new PaymentRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void chipWithTwoApplicationsLetsThePassengerChooseOrCancel() throws Exception {
        // Must be set before pairReader and start, since it decides which card the reader
        // presents.
        System.setProperty("mpos.reader.card", "4111111111111111=3012=debit"); // a debit chip holds two applications
        rig.pairReader(true);
        rig.start();
        rig.fare("{fare: 10.0, extras: 0, tip: 0, paymentMethod: 'Credit', ConfirmationNo: 'A1301', isTiApplicable: false}");

        // cancelled: the sale ends unpaid, the passenger closes the card screen
        rig.tap("llCreditCardLayout");
        // Waits until the application list is shown.
        rig.until(() -> rig.host.find("tvApplicationName") != null);
        // button2 is the dialog's negative button, which cancels the choice.
        rig.tap("button2");
        rig.host.turn(Duration.ofMillis(500));
        assertEquals(0.0, StaticDeclarations.PAID_AMOUNT, 0.001);
        assertTrue(rig.sent(3004).isEmpty());
        rig.tap("btnSwipeCancel");

        // chosen: the sale goes on with it
        rig.tap("btnPaymentType1");
        rig.tap("llCreditCardLayout");
        rig.until(() -> rig.host.find("tvApplicationName") != null);
        // The list is found through the parent of one of its rows.
        ListView applications = (ListView) rig.view("tvApplicationName").getParent();
        assertEquals("US DEBIT", ((TextView) applications.getChildAt(1)).getText().toString());
        // Position 1 is the second entry, "US DEBIT", checked just above.
        applications.performItemClick(applications.getChildAt(1), 1, 1);
        rig.until(() -> rig.host.front() instanceof CaptureSignature);
        // The fare is 10.0 with no extras and no tip, so the whole 10.0 is paid.
        assertEquals(10.0, rig.awaitSent(3004, "isCardPayment", "true").getDouble("amountPaid"), 0.001);
    }
}

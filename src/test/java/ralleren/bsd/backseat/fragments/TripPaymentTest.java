/*
 * Runs one trip's payment on TripPaymentFragment through PaymentRig. A 15% tip is sent as message
 * 3001. The credit tap leads to a card sale, messages 3002, 3004 and 3005, and the
 * SDPerformPayment request the rig receives. Signing then opens ReceiptActivity and uploads the
 * signature for the trip's ConfirmationNo.
 */
package ralleren.bsd.backseat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ralleren.bsd.backseat.AppHost;
import ralleren.bsd.backseat.PaymentRig;
import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.ReceiptActivity;

/** The trip's payment on TripPaymentFragment (tip, credit through the reader, signature and its upload, receipt). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TripPaymentTest {
    private final PaymentRig rig = new PaymentRig();

    @Before
    public void setUp() throws Exception {
        rig.pairReader(true);
        rig.start();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void tipThenCardSaleThenSignatureAndReceipt() throws Exception {
        rig.fare("{fare: 20.0, extras: 2.0, tip: 0, paymentMethod: 'Credit', ConfirmationNo: 'T1001', isTiApplicable: true}");
        assertTrue(rig.view("rlTipLayout").isShown());
        // 15% of 22.00 is 3.30, the tip the 3001 message must carry.
        rig.tap("llBtnTip1"); // 15% of 22.00
        rig.awaitSent(3001, "tip", "3.30");
        rig.tap("llCreditCardLayout");
        rig.until(() -> rig.host.front() instanceof CaptureSignature);
        rig.awaitSent(3002, "paymentMethod", "Credit");
        // amountPaid is the 22.00 total plus the 3.30 tip, which is 25.30.
        JSONObject payment = rig.awaitSent(3004, "isCardPayment", "true");
        assertTrue(payment.getBoolean("isPaymentComplete"));
        assertEquals(25.30, payment.getDouble("amountPaid"), 0.001);
        assertEquals("VISA", payment.getString("cardType"));
        // The 3005 message is matched by the transaction id that the 3004 payment reported, which
        // ties the two together.
        JSONObject sale = rig.awaitSent(3005, "transactionId", payment.getString("transactionID"));
        assertTrue(sale.getString("cardNum").endsWith("1111"));
        // The rig's record of the payment request must name this trip's ConfirmationNo and the
        // full 25.30.
        String performPayment = rig.received("SDPerformPayment");
        assertTrue(performPayment.contains("T1001") && performPayment.contains("25.30"));

        // Draws on the signature pad before Done is tapped.
        AppHost.draw(rig.view("signaturePad"));
        rig.tap("btnDone");
        rig.until(() -> rig.host.front() instanceof ReceiptActivity);
        // The receipt receives the trip's number and total as intent extras.
        assertEquals("T1001", rig.host.front().getIntent().getStringExtra("confirmationNumber"));
        assertEquals("25.30", rig.host.front().getIntent().getStringExtra("totalFare"));
        assertTrue(rig.received("SDUploadSignature").contains("\"ConfirmationNo\":\"T1001\""));
    }
}

package ralleren.bsd.backseat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;

/**
 * The rules of TripPaymentFragment over two trips of one run: the tip entered on the keypad is held
 * to the trip's maximum in amount and in percent of the fare, cash goes to the front seat as a
 * finished payment; a declined sale shows its dialog, a split above what is due is refused, and one
 * below it is signed for and leaves the rest to pay; the next trip (the first with a ConfirmationNo)
 * starts with nothing paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TripPaymentRulesTest {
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
    public void tipLimitsAndCashThenDeclinedSaleAndSplits() throws Exception {
        rig.fare("{fare: 20.0, extras: 2.0, tip: 0, paymentMethod: 'Credit', isTiApplicable: true}"); // no ConfirmationNo yet
        TripPaymentFragment payment = TripPaymentFragment.getInstance();
        StaticDeclarations.tripData.setMaxTipInPercentage(false);
        StaticDeclarations.tripData.setMaxTip(3.00);
        rig.tap("rlBtnTipOther");
        rig.tap("btn5");
        rig.tap("btnZero");
        rig.tap("btnZero");
        assertEquals("$5.00", payment.etTipDialogVal.getText().toString());
        rig.tap("btnEnter"); // above 3.00
        assertTrue(payment.tipDialog.isShowing());
        StaticDeclarations.tripData.setMaxTipInPercentage(true);
        StaticDeclarations.tripData.setMaxTip(20); // 20% of 22.00 is 4.40
        rig.tap("btnEnter");
        assertTrue(payment.tipDialog.isShowing());
        payment.etTipDialogVal.setText("$4.40");
        rig.tap("btnEnter");
        assertNull(payment.tipDialog);
        rig.awaitSent(3001, "tip", "4.40");
        for (JSONObject tip : rig.sent(3001)) // the refused ones went nowhere (the sender keeps the order)
            assertEquals("4.40", tip.getString("tip"));

        rig.tap("llCashButtonLayout");
        rig.awaitSent(3002, "paymentMethod", "Cash");
        JSONObject cash = rig.awaitSent(3004, "cardType", "Cash");
        assertFalse(cash.getBoolean("isCardPayment"));
        assertTrue(cash.getBoolean("isPaymentComplete"));
        assertEquals(26.40, cash.getDouble("owedAmount"), 0.001);
        rig.dim(2005, new JSONObject("{showPaymentView: false}"));
        rig.until(() -> HomeFragment.getInstance().isResumed());

        rig.fare("{fare: 5100.0, extras: 0, tip: 0, paymentMethod: 'Credit', isTiApplicable: false}"); // above what the card may spend
        rig.tap("llCreditCardLayout");
        rig.until(() -> rig.host.find("tvIngenicoResponseTitle") != null);
        assertEquals("Card Sale Failed", rig.text("tvIngenicoResponseTitle"));
        assertEquals(StaticDeclarations.ingenicoSdk.getResponseCodeString(4940), rig.text("tvIngenicoResponseValue"));
        rig.awaitSent(3013, "isSuccess", "false");
        for (JSONObject paid : rig.sent(3004))
            assertEquals("Cash", paid.getString("cardType"));
        assertEquals(0.0, StaticDeclarations.PAID_AMOUNT, 0);
        rig.tap("btnIngenicoOk");

        rig.tap("btnSplitPayment");
        ((TextView) rig.view("et_amount_to_charge")).setText("5100.01");
        rig.tap("charge_amount_btn_ok_dialog");
        assertEquals(0.0, StaticDeclarations.AMOUNT_TO_CHARGE, 0);
        assertFalse(StaticDeclarations.IS_CREDIT_CARD_REQUEST);
        assertFalse(MainActivity.getInstance().swipeOverlay.isShown());

        rig.tap("btnSplitPayment");
        ((TextView) rig.view("et_amount_to_charge")).setText("10.00");
        rig.tap("charge_amount_btn_ok_dialog");
        rig.until(() -> rig.host.front() instanceof CaptureSignature);
        assertEquals(5090.00, rig.awaitSent(3004, "isPaymentComplete", "false").getDouble("owedAmount"), 0.001);
        AppHost.draw(rig.view("signaturePad"));
        rig.tap("btnDone"); // signed for a part: back to the payment screen for the rest, no receipt
        rig.until(() -> rig.host.front() instanceof MainActivity);
        assertTrue(rig.view("llCreditCardLayout").isShown());
        assertNull(ReceiptActivity.receiptActivity);

        rig.fare("{fare: 8.0, extras: 0, tip: 0, paymentMethod: 'Credit', ConfirmationNo: 'T2003', isTiApplicable: false}"); // the next trip
        assertEquals("$0.00", TripDetailFragment.getInstance().tvTripDetailAmountPaidVal.getText().toString());
    }
}

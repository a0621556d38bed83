package ralleren.bsd.backseat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;

/**
 * The rules of TripPaymentFragment over two trips of one run: the tip entered on the keypad is held
 * to the trip's maximum in amount and in percent of the fare, cash goes to the front seat as a
 * finished payment; a split above what is due is refused, and a declined sale shows its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TripPaymentRulesTest {
    private PaymentHost app;

    @Before
    public void setUp() throws Exception {
        app = new PaymentHost();
        app.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void tipLimitsAndCashThenSplitAboveDueAndDeclinedSale() throws Exception {
        app.fareFromFrontSeat("T2001", 20.00, 2.00, true);
        TripPaymentFragment payment = TripPaymentFragment.getInstance();
        StaticDeclarations.tripData.setMaxTipInPercentage(false);
        StaticDeclarations.tripData.setMaxTip(3.00);
        app.tap("rlBtnTipOther");
        app.tap("btn5");
        app.tap("btnZero");
        app.tap("btnZero");
        assertEquals("$5.00", payment.etTipDialogVal.getText().toString());
        app.tap("btnEnter"); // above 3.00
        assertTrue(payment.tipDialog.isShowing());
        StaticDeclarations.tripData.setMaxTipInPercentage(true);
        StaticDeclarations.tripData.setMaxTip(20); // 20% of 22.00 is 4.40
        app.tap("btnEnter");
        assertTrue(payment.tipDialog.isShowing());
        assertNull(app.lastToFrontSeat(3001));
        payment.etTipDialogVal.setText("$4.40");
        app.tap("btnEnter");
        assertNull(payment.tipDialog);
        assertEquals("4.40", app.lastToFrontSeat(3001).getString("tip"));

        app.tap("llCashButtonLayout");
        assertEquals("Cash", app.lastToFrontSeat(3002).getString("paymentMethod"));
        JSONObject cash = app.lastToFrontSeat(3004);
        assertFalse(cash.getBoolean("isCardPayment"));
        assertTrue(cash.getBoolean("isPaymentComplete"));
        assertEquals(26.40, cash.getDouble("owedAmount"), 0.001);
        assertEquals("Cash", cash.getString("cardType"));
        app.paymentViewClosed();

        app.fareFromFrontSeat("T2002", 5100.00, 0, false); // above what the card may spend
        app.tap("llCreditCardLayout");
        app.until(() -> app.host.find("tvIngenicoResponseTitle") != null, 60);
        assertEquals("Card Sale Failed", ((TextView) app.host.find("tvIngenicoResponseTitle")).getText().toString());
        assertEquals(StaticDeclarations.ingenicoSdk.getResponseCodeString(4940),
                ((TextView) app.host.find("tvIngenicoResponseValue")).getText().toString());
        assertSame(cash, app.lastToFrontSeat(3004));
        assertEquals(0.0, StaticDeclarations.PAID_AMOUNT, 0);
        app.tap("btnIngenicoOk");

        app.tap("btnSplitPayment");
        ((TextView) app.host.find("et_amount_to_charge")).setText("5100.01");
        app.tap("charge_amount_btn_ok_dialog");
        assertEquals(0.0, StaticDeclarations.AMOUNT_TO_CHARGE, 0);
        assertFalse(StaticDeclarations.IS_CREDIT_CARD_REQUEST);
        assertFalse(MainActivity.getInstance().swipeOverlay.isShown());
    }
}

package ralleren.bsd.backseat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;

/** A8: the trip's payment on TripPaymentFragment (tip, credit through the reader, signature, receipt), then its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TripPaymentTest {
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
    public void tipThenCardSaleThenSignatureAndReceipt() throws Exception {
        app.fareFromFrontSeat("T1001", 20.00, 2.00, true);
        assertTrue(app.host.find("rlTipLayout").isShown());
        app.tap("llBtnTip1"); // 15% of 22.00
        assertEquals("3.30", app.lastToFrontSeat(3001).getString("tip"));
        app.tap("llCreditCardLayout");
        app.until(() -> app.host.front() instanceof CaptureSignature, 60);
        assertEquals("Credit", app.lastToFrontSeat(3002).getString("paymentMethod"));
        JSONObject payment = app.lastToFrontSeat(3004);
        assertTrue(payment.getBoolean("isCardPayment"));
        assertTrue(payment.getBoolean("isPaymentComplete"));
        assertEquals(25.30, payment.getDouble("amountPaid"), 0.001);
        assertEquals("VISA", payment.getString("cardType"));
        JSONObject sale = app.lastToFrontSeat(3005);
        assertEquals(payment.getString("transactionID"), sale.getString("transactionId"));
        assertTrue(sale.getString("cardNum").endsWith("1111"));
        app.until(() -> app.backOfficeLog.toString().contains("SDPerformPayment"), 30);
        String performPayment = app.backOfficeLog.toString().split("SDPerformPayment")[1];
        assertTrue(performPayment.contains("T1001") && performPayment.contains("25.30"));

        View pad = app.host.find("signaturePad");
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 60, 0));
        app.tap("btnDone");
        app.until(() -> app.host.front() instanceof ReceiptActivity, 30);
        assertEquals("T1001", app.host.front().getIntent().getStringExtra("confirmationNumber"));
        assertEquals("25.30", app.host.front().getIntent().getStringExtra("totalFare"));
    }
}

package ralleren.bsd.backseat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ralleren.bsd.backseat.PaymentRig;
import ralleren.bsd.backseat.activities.ReceiptActivity;

/**
 * A prepaid ride card's balance is asked for from the card-type screen (program, passenger
 * count, card read by the reader, inquiry), then the card pays the trip (sale) on the payment screen;
 * the next trip starts with nothing paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PrepaidCardTest {
    private final PaymentRig rig = new PaymentRig();

    @Before
    public void setUp() throws Exception {
        System.setProperty("mpos.reader.card", "6001000000000001=3012"); // City Ride, balance 25.00 in the stand-in's data
        rig.pairReader(true);
        rig.start();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void inquiryFromCardTypeScreenThenSaleOnPaymentScreen() throws Exception {
        rig.tap("btn_check_card_balance");
        rig.until(() -> CardTypeFragment.getInstance().isResumed());
        // a finger held on an icon only reads it out; the program is taken by a tap
        View cityRide = rig.view("ivCityRide");
        long t = SystemClock.uptimeMillis();
        cityRide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        rig.host.turn(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        cityRide.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        rig.host.turn(Duration.ofMillis(200));
        assertNull(rig.host.find("btnPassenger2"));
        rig.tap("ivCityRide");
        rig.tap("btnPassenger2");
        JSONObject inquiry = rig.awaitSent(3007, "cardNumber", "6001000000000001");
        assertTrue(inquiry.getBoolean("cardResponse"));
        assertEquals(25.00, inquiry.getDouble("cardbalance"), 0.001);
        assertEquals(20.00, inquiry.getDouble("maxCharge"), 0.001);
        assertTrue(rig.received("Process_Inquiry").contains("\"PassengerCount\":\"2\""));

        rig.fare("{fare: 15.0, extras: 1.0, tip: 0, paymentMethod: 'Credit', ConfirmationNo: 'T3001', isTiApplicable: false}");
        assertTrue(rig.view("llPrepaidCreditCardLayout").isShown());
        rig.tap("llPrepaidCreditCardLayout");
        rig.until(() -> rig.host.front() instanceof ReceiptActivity);
        JSONObject sale = rig.awaitSent(3013, "isSuccess", "true");
        assertEquals(16.00, sale.getDouble("paidAmount"), 0.001);
        assertEquals("6001000000000001", sale.getString("cardNo"));
        assertEquals("9.00", rig.host.front().getIntent().getStringExtra("cardBalance"));
        assertTrue(rig.received("SDPerformPayment").contains("\"Amount\":\"16.00\""));

        rig.fare("{fare: 28.0, extras: 2.4, tip: 0, paymentMethod: 'Credit', ConfirmationNo: 'T3002', isTiApplicable: false}");
        assertEquals("$0.00", TripDetailFragment.getInstance().tvTripDetailAmountPaidVal.getText().toString());
        assertFalse(TripDetailFragment.getInstance().tvTripDetailInquiryResponse.isShown()); // the card's inquiry stayed with its trip
    }
}

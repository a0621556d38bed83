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

import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;

/**
 * A9: a prepaid ride card's balance is asked for from the card-type screen (program, passenger
 * count, card read by the reader, inquiry), then the card pays the trip (sale) on the payment screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PrepaidCardTest {
    private PaymentHost app;

    @Before
    public void setUp() throws Exception {
        System.setProperty("mpos.reader.card", "6001000000000001=3012"); // City Ride, balance 25.00 in the stand-in's data
        app = new PaymentHost();
        app.start();
    }

    @After
    public void tearDown() {
        app.stop();
        System.clearProperty("mpos.reader.card");
    }

    @Test
    public void inquiryFromCardTypeScreenThenSaleOnPaymentScreen() throws Exception {
        app.tap("btn_check_card_balance");
        app.until(() -> CardTypeFragment.getInstance().isResumed(), 30);
        app.tap("ivCityRide");
        app.tap("btnPassenger2");
        app.until(() -> app.lastToFrontSeat(3007) != null, 60);
        JSONObject inquiry = app.lastToFrontSeat(3007);
        assertTrue(inquiry.getBoolean("cardResponse"));
        assertEquals("6001000000000001", inquiry.getString("cardNumber"));
        assertEquals(25.00, inquiry.getDouble("cardbalance"), 0.001);
        assertEquals(20.00, inquiry.getDouble("maxCharge"), 0.001);
        String inquiryRequest = app.backOfficeLog.toString().split("Process_Inquiry")[1];
        assertTrue(inquiryRequest.contains("\"PassengerCount\":\"2\""));

        app.fareFromFrontSeat("T3001", 15.00, 1.00, false);
        assertTrue(app.host.find("llPrepaidCreditCardLayout").isShown());
        app.tap("llPrepaidCreditCardLayout");
        app.until(() -> app.host.front() instanceof ReceiptActivity, 60);
        JSONObject sale = app.lastToFrontSeat(3013);
        assertTrue(sale.getBoolean("isSuccess"));
        assertEquals(16.00, sale.getDouble("paidAmount"), 0.001);
        assertEquals("6001000000000001", sale.getString("cardNo"));
        assertEquals("9.00", app.host.front().getIntent().getStringExtra("cardBalance"));
        app.until(() -> app.backOfficeLog.toString().contains("SDPerformPayment"), 30);
        assertTrue(app.backOfficeLog.toString().split("SDPerformPayment")[1].contains("\"Amount\":\"16.00\""));
    }
}

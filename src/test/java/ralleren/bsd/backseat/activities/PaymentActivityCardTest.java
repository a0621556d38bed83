package ralleren.bsd.backseat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ralleren.bsd.backseat.PaymentRig;
import ralleren.bsd.backseat.common.StaticDeclarations;

/** Payment by card: the front seat's swipe request and a credit sale through the reader on the accessible payment screen. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityCardTest {

    private final PaymentRig rig = new PaymentRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void swipeRequestReadsTheCardAndTheCreditSaleThroughTheReaderEndsOnTheReceipt() throws Exception {
        System.setProperty("mpos.reader.card", "4111111111111111=3012=debit"); // its chip holds two applications
        rig.pairReader(true); // the reader chosen before: the app connects it once the front seat is there
        rig.start();
        rig.awaitSent(3008, "swiperStatus", "Swiper ready");

        rig.longPress("btn_emergency_call");
        rig.fare("{fare: 20.0, extras: 2.0, tip: 3.0, surcharge: 0, discount: 0, total: 25.0, paymentMethod: 'Credit', ConfirmationNo: 'C1003'}");
        assertTrue(rig.host.front() instanceof PaymentActivity);

        // the front seat asks for the card: the reader reads it, the front seat gets its number
        rig.dim(2013, new JSONObject("{isReqToSwipeCard: true, DIM_IMEI: '35000001'}"));
        assertEquals("4111111111111111", rig.awaitSent(3007, "responseMessage", "Card read").getString("cardNumber"));

        // next, credit chosen, then pressed: the first press renews the reader's session, the second one charges 25.00
        // once the passenger has picked the chip's application
        rig.longPress("btnNext");
        rig.tap("buttonCredit");
        rig.longPress("buttonCredit");
        rig.host.turn(Duration.ofMillis(1000));
        rig.longPress("buttonCredit");
        rig.until(() -> rig.host.find("tvApplicationName") != null);
        rig.tap("tvApplicationName"); // the first row
        rig.host.turn(Duration.ofMillis(1500));
        assertTrue(rig.awaitSent(3005, "cardNum", "************1111").getString("authCode").matches("\\d{6}"));
        assertTrue(rig.host.front() instanceof ReceiptActivity);
        assertEquals("$25.00", rig.text("tvReceiptTotalVal"));
        // the chip card was inserted: the passenger is told to remove it
        assertTrue(shadowOf(StaticDeclarations.textToSpeech).getSpokenTextList().contains("please remove card"));
    }
}

package ralleren.bsd.backseat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralleren.bsd.backseat.PaymentRig;

/** The accessible payment screen, from the front seat's fare to the receipt. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    private final PaymentRig rig = new PaymentRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void fareFromTheFrontSeatIsTippedByKeypadWithPromoAndPaidInCashThenTheReceiptShowsTheTotal() throws Exception {
        rig.start();
        // the passenger turns the accessibility mode on (long press on the emergency button)
        rig.longPress("btn_emergency_call");
        rig.fare("{fare: 20.0, extras: 2.0, tip: 0, surcharge: 0, discount: 0, total: 22.0, paymentMethod: 'Cash', ConfirmationNo: 'C1001'}");
        assertTrue(rig.host.front() instanceof PaymentActivity);
        assertEquals("$22.00", rig.text("tvTotalAmountVal1"));

        // in accessibility mode a long press acts: the tip keypad, 5 0 0, enter
        rig.longPress("etTipVal");
        for (String key : new String[]{"btn5", "btnZero", "btnZero", "btnEnter"})
            rig.longPress(key);
        assertEquals("$5.00", rig.text("etTipVal"));
        assertEquals("$27.00", rig.text("tvTotalAmountVal1"));
        // each character is typed twice: once to hear it, once to enter it
        TextView promo = (TextView) rig.view("etPromoCodeVal");
        for (char c : "SAVE5".toCharArray()) {
            promo.append(String.valueOf(c));
            promo.append(String.valueOf(c));
        }
        rig.awaitSent(3001, "tip", "5.00");
        rig.awaitSent(3003, "PromoCode", "SAVE5");

        rig.longPress("btnNext");
        rig.longPress("buttonCash");
        rig.longPress("btnProcessPayment");
        rig.awaitSent(3002, "paymentMethod", "Cash");
        rig.awaitSent(3004, "paymentprocessingreq", "");

        rig.dim(2003, new JSONObject("{isPaymentSuccessful: true}"));
        assertTrue(rig.host.front() instanceof ReceiptActivity);
        assertEquals("$27.00", rig.text("tvReceiptTotalVal"));
        // leaving the receipt screen sends the receipt and closes it, in accessibility mode too
        rig.host.activities.get(rig.host.activities.size() - 1).userLeaving();
        assertTrue(rig.host.front().isFinishing());
    }
}

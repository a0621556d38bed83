/*
 * Covers the PCL card terminal in three tests. One drives the app through PaymentRig: the
 * terminal's bond state switches StaticDeclarations.IS_PCL_SWIPER_CONNECTED and sends a 3008
 * status message, and a card sale settles the trip. Another builds a nested BER-TLV sale result in
 * hex with the local tlv and hex helpers and checks the JSON that TLV.decryptHexadecimal makes
 * from it. The last checks the bytes TLV.getByte builds for a cardholder name too long for a
 * one-byte length.
 */
package ralleren.bsd.backseat.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import ralleren.bsd.backseat.PaymentRig;
import ralleren.bsd.backseat.common.StaticDeclarations;

/** The PCL terminal paired with the tablet takes the card sale; its TLV result pays the trip. */
@RunWith(RobolectricTestRunner.class)
public class PclTerminalTest {

    private final PaymentRig rig = new PaymentRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void pairedTerminalReportsItsStateAndItsSaleResultPaysTheTrip() throws Exception {
        // the terminal paired with the tablet and made the app's companion (AppHost's settings)
        System.setProperty("bonded", "Terminal-0066@00:11:22:33:44:66");
        System.setProperty("pcl.companion", "00:11:22:33:44:66");
        rig.start();
        assertTrue(StaticDeclarations.IS_PCL_SWIPER_CONNECTED);
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice terminal = adapter.getRemoteDevice("00:11:22:33:44:66");

        // the terminal's state follows its pairing, through the service's broadcasts
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        rig.host.turn(Duration.ofMillis(300));
        assertFalse(StaticDeclarations.IS_PCL_SWIPER_CONNECTED);
        rig.awaitSent(3008, "swiperStatus", "Swiper not connected");
        shadowOf(adapter).setBondedDevices(Collections.singleton(terminal));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        rig.host.turn(Duration.ofMillis(300));
        assertTrue(StaticDeclarations.IS_PCL_SWIPER_CONNECTED);

        // the fare, the payment screen, a 15% tip, the card: the sale of 25.30 goes to the terminal
        rig.fare("{fare: 20.0, extras: 2.0, tip: 0, surcharge: 0, discount: 0, total: 22.0, paymentMethod: 'Credit', ConfirmationNo: 'C1002'}");
        rig.tap("llBtnTip1");
        rig.tap("llCreditCardLayout");
        rig.host.turn(Duration.ofMillis(1500));
        // The whole 25.30 is recorded as paid and nothing stays due, so the terminal's result
        // settled the trip in full.
        assertEquals(25.30, StaticDeclarations.PAID_AMOUNT, 0.001);
        assertEquals(0.0, StaticDeclarations.DUE_AMOUNT, 0.001);
        assertEquals("411111******1111", StaticDeclarations.tripData.getCardNumber());
        assertTrue(StaticDeclarations.tripData.getAuthCode().matches("\\d{6}"));
        assertEquals("1", StaticDeclarations.transactionID);
    }

    @Test
    public void saleResultDecodesToTheFieldsThePaymentScreenReads() throws Exception {
        // 130 asterisks, which is over 127 bytes, so this field takes the long-form length 81 82.
        String receipt = new String(new char[130]).replace('\0', '*');
        // Everything sits inside an FD field. The assertions below show the decoding: single bytes
        // turn into decimal text (0A becomes "10", 01 02 becomes "12"), digit fields such as 9A
        // stay as they are, and ASCII fields come back as text.
        String result = tlv("FD", tlv("DC", "0A") + tlv("9A", "261218") + tlv("9F21", "101500") + tlv("DE", "0102")
                + tlv("DFFF02", "01") + tlv("DFFF07", hex("44556600")) + tlv("DFFF2C", hex("APPROVED"))
                + tlv("9F02", "000000002700") + tlv("DFFF20", "000000002000") + tlv("DFFF21", "000000000500")
                + tlv("9F39", "05") + tlv("DF5A", hex("411111******1111")) + tlv("DFFF2D", hex("012345"))
                + tlv("DFFF04", hex(receipt)) + tlv("DFFF29", "0102"));

        JSONObject json = new TLV().decryptHexadecimal(result);

        assertEquals(1, json.getInt("DFFF02"));
        assertEquals("12", json.getString("DE"));
        assertEquals("10", json.getString("DC"));
        // Amounts are twelve decimal digits in cents: 000000002700 is 2700, and dividing by 100
        // gives 27.00.
        assertEquals(27.00, json.getDouble("9F02") / 100, 0.001);
        assertEquals(20.00, json.getDouble("DFFF20") / 100, 0.001);
        assertEquals(5.00, json.getDouble("DFFF21") / 100, 0.001);
        assertEquals("411111******1111", json.getString("DF5A"));
        assertEquals("012345", json.getString("DFFF2D"));
        assertEquals("APPROVED", json.getString("DFFF2C"));
        assertEquals("44556600", json.getString("DFFF07"));
        assertEquals(receipt, json.getString("DFFF04"));
        assertEquals("12", json.getString("DFFF29"));
        assertEquals("261218", json.getString("9A"));
    }

    @Test
    public void requestWithALongNameKeepsItsBytesAndLongFormLengths() {
        TLV tlv = new TLV();
        // Cleared before adding, so the request holds only this field.
        tlv.clear();
        // "Zoë " plus 200 'x' characters. With UTF-8 as the default charset that is 205 bytes,
        // because ë takes two. That forces the long form for the field (81 CD) and for the FC
        // envelope around it (81 D2).
        String name = "Zo\u00EB " + new String(new char[200]).replace('\0', 'x');
        tlv.addTAG(tlv.CARDHOLDER_NAME, name);
        byte[] request = tlv.getByte();
        tlv.clear();

        StringBuilder value = new StringBuilder(), sent = new StringBuilder();
        // The expected value is hex from the same default-charset getBytes(), so the check holds
        // whatever that charset is.
        for (byte b : name.getBytes()) value.append(String.format("%02X", b & 0xFF));
        for (byte b : request) sent.append(String.format("%02X", b & 0xFF));
        assertEquals(tlv("FC", tlv("DFFF30", value.toString())), sent.toString());
    }

    /** A BER-TLV field: the tag, its length (long form from 128 bytes), its value, in hex. */
    private static String tlv(String tag, String valueHex) {
        // The length counts bytes, so it is half the number of hex digits. Above 127 it gets an 81
        // prefix and one length byte, which holds at most 255. For example, 130 bytes becomes
        // "8182".
        int length = valueHex.length() / 2;
        return tag + (length > 127 ? "81" : "") + String.format("%02X", length) + valueHex;
    }

    /**
     * Each ASCII byte becomes two uppercase hex digits, so "012345" becomes "303132333435".
     */
    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII))
            out.append(String.format("%02X", b));
        return out.toString();
    }
}

package ralleren.bsd.backseat.classes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the payment screen rests on: the card brand from a masked card number and tips cut
 * down to cents.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void cardBrandComesFromTheLeadingDigitsOfAMaskedNumber() {
        assertEquals("VISA", CreditCardType.determineCreditCardType("476173******0010").getFullName());
        assertEquals("MasterCard", CreditCardType.determineCreditCardType("541333******0011").getFullName());
        assertEquals("MasterCard", CreditCardType.determineCreditCardType("2223 00** **** 0010").getFullName());
        assertEquals("AmericanExpress", CreditCardType.determineCreditCardType("3714*****8431").getFullName());
        assertEquals("Discover", CreditCardType.determineCreditCardType("6011********0004").getFullName());
        assertEquals("JCB", CreditCardType.determineCreditCardType("3530********0009").getFullName());
        assertEquals("Diners", CreditCardType.determineCreditCardType("3056*****5904").getFullName());
        assertEquals("Unknown", CreditCardType.determineCreditCardType("****1234").getFullName());
    }

    @Test
    public void amountsAreCutDownToCentsAndBadNumbersFallBack() {
        assertEquals(1.64, Utils.roundDownDecimalFormatter(10.99 * 15 / 100), 0);
        assertEquals(2.3, Utils.roundDownDecimalFormatter(2.3), 0);
        assertEquals(12.5, Utils.tryParseDouble(" 12.5", 0.0), 0);
        assertEquals(0.0, Utils.tryParseDouble("", 0.0), 0);
    }
}

package ralleren.bsd.backseat.classes;

/**
 * The card brand told by the leading digits (issuer number ranges) of a card number, masked or not.
 */
public enum CreditCardType {

    VISA("VISA"),
    MASTERCARD("MasterCard"),
    AMEX("AmericanExpress"),
    DISCOVER("Discover"),
    JCB("JCB"),
    DINERS("Diners"),
    MAESTRO("Maestro"),
    UNKNOWN("Unknown");

    private final String fullName;

    CreditCardType(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * @param maskedPan the card number as the reader gives it, e.g. "541333******0011"
     */
    public static CreditCardType determineCreditCardType(String maskedPan) {
        String digits = maskedPan == null ? "" : maskedPan.trim().replaceAll("^(\\d*).*$", "$1");
        if (digits.isEmpty()) {
            return UNKNOWN;
        }
        int p2 = prefix(digits, 2), p3 = prefix(digits, 3), p4 = prefix(digits, 4), p6 = prefix(digits, 6);
        if (digits.startsWith("4")) return VISA;
        if (p2 == 34 || p2 == 37) return AMEX;
        if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720)) return MASTERCARD;
        if (p4 == 6011 || p2 == 65 || (p3 >= 644 && p3 <= 649) || (p6 >= 622126 && p6 <= 622925)) return DISCOVER;
        if (p4 >= 3528 && p4 <= 3589) return JCB;
        if ((p3 >= 300 && p3 <= 305) || p4 == 3095 || p2 == 36 || p2 == 38 || p2 == 39) return DINERS;
        if (p2 == 50 || (p2 >= 56 && p2 <= 69)) return MAESTRO;
        return UNKNOWN;
    }

    // the first n digits as a number, or -1 when fewer are known
    private static int prefix(String digits, int n) {
        return digits.length() >= n ? Integer.parseInt(digits.substring(0, n)) : -1;
    }
}

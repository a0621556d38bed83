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
        int firstTwo = prefix(digits, 2);
        int firstThree = prefix(digits, 3);
        int firstFour = prefix(digits, 4);
        int firstSix = prefix(digits, 6);
        if (digits.startsWith("4")) {
            return VISA;
        }
        if (firstTwo == 34 || firstTwo == 37) {
            return AMEX;
        }
        if ((firstTwo >= 51 && firstTwo <= 55) || (firstFour >= 2221 && firstFour <= 2720)) {
            return MASTERCARD;
        }
        if (firstFour == 6011 || firstTwo == 65 || (firstThree >= 644 && firstThree <= 649) || (firstSix >= 622126 && firstSix <= 622925)) {
            return DISCOVER;
        }
        if (firstFour >= 3528 && firstFour <= 3589) {
            return JCB;
        }
        if ((firstThree >= 300 && firstThree <= 305) || firstFour == 3095 || firstTwo == 36 || firstTwo == 38 || firstTwo == 39) {
            return DINERS;
        }
        if (firstTwo == 50 || (firstTwo >= 56 && firstTwo <= 69)) {
            return MAESTRO;
        }
        return UNKNOWN;
    }

    // the first n digits as a number, or -1 when fewer are known
    private static int prefix(String digits, int n) {
        return digits.length() >= n ? Integer.parseInt(digits.substring(0, n)) : -1;
    }
}

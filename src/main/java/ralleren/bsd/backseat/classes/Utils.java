package ralleren.bsd.backseat.classes;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers of the payment screen.
 */
public class Utils {

    public static double tryParseDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Cuts an amount down to whole cents (a tip of 1.6485 shows as 1.64, never rounded up).
     */
    public static double roundDownDecimalFormatter(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.DOWN).doubleValue();
    }
}

package com.valnetia.roamreaderunifiedapi.utils;

/**
 * Hex text conversions.
 */
public final class HexUtils {

    private HexUtils() {
    }

    /**
     * @param hex text of hex digit pairs, e.g. "3B34"
     * @return the characters the pairs stand for, e.g. ";4"; a trailing odd digit is ignored
     * @throws NumberFormatException if a pair is no hex number
     */
    public static String convertHexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }
}

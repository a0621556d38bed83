/*
 * Static helpers that convert between hex text, byte arrays and strings, used to build outgoing
 * commands and to render replies and progress codes as upper-case hex.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.support.annotation.Nullable;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

final class ByteUtils {
    /**
     * Returns null for null input, odd length or any non-hex character, and an empty list for an
     * empty string. Each pair becomes high nibble times 16 plus low nibble, so "0A1f" gives 0x0A
     * and 0x1F, and "FF" gives 255, stored as byte -1.
     */
    @Nullable
    static List<Byte> hexStringToBytes(String s) {
        if (s == null) {
            return null;
        } else if (s.length() % 2 != 0) {
            return null;
        } else {
            List<Byte> arr = new ArrayList<>();
            int count = s.length() / 2;

            for (int i = 0; i < count; ++i) {
                char high = s.charAt(i * 2);
                char low = s.charAt(i * 2 + 1);
                byte h = hexCharToNibble(high);
                byte l = hexCharToNibble(low);
                if (h >= 0 && l >= 0) {
                    arr.add((byte) ((h << 4) + l));
                } else {
                    return null;
                }
            }

            return arr;
        }
    }

    static String bytesToString(byte[] b) {
        // Decodes with the platform default charset; null or empty input gives null.
        return b != null && b.length > 0 ? new String(b, 0, b.length) : null;
    }

    static String bytesToHex(byte[] response) {
        StringBuilder sbFinal = new StringBuilder();

        try {
            for (byte element : response) {
                // The mask forces four hex digits, so dropping two always leaves exactly two. Byte
                // -1 becomes 0xFFFF, "ffff", then "ff"; byte 0x0A becomes 0xFF0A, then "0a". A
                // null array throws inside the loop, and the catch returns an empty string.
                String hex = Integer.toHexString('\uff00' | element & 255).substring(2);
                if (hex.length() < 2) {
                    hex = "0".concat(String.valueOf(hex));
                }

                sbFinal.append(hex);
            }

            return sbFinal.toString().toUpperCase();
        } catch (Exception e) {
            LogUtils.write("ByteUtil", e);
            return "";
        }
    }

    // Strips leading and trailing zero bytes; returns null when nothing but zeros remains.
    static byte[] trimZeroBytes(byte[] b) {
        // For {0, 5, 0, 7, 0} the scans stop at index 3 from the end and index 1 from the start,
        // so three bytes {5, 0, 7} are copied; interior zeros are kept.
        int startIndex = 0;
        if (b != null && b.length > 0) {
            int last1;
            for (last1 = b.length - 1; last1 >= 0 && b[last1] == 0; --last1) {}

            while (startIndex <= last1 && b[startIndex] == 0) {
                ++startIndex;
            }

            if (last1 < 0 && startIndex > last1) {
                return null;
            } else {
                if (last1 < 0) {
                    last1 = b.length - 1;
                } else if (startIndex > last1) {
                    startIndex = 0;
                }

                int newSize = last1 - startIndex + 1;
                byte[] newBytes = new byte[newSize];
                System.arraycopy(b, startIndex, newBytes, 0, newSize);
                return newBytes;
            }
        } else {
            return null;
        }
    }

    /**
     * Accepts 0-9, a-f and A-F and returns -1 for anything else, which hexStringToBytes treats as
     * a reason to reject the whole string.
     */
    private static byte hexCharToNibble(char c) {
        if (c >= 48 && c <= 57) {
            return (byte) (c - 48);
        } else if (c >= 97 && c <= 'f') {
            return (byte) (c - 97 + 10);
        } else {
            return c >= 65 && c <= 70 ? (byte) (c - 65 + 10) : -1;
        }
    }
}

/*
 * Base for parsed card track data. Subclasses fill the protected fields from regex groups in their
 * constructors, and this class derives the last four digits and a masked account number from them;
 * rawData is fixed at construction.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.regex.Matcher;

abstract class TrackData implements Serializable {
    private final String rawData;
    protected String lastName;
    protected String accountNumber;
    protected String firstName;
    protected String expirationDate;
    protected String serviceCode;

    /**
     * Returns null instead of throwing when the pattern has fewer groups than requested; with five
     * groups, asking for 6 gives null.
     */
    protected static String getGroup(Matcher m, int group) {
        return m.groupCount() > group - 1 ? m.group(group) : null;
    }

    protected TrackData(String rawData) {
        this.rawData = rawData;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getAccountNumber() {
        return this.accountNumber;
    }

    public String getLastFour() {
        // Empty unless the number has more than four characters; "1234567890123456" gives "3456",
        // while a four-digit number gives "".
        String lastFour = "";
        if (this.accountNumber != null && this.accountNumber.length() > 4) {
            lastFour = this.accountNumber.substring(this.accountNumber.length() - 4);
        }

        return lastFour;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getExpirationDate() {
        return this.expirationDate;
    }

    public String getMaskedNumber() {
        // Keeps the first six and last four characters and puts a star in place of each one
        // between, so 16 digits give six stars and 11 give one; ten or fewer give an empty string.
        String maskedNumber = "";
        if (this.accountNumber != null && this.accountNumber.length() > 10) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.accountNumber.substring(0, 6));

            for (int i = 0; i < this.accountNumber.length() - 10; ++i) {
                sb.append("*");
            }

            sb.append(this.accountNumber.substring(this.accountNumber.length() - 4));
            maskedNumber = sb.toString();
        }

        return maskedNumber;
    }

    public String getRawData() {
        return this.rawData;
    }

    @Override
    public String toString() {
        // Joins the fields with ':' and leaves out the service code.
        return "Track1Data:" + this.getRawData() + ":" + this.getLastName() + ":" + this.getFirstName() + ":" + this.getAccountNumber() + ":" + this.getExpirationDate();
    }

    // Walks the hex string byte by byte and substitutes every "00" pair with the given replacement.
    protected static String replaceNullBytes(String input, String replacement) {
        if (TextUtils.isEmpty(input)) {
            return null;
        } else {
            StringBuilder output = new StringBuilder();

            // Stepping by two keeps pairs on even offsets, so "A00A" stays unchanged, and a
            // trailing odd character is dropped: "0A00B" with "30" gives "0A30". Null or empty
            // input gives null.
            for (int i = 0; i < input.length() - 1; i += 2) {
                String currentHex = input.substring(i, i + 2);
                if (currentHex.equals("00")) {
                    currentHex = replacement;
                }

                output.append(currentHex);
            }

            return output.toString();
        }
    }
}

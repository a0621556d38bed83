/*
 * Parses track text supplied as hex into an account number, expiration date and service code,
 * leaving both name fields empty; parse returns null only for null or empty input.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Track1Data extends TrackData {
    /**
     * Group 1 is the whole ';...?' section, 2 the account number of 1 to 19 digits, 3 four
     * expiration digits and 4 three service-code digits; the leading and trailing .* let other
     * text surround it.
     */
    private static final Pattern TRACK1_PATTERN = Pattern.compile(".*[\\t\\n\\r ]?(;([0-9]{1,19})=([0-9]{4})([0-9]{3})(.*)\\?).*");

    static com.valnetia.roamreaderunifiedapi.emvreaders.Track1Data parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        } else {
            // The regex runs on the result of HexUtils.convertHexToString. For example,
            // ";1234567890123456=2512101?" gives account 1234567890123456, expiration 2512 and
            // service 101; with no match, rawData and every field are empty.
            String paddedHexData = TrackData.replaceNullBytes(data, "30");
            String finalHexData = HexUtils.convertHexToString(paddedHexData);
            Matcher m = TRACK1_PATTERN.matcher(finalHexData);
            String match = m.matches() ? getGroup(m, 1) : "";
            return new com.valnetia.roamreaderunifiedapi.emvreaders.Track1Data(match, m);
        }
    }

    private Track1Data(String rawData, Matcher m) {
        super(rawData);
        if (m.matches()) {
            this.lastName = "";
            this.accountNumber = getGroup(m, 2);
            this.firstName = "";
            this.expirationDate = getGroup(m, 3);
            this.serviceCode = getGroup(m, 4);
        } else {
            this.lastName = "";
            this.accountNumber = "";
            this.firstName = "";
            this.expirationDate = "";
            this.serviceCode = "";
        }

    }
}

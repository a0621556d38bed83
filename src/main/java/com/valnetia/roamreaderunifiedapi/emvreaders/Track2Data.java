/*
 * Parses track text that uses a 'D' separator into an account number, expiration date and service
 * code. The names are always empty, and a non-match leaves rawData and every field empty.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Track2Data extends TrackData {
    /**
     * matches() requires the whole input to fit, so group 1 equals the input.
     * "1234567890123456D2512101000" gives account 1234567890123456, expiration 2512 and service
     * 101; a lowercase d does not match.
     */
    private static final Pattern TRACK2_PATTERN = Pattern.compile("(([0-9]{1,19})D([0-9]{4})([0-9]{3})(.*))");

    static com.valnetia.roamreaderunifiedapi.emvreaders.Track2Data parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        } else {
            Matcher m = TRACK2_PATTERN.matcher(data);
            String match = m.matches() ? getGroup(m, 1) : "";
            return new com.valnetia.roamreaderunifiedapi.emvreaders.Track2Data(match, m);
        }
    }

    private Track2Data(String rawData, Matcher m) {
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

/*
 * Parses a certificate description string of the form common name;oid;date into three immutable
 * fields and prints them back as a JSON object. The constructor walks the string one segment at a
 * time with indexOf(';'). A missing or empty segment becomes null, and anything after the third
 * ';' is ignored.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateInfo implements Serializable {

    /**
     * JSON keys for toString; a null field is left out rather than written as null.
     */
    public static final String COMMON_NAME = "common_name";
    public static final String OID = "oid";
    public static final String DATE = "date";

    private static final String logTag = "CertificateInfo";

    public final String commonName;
    public final String oid;
    public final String date;

    public static CertificateInfo newInstance(String certificate) {
        return new CertificateInfo(certificate);
    }

    /**
     * certificate must be non-null, since length() is called on it first. Example: for CN;;Y the
     * first ';' sits at 2, giving commonName CN. The oid search from 3 finds ';' at 3, so end
     * equals start and oid is null. The date search from 4 finds none, so end becomes the length 5
     * and date is Y.
     */
    private CertificateInfo(String certificate) {
        int start;
        int end;
        int certificateLength = certificate.length();
        // common name
        start = 0;
        end = certificate.indexOf(";");
        if (end == -1) {
            end = certificateLength;
        }
        if (end > start) {
            String certificate_common_name = certificate.substring(start, end);
            if (certificate_common_name.isEmpty()) {
                certificate_common_name = null;
            }
            commonName = certificate_common_name;
        } else {
            commonName = null;
        }
        // oid
        start = end + 1;
        // When the previous search ran off the end, start is length + 1 and indexOf returns -1.
        // end then falls back to the length, the end > start test fails and the field becomes
        // null; input CN alone gives null oid and date.
        end = certificate.indexOf(";", start);
        if (end == -1) {
            end = certificateLength;
        }
        if (end > start) {
            String certificate_oid = certificate.substring(start, end);
            if (certificate_oid.isEmpty()) {
                certificate_oid = null;
            }
            oid = certificate_oid;
        } else {
            oid = null;
        }
        // date
        start = end + 1;
        end = certificate.indexOf(";", start);
        if (end == -1) {
            end = certificateLength;
        }
        if (end > start) {
            String certificate_date = certificate.substring(start, end);
            if (certificate_date.isEmpty()) {
                certificate_date = null;
            }
            date = certificate_date;
        } else {
            date = null;
        }
    }

    /**
     * Requires the exact class, then compares all three parsed fields, with null equal only to
     * null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CertificateInfo that = (CertificateInfo) o;
        if (commonName != null ? !commonName.equals(that.commonName) : that.commonName != null)
            return false;
        if (oid != null ? !oid.equals(that.oid) : that.oid != null) return false;
        return date != null ? date.equals(that.date) : that.date == null;

    }

    @Override
    public int hashCode() {
        int result = commonName != null ? commonName.hashCode() : 0;
        result = 31 * result + (oid != null ? oid.hashCode() : 0);
        result = 31 * result + (date != null ? date.hashCode() : 0);
        return result;
    }

    /**
     * CertificateFilesVersionInfo parses this output back with new JSONObject, so it has to stay a
     * JSON object.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            if (commonName != null) {
                json.put(COMMON_NAME, commonName);
            }
            if (oid != null) {
                json.put(OID, oid);
            }
            if (date != null) {
                json.put(DATE, date);
            }
        } catch (JSONException e) {
            LogUtils.write(logTag, e);
        }
        return json.toString();
    }
}

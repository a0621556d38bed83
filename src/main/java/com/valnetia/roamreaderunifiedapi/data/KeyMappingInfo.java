/*
 * Parses a key mapping record, received as bytes, into a list of DUKPT key entries and a list of
 * 3DES key entries. The constructor decodes the bytes with the platform default charset and takes
 * the text of every [...] group. A group goes to the DUKPT parser when it contains ksn in any
 * case, and to the 3DES parser otherwise. Each parser pulls tagged values out of the uppercased
 * group with look-behind patterns and keeps an entry only if it found at least one value.
 * toString, equals and hashCode then work on the two lists.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyMappingInfo {

    private static final String logTag = "KeyMappingInfo";
    /**
     * Non-greedy, so [A][B] yields the two groups A and B. Text outside brackets is skipped, and a
     * group ends at the first ], so brackets cannot nest.
     */
    private static final Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");
    /**
     * Each tag pattern captures the shortest run that follows its tag and ends just before the
     * next ';'. If no ';' follows the tag there is no match, and the field stays null.
     */
    private static final Pattern keyNamePattern = Pattern.compile("(?<=KYN:?).*?(?=;)");
    private static final Pattern ksnPattern = Pattern.compile("(?<=KSN:?).*?(?=;)");
    private static final Pattern cpdPattern = Pattern.compile("(?<=CPD:?).*?(?=;)");
    private static final Pattern kcvPattern = Pattern.compile("(?<=KCV:?).*?(?=;)");

    /**
     * Filled only by the constructor, in the order the groups appear. Both lists are assigned
     * before any parsing, so they are never null on a constructed object.
     */
    private List<DUKPTKey> dukptKeys;
    private List<ThreeDesKey> threeDesKeys;

    /**
     * Non-static, so each key instance is created inside and tied to its enclosing KeyMappingInfo,
     * which equals ignores. equals requires the exact class, so a DUKPTKey and a ThreeDesKey with
     * the same name are never equal.
     */
    class KeyBase {
        String keyName;

        public String getKeyName() {
            return keyName;
        }

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            KeyBase keyBase = (KeyBase) o;
            return keyName == null ? keyBase.keyName == null : keyName.equals(keyBase.keyName);
        }

        @Override
        public int hashCode() {
            return keyName != null ? keyName.hashCode() : 0;
        }
    }

    public class DUKPTKey extends KeyBase {
        String ksn;
        String encryptedValue;

        public String getKsn() {
            return ksn;
        }

        public String getEncryptedValue() {
            return encryptedValue;
        }

        public void setKsn(String ksn) {
            this.ksn = ksn;
        }

        public void setEncryptedValue(String encryptedValue) {
            this.encryptedValue = encryptedValue;
        }

        /**
         * True only when none of the three values was found; parseDukptKey drops such entries.
         */
        public boolean checkNull() {
            return keyName == null && ksn == null && encryptedValue == null;
        }

        /**
         * Writes the key_name, ksn and encrypted_value keys, leaving out any null value.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                if (keyName != null) {
                    json.put("key_name", keyName);
                }
                if (ksn != null) {
                    json.put("ksn", ksn);
                }
                if (encryptedValue != null) {
                    json.put("encrypted_value", encryptedValue);
                }
            } catch (JSONException e) {
                LogUtils.write(logTag, e);
            }
            return json;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            DUKPTKey dukptKey = (DUKPTKey) o;
            if (ksn == null ? dukptKey.ksn != null : !ksn.equals(dukptKey.ksn)) return false;
            return encryptedValue != null ? encryptedValue.equals(dukptKey.encryptedValue) : dukptKey.encryptedValue == null;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (ksn == null ? 0 : ksn.hashCode());
            result = 31 * result + (encryptedValue != null ? encryptedValue.hashCode() : 0);
            return result;
        }
    }

    public class ThreeDesKey extends KeyBase {

        String kcv;

        public String getKcv() {
            return kcv;
        }

        public void setKcv(String kcv) {
            this.kcv = kcv;
        }

        /**
         * Same rule with two fields: an entry is kept if either the name or the kcv was found.
         */
        public boolean checkNull() {
            return kcv == null && keyName == null;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                if (keyName != null) {
                    json.put("key_name", keyName);
                }
                if (kcv != null) {
                    json.put("kcv", kcv);
                }
            } catch (JSONException e) {
                LogUtils.write(logTag, e);
            }
            return json;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            ThreeDesKey that = (ThreeDesKey) o;
            return kcv == null ? that.kcv == null : kcv.equals(that.kcv);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (kcv == null ? 0 : kcv.hashCode());
            return result;
        }
    }

    /**
     * Example: the bytes of [KYNAB;KSN01;CPDFF;][KYNC1;KCV9A;] give one DUKPT entry and one 3DES
     * entry. The DUKPT entry has name AB, ksn 01 and encrypted value FF; the 3DES entry has name
     * C1 and kcv 9A.
     */
    public KeyMappingInfo(byte[] keyMappingData) {
        String keyMapping = new String(keyMappingData);
        dukptKeys = new ArrayList<>();
        threeDesKeys = new ArrayList<>();
        Matcher m = bracketPattern.matcher(keyMapping);
        while (m.find()) {
            String keyString = m.group(1);
            // The test is a plain substring search, so ksn appearing anywhere in the group, not
            // only as a tag, sends it to the DUKPT parser.
            if (isKsnMapping(keyString)) {
                parseDukptKey(keyString);
            } else {
                parseThreeDesKey(keyString);

            }
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this object and its
     * equals, hashCode and toString.
     */
    public List<DUKPTKey> getDukptKeyList() {
        return dukptKeys;
    }

    public List<ThreeDesKey> getThreeDesKeyList() {
        return threeDesKeys;
    }

    private boolean isKsnMapping(String keyString) {
        return keyString.toLowerCase().contains("ksn");
    }

    private void parseDukptKey(String keyString) {
        DUKPTKey dukptKey = new DUKPTKey();
        // Matching runs on the uppercased group, so the stored values come out uppercased too:
        // kynab; yields AB.
        Matcher m = keyNamePattern.matcher(keyString.toUpperCase());
        if (m.find()) {
            dukptKey.setKeyName(m.group());
        }
        m = ksnPattern.matcher(keyString.toUpperCase());
        if (m.find()) {
            dukptKey.setKsn(m.group());
        }
        // The value after the CPD tag is stored as the encrypted value.
        m = cpdPattern.matcher(keyString.toUpperCase());
        if (m.find()) {
            dukptKey.setEncryptedValue(m.group());
        }
        if (!dukptKey.checkNull()) {
            dukptKeys.add(dukptKey);
        }
    }

    private void parseThreeDesKey(String keyString) {
        ThreeDesKey threeDesKey = new ThreeDesKey();
        Matcher m = keyNamePattern.matcher(keyString.toUpperCase());
        if (m.find()) {
            threeDesKey.setKeyName(m.group());
        }
        m = kcvPattern.matcher(keyString.toUpperCase());
        if (m.find()) {
            threeDesKey.setKcv(m.group());
        }
        if (!threeDesKey.checkNull()) {
            threeDesKeys.add(threeDesKey);
        }
    }

    /**
     * An empty list leaves its key out, so a record with no entries prints {}. Each call also
     * writes the JSON through LogUtils before returning it.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        JSONArray dukptKeyArray = new JSONArray();
        JSONArray threeDesKeyArray = new JSONArray();
        try {
            if (dukptKeys.size() > 0) {
                for (DUKPTKey dukptKey : dukptKeys) {
                    dukptKeyArray.put(dukptKey.toJson());
                }
                json.put("dukpt_keys", dukptKeyArray);
            }

            if (threeDesKeys.size() > 0) {
                for (ThreeDesKey threeDesKey : threeDesKeys) {
                    threeDesKeyArray.put(threeDesKey.toJson());
                }
                json.put("3des_keys", threeDesKeyArray);
            }
        } catch (JSONException e) {
            LogUtils.write(logTag, e);
        }
        LogUtils.write(logTag, json.toString());
        return json.toString();
    }

    /**
     * Compares both lists element by element in order, so the same entries in a different order
     * are unequal. Unlike the key classes, this accepts subclasses through instanceof.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyMappingInfo)) return false;
        KeyMappingInfo that = (KeyMappingInfo) o;
        if (dukptKeys != null ? !dukptKeys.equals(that.dukptKeys) : that.dukptKeys != null) return false;
        return threeDesKeys != null ? threeDesKeys.equals(that.threeDesKeys) : that.threeDesKeys == null;
    }

    @Override
    public int hashCode() {
        int result = dukptKeys != null ? dukptKeys.hashCode() : 0;
        result = 31 * result + (threeDesKeys != null ? threeDesKeys.hashCode() : 0);
        return result;
    }
}

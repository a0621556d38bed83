/*
 * Wraps one version string with value equality and a JSON text form. Instances come only from
 * newInstance, because the constructor is private, and an empty version is turned into null on the
 * way in.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Version of one of the reader's configuration files; its text form is a JSON object.
 */
public class FileVersionInfo implements Serializable {

    public static final String VERSION = "version";

    private static final String logTag = "FileVersionInfo";

    public final String version;

    public static FileVersionInfo newInstance(String version) {
        return new FileVersionInfo(version);
    }

    private FileVersionInfo(String version) {
        // An empty string becomes null, so newInstance("") equals newInstance(null) and both print
        // as {}.
        this.version = version == null || version.isEmpty() ? null : version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileVersionInfo that = (FileVersionInfo) o;
        // Two instances match when both versions are null or both strings are equal; hashCode
        // follows the same rule and gives 0 for null.
        return version != null ? version.equals(that.version) : that.version == null;
    }

    @Override
    public int hashCode() {
        return version != null ? version.hashCode() : 0;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // A null version leaves the key out, giving "{}"; version "1.2" gives
            // {"version":"1.2"}.
            if (version != null) {
                json.put(VERSION, version);
            }
        } catch (JSONException e) {
            LogUtils.write(logTag, e);
        }
        return json.toString();
    }
}

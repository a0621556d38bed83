/*
 * Writes one string under a key in the app's shared preferences file, and logs a failure instead
 * of throwing it.
 */
package ralleren.bsd.backseat.classes;

import android.content.Context;

import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticFunctions;

/**
 * Stores a plain string setting in the app's preferences.
 */
public class PrefHelper {

    public static void set(Context context, String key, String value) {
        try {
            // apply() saves in the background, so the call returns before the value reaches disk.
            AppSharedPreferences.getPreferences(context).edit().putString(key, value).apply();
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("PrefHelper", "[Exception in PrefHelper:set] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }
}

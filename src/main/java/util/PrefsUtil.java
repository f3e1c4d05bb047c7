/*
 * Reads and writes int and boolean values in a single private SharedPreferences file named
 * weather, and tolerates a null Context.
 */
package util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
    private static String PREFS_NAME = "weather";
    /**
     * Returns 0 both for a missing key and for a null context, so callers cannot tell those cases
     * from a stored 0.
     */
    public static int getInt(Context context, String key) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return preferences.getInt(key, 0);
        }
        return 0;
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return preferences.getBoolean(key, defValue);
        }
        return defValue;
    }

    /**
     * A null context makes the write a no-op; apply() updates the in-memory values at once and
     * saves to disk in the background, with no result reported.
     */
    public static void putInt(Context context, String key, int value) {
        if (context != null) {
            SharedPreferences config
                    = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            @SuppressLint("CommitPrefEdits")
            SharedPreferences.Editor editor = config.edit();
            editor.putInt(key, value);
            editor.apply();
        }

    }

    /**
     * Same null handling and background save as putInt.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        if (context != null) {
            SharedPreferences config
                    = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            @SuppressLint("CommitPrefEdits")
            SharedPreferences.Editor editor = config.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }
}

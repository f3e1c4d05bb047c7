package util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every value lives in the private "weather" preferences file.
 */
public class PrefsUtil {
    private static String PREFS_NAME = "weather";
    /**
     * A missing key or a null context both read as 0.
     */
    public static int getInt2(Context context, String key) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return preferences.getInt(key, 0);
        }
        return 0;
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean var = preferences.getBoolean(key, defValue);
            return var;
        }
        return defValue;
    }

    /**
     * A null context drops the write silently.
     */
    public static void putInt(Context context, String s, int x) {
        if (context != null) {
            SharedPreferences config
                    = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            @SuppressLint("CommitPrefEdits")
            SharedPreferences.Editor editor = config.edit();
            editor.putInt(s, x);
            // apply() writes to disk in the background; the new value is readable in memory at
            // once.
            editor.apply();
        }

    }

    public static void putBoolean(Context context, String s, boolean x) {
        if (context != null) {
            SharedPreferences config
                    = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            @SuppressLint("CommitPrefEdits")
            SharedPreferences.Editor editor = config.edit();
            editor.putBoolean(s, x);
            editor.apply();
        }
    }
}

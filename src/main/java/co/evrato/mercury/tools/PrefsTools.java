package co.evrato.mercury.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Key-value storage of the app in one SharedPreferences file; setAppContext must run first.
 */
public class PrefsTools {

    public static final String PREFS_NAME = "mercury_prefs";

    public static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives "" for an absent key, so callers can call equals on the result.
     */
    public static String readString(String key) {
        return getPrefs().getString(key, "");
    }

    public static void writeString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    /**
     * Gives a mutable copy, empty for an absent key; changes are kept only through writeSet.
     */
    public static Set<String> readSet(String key) {
        return new HashSet<>(getPrefs().getStringSet(key, Collections.<String>emptySet()));
    }

    public static void writeSet(String key, Set<String> value) {
        getPrefs().edit().putStringSet(key, new HashSet<>(value)).apply();
    }
}

/*
 * Stores app state in the "selmedor" preferences file. The page's whole state is kept as one opaque
 * JSON string. The adhan mode and sound are separate keys, so AlarmReceiver can read them without
 * parsing that string.
 */
package com.selmedor.adhkar;

import android.content.Context;
import android.content.SharedPreferences;

/** Thin SharedPreferences wrapper for app state. */
public class Prefs {
    private static final String NAME = "selmedor";

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** One JSON blob for all app state. */
    public static String get(Context c) {
        return sp(c).getString("state", null);
    }

    public static void set(Context c, String json) {
        sp(c).edit().putString("state", json).apply();
    }

    public static void setAdhan(Context c, String mode, String sound) {
        sp(c).edit().putString("adhanMode", mode).putString("adhanSound", sound).apply();
    }

    /**
     * Until setAdhan is called, these defaults make prayer alarms play the full adhan.
     */
    public static String adhanMode(Context c) {
        return sp(c).getString("adhanMode", "sound");
    }

    public static String adhanSound(Context c) {
        return sp(c).getString("adhanSound", "adhan");
    }
}

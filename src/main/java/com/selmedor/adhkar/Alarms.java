/*
 * Arms device alarms from a JSON list of entries with at, title, body and kind. It keeps two
 * records in its own preferences file: the accepted entries, so the schedule can be re-armed
 * later, and the request codes of the armed alarms, so the next call can cancel them. Every
 * schedule call first cancels the previous set, so each list replaces what was armed.
 * AlarmReceiver turns each fired alarm into a notification.
 */
package com.selmedor.adhkar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Alarm scheduling. The JS side computes every reminder date and hands
 *  the list to AlarmManager via the bridge; receivers fire the right
 *  notification even when the activity/service is gone. */
public class Alarms {

    static final String PREFS = "selmedor_alarms";
    static final String KEY_ALARMS = "alarms";
    /**
     * Holds comma-separated request codes such as "100,101,102".
     */
    static final String KEY_IDS = "ids";

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Below Android 12 exact alarms need no special access, so true is returned without asking.
     */
    static boolean canExact(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    static void cancelAll(Context c) {
        SharedPreferences s = sp(c);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        String ids = s.getString(KEY_IDS, "");
        if (ids != null && !ids.isEmpty() && am != null) {
            for (String part : ids.split(",")) {
                try {
                    int id = Integer.parseInt(part.trim());
                    // The intent carries no extras. A PendingIntent is matched by component and
                    // request code, not by extras, so this finds the one armed in schedule with
                    // the same code.
                    PendingIntent pi = PendingIntent.getBroadcast(c, id,
                            new Intent(c, AlarmReceiver.class),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    am.cancel(pi);
                } catch (Exception ignore) { }
            }
        }
        // The stored ids are cleared here whether or not any alarm was cancelled.
        s.edit().putString(KEY_IDS, "").apply();
    }

    static void schedule(Context c, JSONArray list) {
        SharedPreferences s = sp(c);
        // Schedule at most CAP upcoming alarms.
        final int CAP = 60;
        List<JSONObject> near = new ArrayList<>();
        cancelAll(c);

        long now = System.currentTimeMillis();
        StringBuilder ids = new StringBuilder();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Returning here leaves the old alarms cancelled and the stored entry list unchanged.
        if (am == null) return;

        int reqCode = 100;
        // CAP counts accepted entries in list order, with no sorting. The loop stops after 60 of
        // them, even if later entries are also in the future.
        for (int i = 0; i < list.length() && near.size() < CAP; i++) {
            JSONObject a;
            try { a = list.getJSONObject(i); } catch (Exception e) { continue; }
            long at;
            // Entries due within five seconds or already past are dropped, as is a missing at,
            // read as 0. With now = 1,000,000, at = 1,004,000 is skipped and at = 1,006,000 is
            // kept. An entry is kept for storage as soon as it passes this test, even if arming it
            // fails below.
            try { at = a.optLong("at", 0); if (at <= now + 5000) continue; near.add(a); }
            catch (Exception e) { continue; }

            Intent intent;
            try {
                intent = new Intent(c, AlarmReceiver.class);
                intent.putExtra("title", a.optString("title", "تنبيه"));
                intent.putExtra("body", a.optString("body", ""));
                intent.putExtra("kind", a.optString("kind", "remind"));
                intent.putExtra("at", at);
            } catch (Exception e) { continue; }

            PendingIntent pi;
            try {
                // FLAG_UPDATE_CURRENT replaces the extras of any pending intent still holding this
                // code.
                pi = PendingIntent.getBroadcast(c, reqCode, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (Exception e) { continue; }

            try {
                // Without exact-alarm access the inexact variant is used, and the system may
                // deliver it later than at.
                if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                if (ids.length() > 0) ids.append(",");
                ids.append(reqCode);
                // The code advances only after a successful set. A failed entry's code is reused
                // by the next entry, so the stored ids stay consecutive from 100.
                reqCode++;
            } catch (Exception e) { /* keep going with the rest */ }
        }
        JSONArray kept = new JSONArray();
        for (JSONObject o : near) kept.put(o);
        // Only entries that were still in the future are saved, so re-arming from the store never
        // brings back dropped alarms.
        s.edit().putString(KEY_ALARMS, kept.toString()).putString(KEY_IDS, ids.toString()).apply();
    }

    /** Re-arm the last saved schedule. */
    static void rescheduleFromStore(Context c) {
        // Saved entries that have since passed are dropped again by the time check in schedule. A
        // parse failure here leaves the armed alarms untouched.
        try {
            SharedPreferences s = sp(c);
            String json = s.getString(KEY_ALARMS, "[]");
            JSONArray list = new JSONArray(json != null ? json : "[]");
            schedule(c, list);
        } catch (Exception ignore) { }
    }
}

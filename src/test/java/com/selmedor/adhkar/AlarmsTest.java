/*
 * Tests how the list the page sends through setAlarms is armed on the shadow AlarmManager, stored
 * in Alarms' preferences, fired into notifications and re-armed by the boot broadcast. Most tests
 * check the armed alarms, the stored ids and the stored list together, so all three must agree
 * after each call. Exact alarms are allowed before launch, and now is read just after the activity
 * starts, so every entry time is an offset from that moment.
 */
package com.selmedor.adhkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The page's alarm list armed, fired and re-armed after a restart. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private long now;
    private MainActivity.Bridge nativeObj;

    @Before public void launch() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        nativeObj = MainActivityTest.nativeOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        now = System.currentTimeMillis();
    }

    /**
     * Builds one list entry as JSON with body "b". The title is inserted without escaping, so it
     * must contain no quotes.
     */
    private static String entry(long at, String title, String kind) {
        return "{\"at\":" + at + ",\"title\":\"" + title + "\",\"body\":\"b\",\"kind\":\"" + kind + "\"}";
    }

    private List<ScheduledAlarm> armed() {
        return shadowOf(am).getScheduledAlarms();
    }

    private String stored(String key) {
        return Alarms.sp(app).getString(key, null);
    }

    @Test public void scheduleArmsEntriesMoreThanFiveSecondsAheadWithTheirOwnCodes() throws Exception {
        // Only the first and last entries are armed: one is in the past, one is 4 s ahead and so
        // inside the 5 s margin, and one has no time. Codes count from 100 over the kept entries
        // in list order, giving 100 for the one-hour prayer and 101 for the one-minute reminder.
        nativeObj.setAlarms("[" + entry(now + 3_600_000, "الفجر", "prayer") + ","
                + entry(now - 1000, "past", "remind") + "," + entry(now + 4000, "soon", "remind")
                + ",{\"title\":\"no time\"}," + entry(now + 60_000, "ورد", "remind") + "]");

        List<ScheduledAlarm> armed = armed();
        assertEquals(2, armed.size());
        for (ScheduledAlarm a : armed) {
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
            assertEquals(a.triggerAtTime == now + 3_600_000 ? 100 : 101,
                    shadowOf(a.operation).getRequestCode());
        }
        assertEquals("100,101", stored(Alarms.KEY_IDS));
        JSONArray kept = new JSONArray(stored(Alarms.KEY_ALARMS));
        assertEquals(2, kept.length());
        assertEquals("ورد", kept.getJSONObject(1).getString("title"));
    }

    @Test public void eachListReplacesTheLastAndMalformedJsonChangesNothing() {
        nativeObj.setAlarms("[" + entry(now + 60_000, "a", "remind") + ","
                + entry(now + 120_000, "b", "remind") + "]");
        nativeObj.setAlarms("[" + entry(now + 180_000, "c", "remind") + "]");
        assertEquals(1, armed().size());
        assertEquals(now + 180_000, armed().get(0).triggerAtTime);

        // Truncated JSON leaves the previous alarm armed, and the stored ids stay "100", which
        // also shows that each new list numbers its codes from 100 again.
        nativeObj.setAlarms("[{\"at\":");
        assertEquals(1, armed().size());
        assertEquals("100", stored(Alarms.KEY_IDS));
    }

    @Test public void withoutExactAccessAtMostSixtyInexactAlarmsInListOrder() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        StringBuilder list = new StringBuilder("[");
        // Entry i is due 70 − i minutes ahead, so the list runs from latest to earliest. Keeping
        // the first sixty in list order keeps n0 to n59, not the sixty soonest, with codes 100 to
        // 159.
        for (int i = 0; i < 70; i++) list.append(i > 0 ? "," : "").append(entry(now + 60_000 * (70 - i), "n" + i, "remind"));
        nativeObj.setAlarms(list.append("]").toString());

        assertEquals(60, armed().size());
        for (ScheduledAlarm a : armed()) assertTrue(a.getWindowLengthMs() != ShadowAlarmManager.WINDOW_EXACT);
        JSONArray kept = new JSONArray(stored(Alarms.KEY_ALARMS));
        assertEquals("n59", kept.getJSONObject(59).getString("title"));
        assertTrue(stored(Alarms.KEY_IDS).endsWith(",159"));
    }

    /** Fires the armed alarm due at {@code at}, and returns the notification titled {@code title}. */
    private Notification fire(long at, String title) {
        // Fires every armed alarm due at the given time. A time that matches no alarm, such as 0,
        // fires nothing and only drains the looper, so a broadcast that was already sent gets
        // handled.
        for (ScheduledAlarm a : armed()) {
            if (a.triggerAtTime == at) shadowOf(am).fireAlarm(a);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    @Test public void prayerAlarmNotifiesAndPlaysTheStoredSound() {
        nativeObj.setAdhan("sound", "short");
        nativeObj.setAlarms("[" + entry(now + 60_000, "الظهر", "prayer") + "]");
        Notification n = fire(now + 60_000, "الظهر");
        assertEquals(Notifications.CH_PRAYER, n.getChannelId());
        // In mode "sound" the prayer alarm also starts AdhanService and passes the stored sound as
        // its extra.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), svc.getComponent().getClassName());
        assertEquals("short", svc.getStringExtra("sound"));
    }

    @Test public void otherModesAndKindsOnlyNotifyAndMissingTextGetsDefaults() {
        nativeObj.setAdhan("notify", "adhan");
        nativeObj.setAlarms("[" + entry(now + 60_000, "العصر", "prayer") + ","
                + entry(now + 120_000, "ذكر", "remind") + "]");
        assertEquals(Notifications.CH_PRAYER, fire(now + 60_000, "العصر").getChannelId());
        assertEquals(Notifications.CH_REMINDER, fire(now + 120_000, "ذكر").getChannelId());
        // In mode "notify", neither the prayer nor the reminder starts a service.
        assertNull(shadowOf(app).getNextStartedService());

        // This broadcast to AlarmReceiver carries no extras. The resulting notification falls back
        // to the reminder channel, the default title the test searches for, and an empty text.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        Notification n = fire(0, "تنبيه");
        assertEquals(Notifications.CH_REMINDER, n.getChannelId());
        assertEquals("", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void bootReArmsTheStoredEntriesStillAhead() throws Exception {
        nativeObj.setAlarms("[" + entry(now + 7000, "a", "remind") + ","
                + entry(now + 3_600_000, "b", "remind") + "]");
        assertEquals(2, armed().size());
        // By the boot, the first entry is due within 5 s.
        Thread.sleep(2500);
        // The restart drops every armed alarm.
        for (ScheduledAlarm a : armed()) am.cancel(a.operation);

        // After the 2.5 s pause, the entry set 7 s ahead is about 4.5 s away and inside the 5 s
        // margin. The boot therefore re-arms only the one-hour entry, and the stored list shrinks
        // to that entry.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, armed().size());
        assertEquals(now + 3_600_000, armed().get(0).triggerAtTime);
        assertEquals(1, new JSONArray(stored(Alarms.KEY_ALARMS)).length());
    }
}

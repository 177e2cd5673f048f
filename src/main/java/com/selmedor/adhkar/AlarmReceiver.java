/*
 * Handles each fired alarm broadcast using the title, body and kind extras that Alarms.schedule
 * wrote. Prayers and reminders go to separate channels. For prayers, when the stored adhan mode is
 * "sound", it also starts AdhanService with the stored sound. A partial wake lock covers this
 * work.
 */
package com.selmedor.adhkar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

/** Receives every scheduled alarm and shows the corresponding notification.
 *  For prayer alarms in "sound" mode it also starts the full-adhan service. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String kind = intent.getStringExtra("kind");
        // Missing extras get defaults, so a notification is still posted.
        if (title == null) title = "تنبيه";
        if (body == null) body = "";

        // Hold a short wake-lock while we work (we are already in the background).
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = null;
        if (pm != null) {
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "selmedor:alarm");
            // The 20-second timeout lets the lock lapse by itself if the release below is not
            // reached.
            wl.acquire(20_000);
        }

        Notifications.ensureChannels(ctx);
        // Any kind other than "prayer", including a missing one, goes to the reminder channel.
        if ("prayer".equals(kind)) {
            Notifications.show(ctx, Notifications.CH_PRAYER, title, body, false);
            if ("sound".equals(Prefs.adhanMode(ctx))) {
                Intent svc = new Intent(ctx, AdhanService.class);
                svc.putExtra("sound", Prefs.adhanSound(ctx));
                // If the platform refuses to start the service here, the exception is swallowed
                // and only the prayer notification remains.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
                    else ctx.startService(svc);
                } catch (Exception ignore) { }
            }
        } else {
            Notifications.show(ctx, Notifications.CH_REMINDER, title, body, false);
        }

        if (wl != null) wl.release();
    }
}

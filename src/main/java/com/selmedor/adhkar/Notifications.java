/*
 * Defines the three notification channels and builds every notification the app posts, each with
 * the same tap action that reopens MainActivity. On Android 8 and later a channel must exist
 * before posting to it, so each entry point calls ensureChannels first. AdhanService uses build
 * directly for its foreground notification, and show wraps build for one-off posts.
 */
package com.selmedor.adhkar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Channels + notification builder shared by the receiver and the adhan service. */
public class Notifications {

    public static final String CH_PRAYER = "prayer";
    public static final String CH_REMINDER = "reminder";
    public static final String CH_ADHAN = "adhan_playback";

    /**
     * Creating a channel that already exists does not reset the user's settings for it, so this
     * can run on every alarm and service start.
     */
    static void ensureChannels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel prayer = new NotificationChannel(CH_PRAYER, "مواقيت الصلاة",
                NotificationManager.IMPORTANCE_HIGH);
        prayer.setDescription("تنبيه وقت كل صلاة");
        prayer.enableVibration(true);
        nm.createNotificationChannel(prayer);

        NotificationChannel reminder = new NotificationChannel(CH_REMINDER, "التذكيرات",
                NotificationManager.IMPORTANCE_DEFAULT);
        reminder.setDescription("تذكير الغافلين وورد الصلاة على النبي");
        nm.createNotificationChannel(reminder);

        NotificationChannel adhan = new NotificationChannel(CH_ADHAN, "تشغيل الأذان",
                NotificationManager.IMPORTANCE_LOW);
        adhan.setDescription("إشعار ثابت أثناء تشغيل الأذان");
        adhan.setSound(null, null);
        nm.createNotificationChannel(adhan);
    }

    static Notification build(Context c, String channel, String title, String text, boolean ongoing) {
        Intent open = new Intent(c, MainActivity.class);
        // CLEAR_TOP brings back an existing MainActivity instead of stacking another. NEW_TASK is
        // needed when starting from a non-activity context such as the receiver or the service.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by all notifications. With FLAG_UPDATE_CURRENT they all resolve
        // to one PendingIntent, which carries no per-notification data.
        PendingIntent pi = PendingIntent.getActivity(c, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(c, channel);
        else {
            b = new Notification.Builder(c);
            // Before channels existed, the priority on the notification itself decided how
            // prominently it was shown.
            b.setPriority(Notification.PRIORITY_HIGH);
        }
        b.setContentTitle(title)
         .setContentText(text)
         .setStyle(new Notification.BigTextStyle().bigText(text))
         .setSmallIcon(R.drawable.ic_stat)
         .setContentIntent(pi)
         .setAutoCancel(!ongoing)
         .setOngoing(ongoing)
         .setWhen(System.currentTimeMillis());
        return b.build();
    }

    static void show(Context c, String channel, String title, String text, boolean ongoing) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The id repeats every 100 seconds of clock time; for example, 123456789 ms gives 56789.
        // Posting with an id still in use replaces the earlier notification.
        int id = (int) (System.currentTimeMillis() % 100000L);
        nm.notify(id, build(c, channel, title, text, ongoing));
    }
}

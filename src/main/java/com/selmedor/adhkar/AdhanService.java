/*
 * Runs the adhan as a foreground service. Each start command posts the ongoing playback
 * notification, stops any clip already playing, and loads the chosen raw clip as alarm-usage audio
 * before playing it. Completion calls stopSelf, and the resulting onDestroy releases the player.
 */
package com.selmedor.adhkar;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/** Plays the adhan while a silent, ongoing "الأذان" notification is shown.
 *  Stops itself when either playback completes or it is stopped from the app. */
public class AdhanService extends Service {
    private MediaPlayer player;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls back to the full adhan. A missing extra gives null, and null also
        // selects the full clip below.
        String which = intent != null ? intent.getStringExtra("sound") : "adhan";
        Notifications.ensureChannels(this);
        // This must run promptly after startForegroundService. The fixed id 101 makes a repeated
        // start update the same notification.
        startForeground(101, Notifications.build(this, Notifications.CH_ADHAN,
                "الأذان", "الله أكبر — جارٍ تشغيل الأذان", true));
        stopPlayer();
        // Any value other than "short" plays the full clip.
        int resId = "short".equals(which) ? R.raw.adhan_short : R.raw.adhan;
        // The alarm usage is given to create, since it takes effect only if set before prepare.
        player = MediaPlayer.create(this, resId, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                ((AudioManager) getSystemService(AUDIO_SERVICE)).generateAudioSessionId());
        if (player != null) {
            player.setOnCompletionListener(mp -> stopSelf());
            player.start();
        } else {
            // If the clip cannot be created, the service ends at once.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void stopPlayer() {
        if (player != null) {
            try { player.stop(); } catch (Exception e) { /* ignore */ }
            player.release();
            player = null;
        }
    }

    @Override public void onDestroy() { stopPlayer(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}

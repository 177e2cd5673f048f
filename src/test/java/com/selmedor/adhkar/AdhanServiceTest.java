/*
 * Tests that the page's play and stop calls drive AdhanService. Each test registers the clip's
 * length with the shadow media player, calls playAdhan through the bridge, then builds the service
 * from the intent the app actually started, so the service receives the sound the page chose. The
 * create listener captures the player the service makes, so the tests can follow it from started
 * to released when the service is destroyed. A short clip ends on its own, any other sound runs
 * until stopAdhan, and a clip that cannot be loaded still stops the service.
 */
package com.selmedor.adhkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The page's play and stop calls run AdhanService and its clip. */
@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity.Bridge nativeObj;
    private ShadowMediaPlayer player;

    @Before public void launch() {
        nativeObj = MainActivityTest.nativeOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Each MediaPlayer created under Robolectric reports its shadow here; the field keeps the
        // last one, which is the service's player.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    }

    /**
     * Builds the android.resource URI from the package and the raw resource id, so addMediaInfo
     * and getDataSource compare the same value.
     */
    private static DataSource clip(int resId) {
        return DataSource.toDataSource("android.resource://com.selmedor.adhkar/" + resId);
    }

    /** Plays as the system would: the service that the page's call started, given its intent. */
    private ServiceController<AdhanService> play(String sound) {
        nativeObj.playAdhan(sound);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
        // Calling create and then startCommand with flags 0 and start id 1 runs the service as the
        // system would after startService.
        return Robolectric.buildService(AdhanService.class, started).create().startCommand(0, 1);
    }

    @Test public void shortClipPlaysInTheForegroundUntilItsEnd() {
        // The clip lasts 3000 ms with no preparation delay, so idling the main looper for 3000 ms
        // reaches its end.
        ShadowMediaPlayer.addMediaInfo(clip(R.raw.adhan_short), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceController<AdhanService> service = play("short");

        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(Notifications.CH_ADHAN, n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(clip(R.raw.adhan_short), player.getDataSource());
        assertEquals(AudioAttributes.USAGE_ALARM, player.getAudioAttributes().getUsage());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test public void anyOtherSoundPlaysTheFullClipUntilStopped() {
        ShadowMediaPlayer.addMediaInfo(clip(R.raw.adhan), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AdhanService> service = play("adhan");
        assertEquals(clip(R.raw.adhan), player.getDataSource());

        nativeObj.stopAdhan();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(AdhanService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    /**
     * No media info is registered for the clip here, so the shadow player cannot load it. The
     * service must still have entered the foreground and then stopped itself.
     */
    @Test public void clipThatCannotBeCreatedStopsTheService() {
        ServiceController<AdhanService> service = play("adhan");
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}

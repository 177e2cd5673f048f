/*
 * Tests MainActivity as started from its launcher intent: the page it loads, the channels and
 * prompts at start, back navigation, and each call the page makes on the Native bridge. launch
 * resolves and builds the activity and keeps its WebView and bridge, so every test calls it before
 * using those fields. Results meant for the page are read as the last JavaScript the WebView
 * evaluated, after idling the main looper. The location and compass tests feed fixes and sensor
 * events through the shadow managers and check the exact script sent back.
 */
package com.selmedor.adhkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The app started from its launcher, the page's calls made on Native. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private MainActivity.Bridge nativeObj;

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        // Asserting the resolved name first means a launcher entry pointing elsewhere fails here
        // rather than in a later step.
        assertEquals(MainActivity.class.getName(), name);
        // setup takes the activity through create, start and resume, so the page is loaded and the
        // start prompts have been shown.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        web = webOf(activity);
        nativeObj = nativeOf(activity);
    }

    static WebView webOf(MainActivity activity) {
        // The WebView is read as the content view's first child; if a layout wrapped it, both
        // webOf and nativeOf would return the wrong view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The object the page calls as window.Native. */
    static MainActivity.Bridge nativeOf(MainActivity activity) {
        // Returns the object registered on the WebView under the name Native, cast to the bridge
        // type.
        return (MainActivity.Bridge) shadowOf(webOf(activity)).getJavascriptInterface("Native");
    }

    private String lastJs() {
        // Idles the main looper first, so any script posted to it has run before the last one is
        // read. Returns null when no script has been evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test public void startLoadsThePageWithNativeChannelsAndAsks() {
        // With exact alarms refused and notifications not granted, the start requests
        // POST_NOTIFICATIONS and shows a dialog whose positive button opens the exact-alarm
        // settings for this package.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        launch();
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNull(activity.getActionBar());
        assertNotNull(nativeObj);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(Notifications.CH_PRAYER));
        assertNotNull(nm.getNotificationChannel(Notifications.CH_REMINDER));
        assertNotNull(nm.getNotificationChannel(Notifications.CH_ADHAN));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test public void startAsksNothingWhenAlreadyAllowed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test public void backWalksThePageHistoryThenCloses() {
        launch();
        // The page and its in-page link to a section: two steps of the WebView's history.
        shadowOf(web).pushEntryToHistory("file:///android_asset/index.html");
        shadowOf(web).pushEntryToHistory("file:///android_asset/index.html#alarms");
        // With two history entries, the first back press steps back and keeps the activity open;
        // the second, with no history left, finishes it.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("file:///android_asset/index.html", web.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void pageStateIsKeptAsOneJsonString() {
        launch();
        // Null before anything is saved. The page state is kept unparsed as one string under the
        // key "state" in the "selmedor" preferences.
        assertNull(nativeObj.getPrefs());
        nativeObj.setPrefs("{\"alarms\":[],\"mode\":\"sound\"}");
        assertEquals("{\"alarms\":[],\"mode\":\"sound\"}", nativeObj.getPrefs());
        assertEquals("{\"alarms\":[],\"mode\":\"sound\"}",
                app.getSharedPreferences("selmedor", 0).getString("state", null));
    }

    @Test public void vibrateRunsForTheGivenTime() {
        launch();
        nativeObj.vibrate(40);
        assertEquals(40, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test public void notifyPostsOnTheReminderChannelAndReopensTheApp() {
        launch();
        nativeObj.notify("ورد", "سبحان الله");
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals(Notifications.CH_REMINDER, n.getChannelId());
        assertEquals("ورد", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("سبحان الله", n.extras.getString(Notification.EXTRA_TEXT));
        // The content intent targets MainActivity, so tapping the notification reopens the app.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void adhanChoiceIsStoredOverItsDefaults() {
        launch();
        // Before any choice is made, the mode defaults to "sound" and the sound to "adhan".
        assertEquals("sound", Prefs.adhanMode(app));
        assertEquals("adhan", Prefs.adhanSound(app));
        nativeObj.setAdhan("notify", "short");
        assertEquals("notify", Prefs.adhanMode(app));
        assertEquals("short", Prefs.adhanSound(app));
    }

    @Test public void locationAskedThenNewestFixAndFreshFixSent() {
        launch();
        nativeObj.getLocation();
        // When fine location is not granted, getLocation first asks for it.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 1.5, 2.5, 1000));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix("network", 29.0625, 31.09375, 2000));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both providers have a last fix. The network fix has the later time, 2000 against 1000,
        // so its coordinates are the ones sent.
        activity.onRequestPermissionsResult(12,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("window.onNativeLocation(29.0625,31.09375)", lastJs());

        // After the grant, a new fix from the network provider is also pushed to the page.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30.5, 31.25, 3000));
        assertEquals("window.onNativeLocation(30.5,31.25)", lastJs());
    }

    @Test public void approximateLocationAloneIsEnough() {
        launch();
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix("network", 29.0625, 31.09375, 2000));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Fine denied with coarse granted still counts as allowed: there is no refusal toast, and
        // the network fix is sent.
        activity.onRequestPermissionsResult(12,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("window.onNativeLocation(29.0625,31.09375)", lastJs());
    }

    @Test public void locationRefusedShowsAToastAndSendsNothing() {
        launch();
        activity.onRequestPermissionsResult(12,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // A refusal evaluates no script, so lastJs returns null.
        assertNull(lastJs());
    }

    /**
     * Builds a fix with the given provider, coordinates and time; the time decides which
     * last-known fix is the newest.
     */
    private static Location fix(String provider, double lat, double lng, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        return l;
    }

    @Test public void compassSendsRotationVectorHeadingsAndFollowsTheActivity() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        ShadowSensorManager shadow = shadowOf(sm);
        Sensor rv = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadow.addSensor(rv);
        launch();
        // With a rotation vector sensor present, startCompass registers the activity for it.
        nativeObj.startCompass();
        assertTrue(shadow.hasListener(activity, rv));

        // A rotation of 90° about the vertical axis: azimuth -90°, sent as 270.
        float h = (float) Math.sqrt(0.5);
        // The values are the quaternion x, y, z, w; with z and w both sqrt(0.5), the half-angle is
        // 45°, so the full turn is 90°.
        shadow.sendSensorEventToListeners(new SensorEvent(rv, 3, 0, new float[]{0, 0, h, h}));
        assertEquals("window.onCompass(270.0)", lastJs());
        // 1° further is under the 1.2° step and is dropped.
        float s = (float) Math.sin(Math.toRadians(45.5)), c = (float) Math.cos(Math.toRadians(45.5));
        // A half-angle of 45.5° is a 91° turn. That gives an azimuth of −91°, or 269, only 1° from
        // the 270 already sent, so the last script is unchanged.
        shadow.sendSensorEventToListeners(new SensorEvent(rv, 3, 0, new float[]{0, 0, s, c}));
        assertEquals("window.onCompass(270.0)", lastJs());

        // Pausing unregisters the listener, and resuming registers it again while the compass is
        // on. After stopCompass, a pause and resume leaves it off.
        controller.pause();
        assertFalse(shadow.hasListener(activity));
        controller.resume();
        assertTrue(shadow.hasListener(activity, rv));
        nativeObj.stopCompass();
        assertFalse(shadow.hasListener(activity));
        controller.pause().resume();
        assertFalse(shadow.hasListener(activity));
    }

    @Test public void compassFallsBackToAccelerometerAndMagnetometer() {
        ShadowSensorManager shadow = shadowOf(app.getSystemService(SensorManager.class));
        Sensor a = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor m = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // With no rotation vector sensor, the compass uses the accelerometer and magnetometer
        // together.
        shadow.addSensor(a);
        shadow.addSensor(m);
        launch();
        nativeObj.startCompass();
        // Lying flat with the magnetic field along +x: the top points west, 270°.
        shadow.sendSensorEventToListeners(new SensorEvent(a, 3, 0, new float[]{0, 0, 9.81f}), a);
        // An accelerometer reading alone gives no heading; a script is sent only once a
        // magnetometer reading has also arrived.
        assertNull(lastJs());
        shadow.sendSensorEventToListeners(new SensorEvent(m, 3, 0, new float[]{30, 0, -40}), m);
        assertEquals("window.onCompass(270.0)", lastJs());
    }
}

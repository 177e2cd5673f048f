/*
 * Hosts the app's web interface in a full-screen WebView and gives it native features through a
 * JavaScript object named Native. Calls from the page arrive on a WebView background thread, so
 * the bridge moves to the UI thread for sensors and location. Results go back to the page by
 * evaluating window.onNativeLocation and window.onCompass. Compass listening follows the activity
 * lifecycle through compassOn: onPause always unregisters, and onResume re-registers only while
 * the page has the compass turned on.
 */
package com.selmedor.adhkar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONArray;

public class MainActivity extends Activity implements SensorEventListener {

    private WebView web;
    private SensorManager sensors;
    /**
     * Set by startCompass and cleared by stopCompass. onResume reads it to restore listening after
     * a pause.
     */
    private boolean compassOn = false;

    // Sensor caches for the non-vector fallback
    private float[] accel = new float[3];
    /**
     * Both arrays start as zeros, so the fallback cannot form a rotation matrix until real
     * readings arrive. Each new reading recomputes the heading using the latest value from the
     * other sensor.
     */
    private float[] mag = new float[3];
    /**
     * Holds the last heading sent to the page. The value -1 means none has been sent yet, which
     * lets the first valid reading past the throttle.
     */
    private float lastDeg = -1f;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, which is called later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // resize mode: keeps content resized above the keyboard
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        getWindow().setStatusBarColor(0xFF146B52);
        getWindow().setNavigationBarColor(0xFFF5F2E9);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        // Lets page audio start without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Fixes text scaling at 100%, so the system font-size setting does not rescale the page.
        s.setTextZoom(100);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        web.setBackgroundColor(0xFFF5F2E9);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        web.setWebViewClient(new WebViewClient());
        // Registered before loadUrl so that window.Native already exists when the page's scripts
        // first run.
        web.addJavascriptInterface(new Bridge(), "Native");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");

        sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Creates the channels before the page can post any notification through the bridge.
        Notifications.ensureChannels(this);
        maybeAskNotifications();
    }

    /** Hardware/gesture back: navigate the SPA history before closing the app. */
    @Override
    public void onBackPressed() {
        // canGoBack reflects the WebView's own history. In-page navigation is undone step by step,
        // and the activity closes only when that history is empty.
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** Runtime notification permission (Android 13+) + exact-alarm access (S+). */
    private void maybeAskNotifications() {
        // Request code 11 has no branch in onRequestPermissionsResult, so nothing further happens
        // with the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 11);
            }
        }
        // The dialog appears on every onCreate while exact-alarm access is missing. Until access
        // is granted, Alarms arms inexact alarms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Alarms.canExact(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("دقة مواقيت الأذان")
                    .setMessage("عشان الأذان يشتغل في وقته بالظبط، اسمح للتطبيق بالمنبهات الدقيقة.")
                    .setPositiveButton("فتح الإعدادات", (d, w) -> {
                        try {
                            startActivity(new Intent(
                                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception ignore) { }
                    })
                    .setNegativeButton("بعدين", null)
                    .show();
        }
    }

    // ---------- location (on-demand from the app) ----------
    private void requestLocation() {
        // Fine or approximate location is enough. When both are missing, the method asks and
        // returns, and onRequestPermissionsResult calls it again once either is granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 12);
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String p : lm.getProviders(true)) {
                @SuppressWarnings("MissingPermission")
                Location l = lm.getLastKnownLocation(p);
                // Keeps the newest cached fix across all enabled providers, so the page gets a
                // position at once if any provider has one.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (Exception ignore) { }
        if (best != null) sendLocation(best);
        try {
            @SuppressWarnings("MissingPermission")
            LocationListener once = new LocationListener() {
                public void onLocationChanged(Location l) { sendLocation(l); }
                public void onStatusChanged(String p, int s, Bundle e) { }
                public void onProviderEnabled(String p) { }
                public void onProviderDisabled(String p) { }
            };
            // Also asks the network provider for one fresh fix. With a null looper the callback
            // runs on this thread's looper, which is the main one here. The page can therefore
            // receive two positions, the cached one first.
            lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, once, null);
        } catch (Exception ignore) { }
    }

    private void sendLocation(Location l) {
        // Doubles concatenate in Java's default form, so 12.5 and -3.25 give
        // window.onNativeLocation(12.5,-3.25).
        final String js = "window.onNativeLocation(" + l.getLatitude() + ","
                + l.getLongitude() + ")";
        // Moves to the UI thread because WebView calls must be made there.
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Only code 12 is handled. When fine or approximate location is granted, the location
        // request simply runs again, now past the permission check.
        if (code == 12 && (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED
                || res.length > 1 && res[1] == PackageManager.PERMISSION_GRANTED)) {
            requestLocation();
        } else if (code == 12) {
            // On denial the user sees a toast and no location is sent to the page.
            Toast.makeText(this, "من غير إذن الموقع هنستخدم بني سويف", Toast.LENGTH_SHORT).show();
        }
    }

    // ---------- compass ----------
    @Override
    public void onSensorChanged(SensorEvent e) {
        float deg;
        // The rotation vector gives a heading directly. The accelerometer and magnetic branches
        // serve as the fallback, registered only when no rotation vector sensor exists.
        if (e.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] R = new float[9];
            float[] o = new float[3];
            SensorManager.getRotationMatrixFromVector(R, e.values);
            SensorManager.getOrientation(R, o);
            // getOrientation gives an azimuth in radians from -π to π. After converting to
            // degrees, adding 360 and taking the remainder maps it to 0–360, so -90° becomes 270°.
            deg = (float) ((Math.toDegrees(o[0]) + 360) % 360);
        } else if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accel = e.values.clone(); deg = computeFromAccMag();
        } else if (e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mag = e.values.clone(); deg = computeFromAccMag();
        } else return;
        // A -1 from the fallback means no rotation matrix could be formed, so nothing is sent.
        if (deg < 0) return;
        // Changes under 1.2° are dropped: after 90.0 is sent, 91.0 is skipped and 91.5 is sent.
        // The difference does not wrap around, so 359.5 followed by 0.3 counts as a large change
        // and is sent.
        if (lastDeg >= 0 && Math.abs(deg - lastDeg) < 1.2f) return; // throttle
        lastDeg = deg;
        final String js = "window.onCompass(" + deg + ")";
        // Posted through the WebView so that its JavaScript runs on the UI thread.
        web.post(() -> web.evaluateJavascript(js, null));
    }

    private float computeFromAccMag() {
        float[] R = new float[9];
        float[] o = new float[3];
        // getRotationMatrix fails on the initial zero readings, among other cases. Returning -1
        // tells onSensorChanged to skip the reading.
        if (!SensorManager.getRotationMatrix(R, null, accel, mag)) return -1f;
        SensorManager.getOrientation(R, o);
        return (float) ((Math.toDegrees(o[0]) + 360) % 360);
    }

    @Override public void onAccuracyChanged(Sensor s, int a) { }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors startCompass: it uses the rotation vector sensor if present, otherwise the
        // accelerometer plus magnetometer, and nothing if either of those is missing.
        if (compassOn) {
            Sensor rv = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rv != null) {
                sensors.registerListener(this, rv, SensorManager.SENSOR_DELAY_UI);
            } else {
                Sensor a = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                Sensor m = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if (a != null && m != null) {
                    sensors.registerListener(this, a, SensorManager.SENSOR_DELAY_UI);
                    sensors.registerListener(this, m, SensorManager.SENSOR_DELAY_UI);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters every sensor for this listener but leaves compassOn set, so onResume can
        // restore the compass.
        sensors.unregisterListener(this);
    }

    /** The JS<->native bridge (window.Native.*), exposed as JavaScript interface. */
    class Bridge {
        /**
         * Returns null when no state has been saved yet.
         */
        @JavascriptInterface public String getPrefs() { return Prefs.get(MainActivity.this); }
        @JavascriptInterface public void setPrefs(String json) { Prefs.set(MainActivity.this, json); }

        @JavascriptInterface public void vibrate(int ms) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // ms is passed straight to the one-shot vibrate call.
            if (v != null) v.vibrate(ms);
        }

        @JavascriptInterface public void notify(String title, String body) {
            Notifications.show(MainActivity.this, Notifications.CH_REMINDER, title, body, false);
        }

        @JavascriptInterface public void setAdhan(String mode, String sound) {
            // Only stores the choice. AlarmReceiver reads it each time a prayer alarm fires.
            Prefs.setAdhan(MainActivity.this, mode, sound);
        }
        @JavascriptInterface public void playAdhan(String sound) {
            Intent svc = new Intent(MainActivity.this, AdhanService.class);
            svc.putExtra("sound", sound);
            // Starts playback at once, whatever adhan mode setAdhan has stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc); else startService(svc);
        }
        @JavascriptInterface public void stopAdhan() {
            // Stopping the service ends playback through its onDestroy.
            stopService(new Intent(MainActivity.this, AdhanService.class));
        }

        @JavascriptInterface public void setAlarms(String json) {
            // Malformed JSON is ignored before Alarms.schedule is reached, so the alarms already
            // armed stay as they were.
            try { Alarms.schedule(MainActivity.this, new JSONArray(json)); }
            catch (Exception ignore) { }
        }

        @JavascriptInterface public void getLocation() {
            // Forwarded to the UI thread, where the permission request and location callbacks are
            // set up.
            runOnUiThread(() -> requestLocation());
        }

        @JavascriptInterface public void startCompass() {
            runOnUiThread(() -> {
                Sensor rv = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                Sensor a = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                Sensor m = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                // Set whether or not a usable sensor exists. If none exists, no heading is ever
                // sent.
                compassOn = true;
                if (rv != null) {
                    sensors.registerListener(MainActivity.this, rv, SensorManager.SENSOR_DELAY_UI);
                } else if (a != null && m != null) {
                    sensors.registerListener(MainActivity.this, a, SensorManager.SENSOR_DELAY_UI);
                    sensors.registerListener(MainActivity.this, m, SensorManager.SENSOR_DELAY_UI);
                }
            });
        }

        @JavascriptInterface public void stopCompass() {
            // Clearing compassOn keeps onResume from turning the sensors back on.
            runOnUiThread(() -> { sensors.unregisterListener(MainActivity.this); compassOn = false; });
        }
    }
}

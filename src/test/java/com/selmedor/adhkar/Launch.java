/*
 * The app's start under Robolectric, which stands in for the device: resolves the launcher
 * activity from the manifest's MAIN/LAUNCHER intent, creates and resumes it, and prints what it
 * shows. Run it with the README's start command; surefire's test patterns leave it out.
 */
package com.selmedor.adhkar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Resolves the launcher activity the way the system does, builds it with that intent and
     * prints what a first start shows. It reports rather than asserts.
     */
    @Test public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity with flags 0 finds this package's activity that matches MAIN and
        // LAUNCHER.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        System.out.println("launcher activity: " + ri.activityInfo.name);
        launcher.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        // The WebView is the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Native registered: "
                + (shadowOf(web).getJavascriptInterface("Native") != null));
        // getLastRequestedPermission is null when the start asked for nothing, so it is checked
        // before its permissions are read.
        String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        System.out.println("permission asked: " + (asked == null ? "none" : String.join(", ", asked)));
        // Null when no dialog was shown; otherwise the dialog's title and message are printed.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + (d == null ? "none"
                : shadowOf(d).getTitle() + " — " + shadowOf(d).getMessage()));
    }
}

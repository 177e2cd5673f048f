/*
 * The device drops every armed alarm when it restarts. This receiver gets the boot broadcast and
 * re-arms the schedule that Alarms last stored.
 */
package com.selmedor.adhkar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms the stored alarms after a restart. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        Alarms.rescheduleFromStore(ctx);
    }
}

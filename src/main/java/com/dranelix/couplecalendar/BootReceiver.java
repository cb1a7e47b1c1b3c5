package com.dranelix.couplecalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reschedules background sync when the system broadcast arrives (e.g. after the device reboots). */
public class BootReceiver extends BroadcastReceiver {
    /**
     * Any received broadcast reschedules sync, whatever the intent action.
     */
    @Override
    public void onReceive(Context context, Intent intent) { SyncReceiver.schedule(context); }
}

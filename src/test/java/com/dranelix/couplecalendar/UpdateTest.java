/*
 * Starts MainActivity directly and expects an offer to update to 1.1. Tapping the in-app update
 * must first open the unknown-sources setting for this package. Once the permission is granted and
 * that screen's result is returned, a view intent must point at an installable package of more
 * than 100000 bytes.
 */
package com.dranelix.couplecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import host.AppHost;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateTest extends AppTestBase {
    /**
     * Takes started intents off the queue until one has this action; the ones passed over are used
     * up, and an empty queue fails the test.
     */
    Intent started(String action) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) if (action.equals(i.getAction())) return i;
        throw new AssertionError("not started: " + action);
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledAfterThePermission() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle();
        assertTrue(screen().contains("앱 업데이트 1.1"));
        tap("앱에서 업데이트");
        Intent ask = started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertEquals("package:com.dranelix.couplecalendar", ask.getDataString());
        // The permission is granted before the result arrives, so the app finds it allowed when
        // the settings screen returns.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        Intent install = started(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(app.getContentResolver().openInputStream(install.getData()).readAllBytes().length > 100000);
    }
}

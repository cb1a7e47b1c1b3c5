/*
 * Follows one background sync with widget 1 bound. The boot broadcast must schedule an alarm and
 * store a change cursor. An event is then added through the app's Api and another is posted as a
 * different device. Firing the alarm's pending intent runs the sync, which must post one
 * notification naming the other device's addition, cache both events in the "sync" preferences and
 * render the widget.
 */
package com.dranelix.couplecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;

import host.AppHost;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class SyncTest extends AppTestBase {
    /** An event added from the other phone, which sends its own device header. */
    static void addFromOtherPhone(String title, String date) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Api.BASE + "/api/events").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Calendar-Device", "other-phone");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("event_type", "other").put("title", title).put("start_date", date)
                    .put("end_date", date).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void changesFromTheOtherPhoneAreNoticedCachedAndShownOnTheWidget() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, new ComponentName(app, CalendarWidget.class));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // No alarm exists before boot, so the alarm checked next must come from handling the boot
        // broadcast.
        assertNull(alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        AppHost.settle();
        assertNotNull(alarms.peekNextScheduledAlarm());
        // The cursor must already be stored after boot; the changes made below are what the fired
        // alarm is expected to report.
        assertTrue(app.getSharedPreferences("sync", 0).contains("change_cursor"));

        String today = LocalDate.now().toString();
        Api.init(app);
        event("other", "내가 넣은 일정", today);
        addFromOtherPhone("상대가 넣은 일정", today);
        // Sending the scheduled alarm's PendingIntent stands for the alarm going off; settle then
        // runs what the sync hands back to the main thread.
        alarms.peekNextScheduledAlarm().operation.send();
        AppHost.settle();
        List<Notification> notices = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // The event added here must not count, so there is one notification and its text starts
        // with the other phone's addition.
        assertEquals(1, notices.size());
        assertEquals("다른 기기에서 일정이 변경됐어요", notices.get(0).extras.getString(Notification.EXTRA_TITLE));
        String text = notices.get(0).extras.getString(Notification.EXTRA_TEXT);
        assertTrue(text, text.startsWith("추가: ") && text.contains("상대가 넣은 일정"));
        String cache = app.getSharedPreferences("sync", 0).getString("events", "");
        // The cache must hold every fetched event, whichever device made it.
        assertTrue(cache.contains("내가 넣은 일정") && cache.contains("상대가 넣은 일정"));
        assertNotNull(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1));
    }
}

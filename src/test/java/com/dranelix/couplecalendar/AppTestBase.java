/*
 * Base for the app's Robolectric tests: it starts the stub CalendarServer once per JVM and points
 * calendar.base at it. It opens MainActivity on a day and gives helpers that tap, type and read
 * the top window through AppHost. The tap helpers settle after clicking, so the assertions that
 * follow see the finished state.
 */
package com.dranelix.couplecalendar;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import server.CalendarServer;

/** Runs the app under Robolectric against the stub server, started once for all tests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public abstract class AppTestBase {
    static {
        // Port 0 lets the server pick a free port; a calendar.base that is already set is kept,
        // and a failure to start aborts class loading.
        if (System.getProperty("calendar.base") == null) try {
            System.setProperty("calendar.base", "http://127.0.0.1:" + new CalendarServer(0).port());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;

    /** Opens the app on the given day, as the widget does, and closes the update dialog. */
    MainActivity open(String date) throws Exception {
        Intent start = new Intent(app, MainActivity.class);
        if (date != null) start.putExtra("selected_date", date);
        // setup drives the activity through its start lifecycle; the selected_date extra opens
        // that day.
        activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        AppHost.settle();
        // Dismisses the update dialog only when it is showing.
        if (screen().contains("나중에")) tap("나중에");
        return activity;
    }

    static Event event(String type, String title, String date) throws Exception {
        return Api.save(null, new JSONObject().put("event_type", type).put("title", title)
                .put("start_date", date).put("end_date", date));
    }

    static void tap(String text) throws Exception { AppHost.click(AppHost.find(text), false); AppHost.settle(); }

    /** Taps the view under root that shows the given text. */
    static void tap(View root, String text) throws Exception { AppHost.click(AppHost.find(root, text), false); AppHost.settle(); }

    static void type(int n, String text) { ((EditText) AppHost.nth(EditText.class, String.valueOf(n))).setText(text); }

    /** The texts of the top window. */
    static String screen() {
        List<View> views = new ArrayList<>();
        AppHost.collect(AppHost.top(), View.class, views);
        StringBuilder b = new StringBuilder();
        // Labels are joined by newlines, so contains checks search the text of the whole window.
        for (View v : views) b.append(AppHost.label(v)).append('\n');
        return b.toString();
    }

    /**
     * Returns only the latest toast, so a check must follow the action that raised it.
     */
    static String toast() { return ShadowToast.getTextOfLatestToast(); }
}

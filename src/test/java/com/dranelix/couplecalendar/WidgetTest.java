/*
 * Checks the home-screen calendar widget through Robolectric's AppWidgetManager shadow, with id 1
 * bound to CalendarWidget. The first test seeds an event and a stored month offset so the widget
 * opens on January 2027. It then pages forward and back with broadcasts and taps a day to open the
 * app on that date. The second test moves the config screen's three seek bars, applies them and
 * checks what was stored and that the widget shows the current month.
 */
package com.dranelix.couplecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WidgetTest extends AppTestBase {
    AppWidgetManager widgets;

    /**
     * The shadow gives the view last rendered for id 1, so each call sees the latest update.
     */
    View widget() { return shadowOf(widgets).getViewFor(1); }

    /**
     * Only visible TextViews under the widget are searched and the whole text must match; a miss
     * fails the test.
     */
    TextView shown(String text) {
        List<View> views = new ArrayList<>();
        AppHost.collect(widget(), TextView.class, views);
        for (View v : views) if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
        throw new AssertionError("not on the widget: " + text);
    }

    /**
     * Id 1 goes both as the single id and in the id array, so an update and a paging action each
     * find the widget; settle runs the work that follows.
     */
    void send(String action) throws Exception {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        AppHost.settle();
    }

    @Test
    public void widgetShowsTheMonthMovesAndOpensTheAppOnADay() throws Exception {
        Api.init(app);
        event("other", "위젯 일정", "2027-01-15");
        widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).bindAppWidgetId(1, new ComponentName(app, CalendarWidget.class));
        // The offset counts months from now to January 2027, so the widget opens there whatever
        // today is; from March 2026 it would be 10.
        app.getSharedPreferences("widget_months", 0).edit().putInt("m1", (int) ChronoUnit.MONTHS.between(YearMonth.now(), YearMonth.of(2027, 1))).apply();
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals("1월", shown("1월").getText().toString());
        shown("위젯 일정");
        assertEquals(0xFFD65363, shown("1").getCurrentTextColor());
        send(CalendarWidget.NEXT);
        shown("2월");
        send(CalendarWidget.PREV);
        // After paging back to January, tapping day 15 must start MainActivity with that date as
        // the "selected_date" extra.
        AppHost.click(shown("15"), false);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("2027-01-15", open.getStringExtra("selected_date"));
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void configScreenStoresOpacitySizeAndTint() throws Exception {
        widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).bindAppWidgetId(1, new ComponentName(app, CalendarWidget.class));
        ActivityController<WidgetConfigActivity> config = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent(app, WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)).setup();
        ((SeekBar) AppHost.nth(SeekBar.class, "1")).setProgress(60);
        ((SeekBar) AppHost.nth(SeekBar.class, "2")).setProgress(80);
        ((SeekBar) AppHost.nth(SeekBar.class, "3")).setProgress(5);
        // The second bar's 80 must read as 150%. The store expected after applying holds a1=60,
        // s1=150 and g1=5, so the size is not the raw progress.
        assertTrue(screen().contains("150%"));
        tap("설정 적용하기");
        assertEquals(Activity.RESULT_OK, shadowOf(config.get()).getResultCode());
        // These settings share the "widget_months" preferences with the month offsets, each key
        // being a letter and the widget id.
        assertEquals("{a1=60, g1=5, s1=150}", new java.util.TreeMap<>(app.getSharedPreferences("widget_months", 0).getAll()).toString());
        // No offset was stored for this widget, so the redrawn widget must show the current month.
        shown(YearMonth.now().getMonthValue() + "월");
    }
}

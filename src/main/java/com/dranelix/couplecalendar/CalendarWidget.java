/*
 * Renders a home-screen widget that shows a six-week month grid. Each widget's month offset,
 * background opacity, font scale and gray level are kept in the "widget_months" preferences under
 * keys made of a letter (m, a, s, g) plus the widget id. onUpdate, refresh and the prev/next
 * broadcasts all call update. update fetches events and holidays for the 42 shown days on a worker
 * thread, builds nested RemoteViews row by row and hands them to AppWidgetManager. Each day cell
 * shows its date and up to two "other"-type events drawn as bars that can run across neighbouring
 * days.
 */
package com.dranelix.couplecalendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class CalendarWidget extends AppWidgetProvider {
    /**
     * Actions set on the nav intents and matched again in onReceive to move the shown month back
     * or forward.
     */
    static final String PREV = "com.dranelix.couplecalendar.WIDGET_PREV";
    static final String NEXT = "com.dranelix.couplecalendar.WIDGET_NEXT";
    /**
     * Cell containers of a week row, indexed by day 0 to 6, where day 0 is Sunday because the grid
     * starts on a Sunday.
     */
    private static final int[] CELLS = new int[]{R.id.c0, R.id.c1, R.id.c2, R.id.c3, R.id.c4, R.id.c5, R.id.c6};
    private static final int[] WEEKDAYS = new int[]{R.id.widget_day_0, R.id.widget_day_1, R.id.widget_day_2, R.id.widget_day_3, R.id.widget_day_4, R.id.widget_day_5, R.id.widget_day_6};
    /**
     * These four arrays run in parallel and are indexed by the bar slot (0 or 1) used in
     * bindOther.
     */
    private static final int[] OTHER_WRAPS = new int[]{R.id.cell_other_wrap, R.id.cell_other_wrap_2};
    private static final int[] OTHER_CONTENTS = new int[]{R.id.cell_other_content, R.id.cell_other_content_2};
    private static final int[] OTHER_COLORS = new int[]{R.id.cell_color, R.id.cell_color_2};
    private static final int[] OTHER_TEXTS = new int[]{R.id.cell_other, R.id.cell_other_2};

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) update(context, manager, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass is called first so the standard update and delete broadcasts still reach
        // onUpdate and onDeleted.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (PREV.equals(action) || NEXT.equals(action)) {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                SharedPreferences prefs = context.getSharedPreferences("widget_months", Context.MODE_PRIVATE);
                // The offset counts months from the current month, and a missing key counts as 0;
                // for example, a stored -1 plus NEXT gives 0, which is this month. There is no
                // bound on the offset.
                int offset = prefs.getInt("m" + id, 0) + (NEXT.equals(action) ? 1 : -1);
                prefs.edit().putInt("m" + id, offset).apply();
                // apply updates the in-memory preferences at once, so the update thread reads the
                // new offset even before the disk write finishes.
                update(context, AppWidgetManager.getInstance(context), id);
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Removes all four per-widget keys so a later widget that reuses the id starts from the
        // defaults.
        SharedPreferences.Editor editor = context.getSharedPreferences("widget_months", Context.MODE_PRIVATE).edit();
        for (int id : ids) {
            editor.remove("m" + id);
            editor.remove("a" + id);
            editor.remove("s" + id);
            editor.remove("g" + id);
        }
        editor.apply();
    }

    static PendingIntent nav(Context context, int id, String action, int request) {
        // FLAG_UPDATE_CURRENT swaps the extras of a matching PendingIntent, so each button needs
        // its own request code to keep its own widget id.
        return PendingIntent.getBroadcast(
                context,
                request,
                new Intent(context, CalendarWidget.class).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    static PendingIntent openDate(Context context, int id, LocalDate date, int request) {
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("selected_date", date.toString())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Intent extras do not make PendingIntents distinct, so each target needs its own request
        // code. Cells pass 0 to 41, the title passes 98 and config uses 99, which keeps the codes
        // unique within one widget: widget 3, cell 5 gives 305.
        return PendingIntent.getActivity(context, id * 100 + request, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent config(Context context, int id) {
        Intent intent = new Intent(context, WidgetConfigActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return PendingIntent.getActivity(context, id * 100 + 99, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static Bitmap background(int opacity) {
        Bitmap bitmap = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Maps an opacity percentage to an alpha byte; for example, the default 10 gives
        // round(25.5) = 26.
        int alpha = Math.round(255f * opacity / 100f);
        paint.setColor(Color.argb(alpha, 250, 250, 250));
        canvas.drawRect(0, 0, 180, 180, paint);
        return bitmap;
    }

    /**
     * Keeps the events that Event.on accepts for the date. Non-"other" events come before "other"
     * ones, and then events are ordered by start time as a string, which matches clock order for
     * zero-padded HH:mm values. An empty start time becomes "99:99", so untimed events sort last.
     */
    static ArrayList<Event> eventsOn(ArrayList<Event> events, String date) {
        ArrayList<Event> result = new ArrayList<>();
        for (Event event : events) if (event.on(date)) result.add(event);
        Collections.sort(result, (one, two) -> {
            int rankOne = "other".equals(one.type) ? 1 : 0;
            int rankTwo = "other".equals(two.type) ? 1 : 0;
            if (rankOne != rankTwo) return rankOne - rankTwo;
            String timeOne = one.startTime.isEmpty() ? "99:99" : one.startTime;
            String timeTwo = two.startTime.isEmpty() ? "99:99" : two.startTime;
            return timeOne.compareTo(timeTwo);
        });
        return result;
    }

    /**
     * Orders "other" events by earliest start, then by latest end so longer bars come first, then
     * by id. Comparing the date strings works for ISO yyyy-MM-dd values. Only the first two in
     * this order get a slot, so the order decides which bars are drawn.
     */
    static ArrayList<Event> otherEventsOn(ArrayList<Event> events, String date) {
        ArrayList<Event> result = new ArrayList<>();
        for (Event event : events) if ("other".equals(event.type) && event.on(date)) result.add(event);
        Collections.sort(result, (one, two) -> {
            int byStart = one.startDate.compareTo(two.startDate);
            if (byStart != 0) return byStart;
            int byEnd = two.endDate.compareTo(one.endDate);
            if (byEnd != 0) return byEnd;
            return one.id - two.id;
        });
        return result;
    }

    /**
     * Reports whether the same event, matched by id, also appears as an "other" event on the given
     * date, which tells whether its bar runs into that neighbouring day.
     */
    static boolean sameOther(ArrayList<Event> events, Event event, LocalDate date) {
        if (event == null) return false;
        for (Event other : otherEventsOn(events, date.toString())) {
            if (other.id == event.id) return true;
        }
        return false;
    }

    /**
     * Clips the event to the Sunday-to-Saturday week holding the date and checks whether the date
     * is the middle day; an even span takes the earlier middle. For an event from Monday to
     * Thursday, the gap is 3 days and 3/2 = 1, so the middle is Tuesday. A parse failure counts as
     * centered.
     */
    static boolean titleAtCenter(Event event, LocalDate date) {
        try {
            // getValue() % 7 maps Sunday to 0, so this steps back to the Sunday on or before the
            // date.
            LocalDate weekStart = date.minusDays(date.getDayOfWeek().getValue() % 7);
            LocalDate weekEnd = weekStart.plusDays(6);
            LocalDate start = LocalDate.parse(event.startDate);
            LocalDate end = LocalDate.parse(event.endDate);
            if (start.isAfter(weekStart)) weekStart = start;
            if (end.isBefore(weekEnd)) weekEnd = end;
            LocalDate center = weekStart.plusDays(ChronoUnit.DAYS.between(weekStart, weekEnd) / 2);
            return date.equals(center);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Gives the clipped span 5 character slots per day, centers the title in them and returns the
     * piece that falls in this date's slots. For "Trip" over 3 days, the width is 15 and the title
     * starts at 5, so day 0 gets "", day 1 gets "Trip" and day 2 gets "". For an 11-letter title
     * over 2 days, the start is 0 because -1/2 truncates to 0, so the days get letters 0 to 4 and
     * 5 to 9, and the last letter is not shown.
     */
    static String titlePart(Event event, LocalDate date) {
        try {
            String title = event.title == null ? "" : event.title;
            LocalDate weekStart = date.minusDays(date.getDayOfWeek().getValue() % 7);
            LocalDate weekEnd = weekStart.plusDays(6);
            LocalDate start = LocalDate.parse(event.startDate);
            LocalDate end = LocalDate.parse(event.endDate);
            if (start.isAfter(weekStart)) weekStart = start;
            if (end.isBefore(weekEnd)) weekEnd = end;

            // Counts both ends, so a span that starts and ends on the same day is 1 and returns
            // the whole title.
            int span = (int) ChronoUnit.DAYS.between(weekStart, weekEnd) + 1;
            if (span <= 1) return title;

            int index = (int) ChronoUnit.DAYS.between(weekStart, date);
            int segment = 5;
            int totalWidth = span * segment;
            int titleStart = Math.max(0, (totalWidth - title.length()) / 2);
            int from = Math.max(index * segment, titleStart);
            int to = Math.min((index + 1) * segment, titleStart + title.length());
            return from < to ? title.substring(from - titleStart, to - titleStart) : "";
        } catch (Exception e) {
            return event.title;
        }
    }

    /**
     * Scales the header texts by the font percentage, except the opacity button, which stays at a
     * fixed 18sp.
     */
    static void applyRootTextSizes(RemoteViews views, int scale) {
        views.setTextViewTextSize(R.id.widget_prev, TypedValue.COMPLEX_UNIT_SP, scaled(26f, scale));
        views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, scaled(17f, scale));
        views.setTextViewTextSize(R.id.widget_opacity, TypedValue.COMPLEX_UNIT_SP, 18f);
        views.setTextViewTextSize(R.id.widget_next, TypedValue.COMPLEX_UNIT_SP, scaled(26f, scale));
        for (int dayId : WEEKDAYS) views.setTextViewTextSize(dayId, TypedValue.COMPLEX_UNIT_SP, scaled(11f, scale));
    }

    /**
     * Fills one bar slot of a cell. An empty slot is made INVISIBLE instead of GONE, so it keeps
     * its space and the bars of one row stay level.
     */
    static void bindOther(Context context, RemoteViews views, int slot, ArrayList<Event> events, Event other, LocalDate date, int day, int scale, int otherAlpha, int cellWidthDp) {
        int wrapId = OTHER_WRAPS[slot];
        int contentId = OTHER_CONTENTS[slot];
        int colorId = OTHER_COLORS[slot];
        int textId = OTHER_TEXTS[slot];

        views.setTextViewTextSize(textId, TypedValue.COMPLEX_UNIT_SP, scaled(8f, scale));

        views.setTextViewText(textId, " ");
        if (other == null) {
            views.setViewVisibility(wrapId, View.INVISIBLE);
            return;
        }

        // The day bounds stop a bar from linking across the row edge, so a multi-week event starts
        // a new bar each Sunday.
        boolean linkLeft = day > 0 && sameOther(events, other, date.minusDays(1));
        boolean linkRight = day < 6 && sameOther(events, other, date.plusDays(1));
        boolean continuity = linkLeft || linkRight;
        // On Android 12 and later, only the first cell of a linked run draws the bar, and the
        // cells after it hide their slot.
        if (continuity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && linkLeft) {
            views.setViewVisibility(wrapId, View.INVISIBLE);
            return;
        }
        // An isolated bar gets a 2dp gutter, converted to pixels for setViewPadding. Linked pieces
        // get none, so neighbouring cells touch.
        int gutter = continuity ? 0 : Math.round(2f * context.getResources().getDisplayMetrics().density);
        views.setViewPadding(wrapId, gutter, 0, gutter, 0);
        views.setViewPadding(textId, continuity ? 0 : gutter, 0, continuity ? 0 : gutter, 0);
        views.setViewVisibility(wrapId, View.VISIBLE);
        int gravity = Gravity.CENTER;
        if (continuity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LocalDate otherEnd = LocalDate.parse(other.endDate);
            LocalDate weekEnd = date.plusDays(6 - day);
            // The span runs from this date to the earlier of the event's end and this row's
            // Saturday. For example, on Tuesday (day 2) with an event that ends next week, the
            // span is 5 days, so the width is 5 × cellWidthDp.
            int span = (int) ChronoUnit.DAYS.between(date, otherEnd.isBefore(weekEnd) ? otherEnd : weekEnd) + 1;
            int width = span * cellWidthDp;
            views.setViewLayoutWidth(contentId, width, TypedValue.COMPLEX_UNIT_DIP);
            views.setTextViewText(textId, other.title);
        } else {
            // Without layout-width support, each cell shows its own titlePart. The first cell of a
            // run aligns right and the last aligns left, so the pieces sit against their shared
            // edges, and middle cells stay centered.
            views.setTextViewText(textId, titlePart(other, date));
            if (linkLeft && !linkRight) gravity = Gravity.LEFT;
            else if (!linkLeft && linkRight) gravity = Gravity.RIGHT;
            gravity |= Gravity.CENTER_VERTICAL;
        }
        views.setInt(textId, "setGravity", gravity);
        views.setTextViewTextSize(textId, TypedValue.COMPLEX_UNIT_SP, scaled(8f, scale));
        // The color stripe marks only the start of a run.
        views.setViewVisibility(colorId, linkLeft ? View.GONE : View.VISIBLE);
        int color;
        try {
            // Falls back to a fixed color when the event color is missing or cannot be parsed.
            color = Color.parseColor(other.color);
        } catch (Exception e) {
            color = 0xFFA64F69;
        }
        views.setInt(colorId, "setBackgroundColor", color);
        // 흐림도만큼 셀 배경을 회색으로 칠한다.
        int gray = 255 - Math.round(255f * otherAlpha / 100f);
        // otherAlpha is clamped to 0 to 40 in update, so gray runs from 255 down to 153; the
        // default 25 gives 255 - 64 = 191.
        views.setInt(contentId, "setBackgroundColor", Color.rgb(gray, gray, gray));
    }

    /**
     * The work runs on a new thread because it calls Api and builds every view. Any exception
     * drops this update silently and leaves the widget as it was.
     */
    static void update(Context context, AppWidgetManager manager, int id) {
        new Thread(() -> {
            try {
                SharedPreferences prefs = context.getSharedPreferences("widget_months", Context.MODE_PRIVATE);
                int offset = prefs.getInt("m" + id, 0);
                // Each setting is clamped with a default: opacity 0 to 100 (default 10), font
                // scale 70 to 200 percent (default 100), gray 0 to 40 (default 25).
                int alpha = Math.max(0, Math.min(100, prefs.getInt("a" + id, 10)));
                int fontScale = Math.max(70, Math.min(200, prefs.getInt("s" + id, 100)));
                int otherAlpha = Math.max(0, Math.min(40, prefs.getInt("g" + id, 25)));
                int cellWidthDp = manager.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
                // Turns the widget's minimum width into a per-day width: subtract 22dp and divide
                // by 7, with a floor of 24. For example, 250 gives 32 and 180 gives 24.
                cellWidthDp = Math.max(24, (cellWidthDp - 22) / 7);
                YearMonth month = YearMonth.now().plusMonths(offset);
                LocalDate first = month.atDay(1);
                // The grid starts on the Sunday on or before the 1st, so a month that starts on a
                // Wednesday begins 3 days earlier. Six weeks are 42 days, and plusDays(41) is the
                // last shown day.
                LocalDate gridStart = first.minusDays(first.getDayOfWeek().getValue() % 7);
                ArrayList<Event> events = Api.events(gridStart.toString(), gridStart.plusDays(41).toString());
                HashSet<String> holidays = Api.holidays(gridStart.toString(), gridStart.plusDays(41).toString());

                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
                views.setImageViewBitmap(R.id.widget_bg_image, background(alpha));
                views.setTextViewText(R.id.widget_title, month.format(DateTimeFormatter.ofPattern("M월")));
                applyRootTextSizes(views, fontScale);
                float density = context.getResources().getDisplayMetrics().density;
                // Minimum heights are in pixels and scale with the font percentage; for example,
                // 150% at density 2 gives round(38 × 1.5 × 2) = 114.
                views.setInt(R.id.widget_header, "setMinimumHeight", Math.round(38f * fontScale / 100f * density));
                views.setInt(R.id.widget_weekdays, "setMinimumHeight", Math.round(24f * fontScale / 100f * density));
                views.setOnClickPendingIntent(R.id.widget_prev, nav(context, id, PREV, id * 10 + 1));
                views.setOnClickPendingIntent(R.id.widget_next, nav(context, id, NEXT, id * 10 + 2));
                views.setOnClickPendingIntent(R.id.widget_opacity, config(context, id));
                views.setOnClickPendingIntent(R.id.widget_title, openDate(context, id, month.atDay(1), 98));
                // Clears any rows already in the layout, so the six rows below are the only ones.
                views.removeAllViews(R.id.widget_weeks);
                for (int week = 0; week < 6; week++) {
                    RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_week);
                    for (int day = 0; day < 7; day++) {
                        LocalDate date = gridStart.plusDays(week * 7 + day);
                        ArrayList<Event> dayEvents = eventsOn(events, date.toString());
                        ArrayList<Event> others = otherEventsOn(events, date.toString());
                        boolean hasMain = false;
                        for (Event event : dayEvents) {
                            if (!"other".equals(event.type)) {
                                hasMain = true;
                                break;
                            }
                        }

                        RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.widget_cell);
                        cell.setTextViewText(R.id.cell_date, String.valueOf(date.getDayOfMonth()));
                        cell.setTextViewTextSize(R.id.cell_date, TypedValue.COMPLEX_UNIT_SP, scaled(10f, fontScale));
                        boolean today = date.equals(LocalDate.now());
                        boolean holiday = holidays.contains(date.toString());
                        // Dates outside the month are muted. In-month Sundays and holidays share
                        // one color, and in-month Saturdays that are not holidays get another, so
                        // a Saturday holiday takes the holiday color. Today overrides all of these
                        // with a badge and white text.
                        int dateColor = date.getMonth() == month.getMonth() ? 0xFF292929 : 0xFFBDBDBD;
                        if ((day == 0 || holiday) && date.getMonth() == month.getMonth()) dateColor = 0xFFD65363;
                        if (day == 6 && !holiday && date.getMonth() == month.getMonth()) dateColor = 0xFF2581B8;
                        if (today) {
                            cell.setInt(R.id.cell_date, "setBackgroundResource", R.drawable.widget_today_badge);
                            dateColor = Color.WHITE;
                        } else {
                            // Non-today cells reset the date background so no badge is left on
                            // them.
                            cell.setInt(R.id.cell_date, "setBackgroundResource", android.R.color.transparent);
                        }
                        cell.setTextColor(R.id.cell_date, dateColor);

                        cell.setTextViewText(R.id.cell_shift, "");
                        cell.setViewVisibility(R.id.cell_shift, View.GONE);
                        // Only the first two "other" events, in otherEventsOn order, are drawn;
                        // any beyond that are not shown.
                        Event other1 = others.size() > 0 ? others.get(0) : null;
                        Event other2 = others.size() > 1 ? others.get(1) : null;
                        bindOther(context, cell, 0, events, other1, date, day, fontScale, otherAlpha, cellWidthDp);
                        bindOther(context, cell, 1, events, other2, date, day, fontScale, otherAlpha, cellWidthDp);
                        // Clears the row's cell container before adding the new cell.
                        row.removeAllViews(CELLS[day]);
                        row.addView(CELLS[day], cell);
                        // The request code is the cell index, 0 to 41, which openDate combines
                        // with the widget id.
                        row.setOnClickPendingIntent(CELLS[day], openDate(context, id, date, week * 7 + day));
                    }
                    views.addView(R.id.widget_weeks, row);
                }
                manager.updateAppWidget(id, views);
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Four shift types map to fixed short codes. Any other event shows at most the first 7
     * characters of its title, and a null title becomes empty.
     */
    static String shortTitle(Event event) {
        if ("morning".equals(event.type)) return "D";
        if ("evening".equals(event.type)) return "E";
        if ("night".equals(event.type)) return "N";
        if ("off".equals(event.type)) return "OFF";
        String title = event.title == null ? "" : event.title;
        return title.length() > 7 ? title.substring(0, 7) : title;
    }

    /**
     * Re-renders every placed instance of this widget, each through its own update thread.
     */
    public static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, CalendarWidget.class));
        for (int id : ids) update(context, manager, id);
    }

    static float scaled(float dp, int percent) {
        // Scales a size by a percentage; for example, 10 at 150 percent gives 15.
        return dp * percent / 100f;
    }

}

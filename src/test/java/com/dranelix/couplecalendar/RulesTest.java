/*
 * Checks rules that need little or no UI. These cover how Event.from fills blanks and which days
 * an event covers, and how NoteChecklist splits checklist lines from a body and writes them back.
 * They also cover which orientation the calendar layout takes by screen width, and how
 * CalendarWidget keeps month offsets per widget in the "widget_months" preferences and spreads a
 * title over an event's days. The last test checks how SyncReceiver.notifyChanges turns a batch of
 * changes into a notification.
 */
package com.dranelix.couplecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class RulesTest extends AppTestBase {
    @Test
    public void eventJsonFillsBlanksAndCoversItsWholeRange() throws Exception {
        // A null title and a missing location must come out as empty strings and a colour is
        // filled in; a non-empty date plan makes the event a date unless is_date says false.
        Event e = Event.from(new JSONObject("{\"id\":7,\"title\":null,\"event_type\":\"other\",\"start_date\":\"2027-01-30\","
                + "\"end_date\":\"2027-02-02\",\"date_plan\":[{\"title\":\"점심\"}]}"));
        assertEquals("|#FAF1D6|", e.title + "|" + e.color + "|" + e.location);
        assertTrue(e.isDate);
        assertFalse(Event.from(new JSONObject("{\"is_date\":false,\"date_plan\":[{}]}")).isDate);
        // Coverage is inclusive at both ends: 01-30 to 02-02 is four days across a month boundary,
        // while the day before and the day after fail.
        assertTrue(e.on("2027-01-30") && e.on("2027-02-01") && e.on("2027-02-02"));
        assertFalse(e.on("2027-01-29") || e.on("2027-02-03"));
    }

    @Test
    public void checklistLinesAreSplitFromTheBodyAndWrittenBack() {
        // Item lines may start with "-" or "*", be indented and end in CRLF. They are taken out of
        // the body together with the blank line before them.
        NoteChecklist.Content c = NoteChecklist.parse("주말 장보기\n\n- [x] 우유\r\n  * [ ] 빵\n");
        assertEquals("주말 장보기", c.body);
        assertEquals("우유 true, 빵 false", c.items.get(0).text + " " + c.items.get(0).checked + ", " + c.items.get(1).text + " " + c.items.get(1).checked);
        // Written back, every item takes the "- [x] " or "- [ ] " form after one blank line, with
        // the CR gone.
        assertEquals("주말 장보기\n\n- [x] 우유\n- [ ] 빵", NoteChecklist.encode(c.body, c.items));
        // With an empty body only the item lines remain, and a line break inside an item's text
        // becomes a space so the item stays on one line.
        assertEquals("- [ ] 두 줄 할 일", NoteChecklist.encode("", Arrays.asList(new NoteChecklist.Item("두 줄\n할 일", false))));
        // A body with no item lines is kept unchanged, trailing blank lines included.
        assertEquals("그냥 메모\n\n", NoteChecklist.parse("그냥 메모\n\n").body);
    }

    @Test
    public void narrowScreensStackTheCalendarAndItsDay() throws Exception {
        open(null);
        // Without a size qualifier the screen counts as narrow, so the calendar and its day are
        // stacked vertically.
        assertFalse(AdaptiveForms.wide(activity));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.calendarContent).getOrientation());
    }

    @Test
    @Config(qualifiers = "w800dp-h1000dp")
    public void wideScreensPutTheDayBesideTheCalendar() throws Exception {
        open(null);
        assertTrue(AdaptiveForms.wide(activity));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) activity.calendarContent).getOrientation());
    }

    @Test
    public void widgetMonthOffsetsAreKeptPerWidgetUntilItIsDeleted() {
        CalendarWidget widget = new CalendarWidget();
        // Widget 4 gets next, next, prev: 0 + 1 + 1 - 1 = 1, stored as m4. The broadcast without
        // an id must store nothing, and widget 5 ends at -1.
        for (String action : new String[]{CalendarWidget.NEXT, CalendarWidget.NEXT, CalendarWidget.PREV})
            widget.onReceive(app, new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4));
        widget.onReceive(app, new Intent(CalendarWidget.PREV));
        widget.onReceive(app, new Intent(CalendarWidget.PREV).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
        assertEquals("{m4=1, m5=-1}", new java.util.TreeMap<>(app.getSharedPreferences("widget_months", 0).getAll()).toString());
        widget.onDeleted(app, new int[]{4});
        assertFalse(app.getSharedPreferences("widget_months", 0).contains("m4"));
        Event trip = new Event();
        trip.title = "Summer trip"; trip.startDate = "2027-07-05"; trip.endDate = "2027-07-07";
        // The 11-character title "Summer trip" over three days is expected as "Sum", "mer t" and
        // "rip", one part per day in date order.
        assertEquals("Sum|mer t|rip", CalendarWidget.titlePart(trip, LocalDate.of(2027, 7, 5)) + "|"
                + CalendarWidget.titlePart(trip, LocalDate.of(2027, 7, 6)) + "|" + CalendarWidget.titlePart(trip, LocalDate.of(2027, 7, 7)));
    }

    /**
     * Builds one change record with an actor, an action and a one-day event on 2027-03-01.
     */
    static JSONObject change(String actor, String action, String title) throws Exception {
        return new JSONObject().put("actor", actor).put("action", action).put("event",
                new JSONObject().put("event_type", "other").put("title", title).put("start_date", "2027-03-01").put("end_date", "2027-03-01"));
    }

    @Test
    public void changeNoticesCountTheOtherPhoneOnly() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A batch holding only this device's own change must raise nothing; the single notice
        // asserted later comes from the second batch.
        SyncReceiver.notifyChanges(app, new JSONArray().put(change("me", "added", "내 일정")), "me");
        JSONArray changes = new JSONArray().put(change("me", "deleted", "내 일정")).put(change("you", "added", "영화"))
                .put(change("you", "updated", "산책")).put(change("you", "deleted", "저녁")).put(change("you", "added", "공연"));
        // Of five changes the one by "me" is dropped, leaving four for the title. The text lists
        // three lines and folds the fourth into a count of one more; an addition shows its date
        // and an update a generic line.
        SyncReceiver.notifyChanges(app, changes, "me");
        List<Notification> notices = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notices.size());
        assertEquals("4개의 일정이 변경됐어요", notices.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("추가: 영화 · 2027-03-01\n변경: 산책 · 일정 내용 변경\n삭제: 저녁\n외 1건", notices.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}

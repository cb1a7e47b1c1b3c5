/*
 * Calendar tests: the month view shows saved events and holiday names, moves to the next month and
 * returns to today, and a picked day lists its events and its holiday.
 */
package com.dranelix.couplecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.YearMonth;

import org.junit.Test;

public class CalendarTest extends AppTestBase {
    @Test
    public void monthShowsEventsAndHolidaysAndMoves() throws Exception {
        // Initialised here because event() reaches the API before open() has started the activity.
        Api.init(app);
        event("morning", "", "2026-12-24");
        event("other", "크리스마스 파티", "2026-12-25");
        open("2026-12-25");
        assertEquals("2026년 12월", activity.monthTitle.getText().toString());
        assertEquals("기독탄신일", activity.holidayNames.get("2026-12-25"));
        assertTrue(screen().contains("크리스마스 파티"));
        tap("›");
        assertEquals(YearMonth.of(2027, 1), activity.month);
        assertEquals("신정", activity.holidayNames.get("2027-01-01"));
        tap("2027년 1월");
        assertEquals(LocalDate.now(), activity.selected);
    }

    @Test
    public void pickedDayListsItsEventsAndHoliday() throws Exception {
        Api.init(app);
        event("other", "떡국 먹기", "2027-01-01");
        open("2026-12-31");
        // With 2026-12-31 open, child 33 of the grid is expected to be 1 January 2027.
        activity.grid.getChildAt(33).performClick();
        assertEquals(LocalDate.of(2027, 1, 1), activity.selected);
        assertTrue(activity.dayTitle.getText().toString().startsWith("1월 1일"));
        String day = screen();
        assertTrue(day, day.contains("신정") && day.contains("떡국 먹기"));
    }
}

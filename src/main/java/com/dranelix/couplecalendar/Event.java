/*
 * Holds one calendar event parsed from a server JSON object. from fills every string field with a
 * non-null value, so callers such as on can compare them without null checks.
 */
package com.dranelix.couplecalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event {
    public int id;
    public String title, type, startDate, endDate, startTime, endTime, note, color, location;
    public int sortOrder;
    public boolean isDate;
    public JSONArray datePlan = new JSONArray();

    public static Event from(JSONObject o) {
        Event e = new Event();
        e.id = o.optInt("id"); e.title = clean(o, "title"); e.type = clean(o, "event_type");
        e.startDate = clean(o, "start_date"); e.endDate = clean(o, "end_date");
        e.startTime = clean(o, "start_time"); e.endTime = clean(o, "end_time");
        e.note = clean(o, "note"); e.color = clean(o, "color");
        // An event with no color gets a fixed default.
        if (e.color.isEmpty()) e.color = "#FAF1D6";
        e.location = clean(o, "location"); e.sortOrder = o.optInt("sort_order", 0);
        JSONArray plan = o.optJSONArray("date_plan");
        if (plan != null) e.datePlan = plan;
        // When is_date is absent, an event counts as a date if its date plan has any entries.
        e.isDate = o.optBoolean("is_date", e.datePlan.length() > 0);
        return e;
    }
    private static String clean(JSONObject o, String key) {
        // Missing keys and JSON null both become "", so the literal text "null" never ends up in a
        // field.
        return o.has(key) && !o.isNull(key) ? o.optString(key, "") : "";
    }
    public boolean on(String date) {
        // True when date falls in the inclusive range; string comparison only gives date order for
        // zero-padded year-month-day values.
        return startDate.compareTo(date) <= 0 && endDate.compareTo(date) >= 0;
    }
}

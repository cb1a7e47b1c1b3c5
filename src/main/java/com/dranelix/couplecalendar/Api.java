/*
 * Wraps the calendar server's JSON HTTP API in static blocking methods that throw on failure and
 * must be called off the UI thread. Each method builds a path and an optional JSON body, hands
 * them to request, and parses the returned text into events, holiday sets, profiles, places or raw
 * JSON. A random device identifier is created once, stored in shared preferences and sent as a
 * header on every request made after init or deviceId has run. Requests sent before that carry no
 * device header.
 */
package com.dranelix.couplecalendar;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Api {
    public static final String BASE = System.getProperty("calendar.base", "https://calendar.example");
    /**
     * Empty means not loaded yet; volatile so a value set on one thread is seen by request running
     * on another.
     */
    private static volatile String deviceId = "";

    public static void init(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("device_identity", Context.MODE_PRIVATE);
        String value = prefs.getString("id", "");
        // A new random UUID is generated only on first run, so the identifier stays the same
        // across launches until the app data is cleared.
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString("id", value).apply();
        }
        deviceId = value;
    }

    public static String deviceId(Context context) {
        // Loads the identifier on demand, for code that may run before init.
        if (deviceId.isEmpty()) init(context);
        return deviceId;
    }

    public static ArrayList<Event> events(String start, String end) throws Exception {
        // start and end are appended without URL encoding, so they must already be safe in a query
        // string.
        JSONArray rows = new JSONArray(request("GET", "/api/events?start=" + start + "&end=" + end, null));
        ArrayList<Event> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) list.add(Event.from(rows.getJSONObject(i)));
        return list;
    }

    public static HashSet<String> holidays(String start, String end) throws Exception {
        JSONArray rows = new JSONArray(request("GET", "/api/holidays?start=" + start + "&end=" + end, null));
        HashSet<String> values = new HashSet<>();
        // optString gives an empty string for a row without a date, so the set can contain "".
        for (int i = 0; i < rows.length(); i++) values.add(rows.getJSONObject(i).optString("date"));
        return values;
    }

    public static HashMap<String, String> holidayNames(String start, String end) throws Exception {
        JSONArray rows = new JSONArray(request("GET", "/api/holidays?start=" + start + "&end=" + end, null));
        HashMap<String, String> values = new HashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject holiday = rows.getJSONObject(i);
            // getString throws if a row lacks date or name, so one malformed row fails the whole
            // call, unlike holidays above.
            values.put(holiday.getString("date"), holiday.getString("name"));
        }
        return values;
    }

    public static Event save(Integer id, JSONObject body) throws Exception {
        // A null id creates a new event; otherwise the update path for that id is used, and either
        // way the server's copy is returned.
        String path = id == null ? "/api/events" : "/api/events/" + id + "/update";
        return Event.from(new JSONObject(request("POST", path, body.toString())));
    }

    public static void delete(int id) throws Exception {
        request("DELETE", "/api/events/" + id, null);
    }

    public static void reorderEvents(String date, List<Event> events) throws Exception {
        JSONObject body = new JSONObject();
        JSONArray ids = new JSONArray();
        // The order of the list is the order the server receives, which is the new order for that
        // date.
        for (Event event : events) ids.put(event.id);
        body.put("date", date); body.put("ids", ids);
        request("POST", "/api/events/reorder", body.toString());
    }

    public static JSONArray profiles() throws Exception { return new JSONArray(request("GET", "/api/couple-profile", null)); }

    public static JSONArray saveProfiles(JSONArray people) throws Exception {
        JSONObject body = new JSONObject(); body.put("people", people);
        return new JSONArray(request("POST", "/api/couple-profile", body.toString()));
    }

    public static JSONArray profileLayout() throws Exception {
        // Returns null when the response has no layout array.
        return new JSONObject(request("GET", "/api/profile-layout", null)).optJSONArray("layout");
    }

    public static void saveProfileLayout(JSONArray layout) throws Exception {
        JSONObject body = new JSONObject(); body.put("layout", layout);
        request("POST", "/api/profile-layout", body.toString());
    }

    public static JSONArray places(String tag) throws Exception {
        // null, "all" and "home" all mean no filter; any other tag is URL-encoded into the query.
        String query = tag == null || "all".equals(tag) || "home".equals(tag) ? "" : "?tag=" + URLEncoder.encode(tag, "UTF-8");
        return new JSONArray(request("GET", "/api/travel-places" + query, null));
    }

    public static JSONObject savePlace(JSONObject place) throws Exception {
        return new JSONObject(request("POST", "/api/travel-places", place.toString()));
    }

    public static void deletePlace(int id) throws Exception { request("DELETE", "/api/travel-places/" + id, null); }

    public static JSONArray addressSearch(String query) throws Exception {
        return new JSONArray(request("GET", "/api/address-search?q=" + URLEncoder.encode(query, "UTF-8"), null));
    }

    public static JSONObject appUpdate() throws Exception {
        return new JSONObject(request(
                "GET", "/static/app-update.json?check=" + System.currentTimeMillis(), null
        ));
    }

    public static JSONObject eventChanges(long after) throws Exception {
        return new JSONObject(request(
                "GET", "/api/event-changes?after=" + after, null
        ));
    }

    /**
     * Sends one request and returns the body as text, throwing an IOException for any status of
     * 400 or more.
     */
    static String request(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        c.setRequestProperty("Accept", "application/json");
        // The header is left out while the identifier is still empty.
        if (!deviceId.isEmpty()) c.setRequestProperty("X-Calendar-Device", deviceId);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = c.getResponseCode();
        // For error statuses the body is read from the error stream, which can be null; that case
        // becomes an empty string.
        InputStream raw = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String response;
        if (raw != null) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8))) {
                StringBuilder b = new StringBuilder(); String line;
                while ((line = in.readLine()) != null) b.append(line);
                response = b.toString();
            }
        } else {
            response = "";
        }
        if (status >= 400) {
            // The message is the server's error field when the body is a JSON object, otherwise a
            // generic text with the status; a 500 with an HTML body gives that generic text with
            // 500.
            try { throw new IOException(new JSONObject(response).optString("error", "서버 오류 " + status)); }
            catch (JSONException ignored) { throw new IOException("서버 오류 " + status); }
        }
        return response;
    }

    private Api() {}
}

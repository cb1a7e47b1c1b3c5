/*
 * Runs a background sync on each broadcast: it reads the change feed after a stored cursor, posts
 * one grouped notification for changes made by other devices, and advances the cursor. It then
 * reloads events from seven days back to sixty days ahead into the "events" preference, as JSON
 * keyed by event id, and refreshes the widget. The "sync" SharedPreferences holds both the
 * "change_cursor" and "events" values. schedule() sets a 15-minute inexact repeating alarm that
 * sends this same broadcast, and also fires it once right away. notifyDifference compares two
 * cached maps in that same format and reports additions, changes and deletions inside a date
 * window.
 */
package com.dranelix.couplecalendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 주기적으로 깨어나 이 기기가 아닌 쪽에서 생긴 추가/수정/삭제를 알림으로 띄우고,
 *  -7일~+60일 일정 캐시와 위젯을 갱신한다. */
public class SyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // goAsync keeps the broadcast alive while the worker thread runs, and the finally block
        // releases it on every path, including failures.
        PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                Api.init(ctx);
                SharedPreferences prefs = ctx.getSharedPreferences("sync", Context.MODE_PRIVATE);
                try {
                    // The -1 default is used only before any cursor is stored; the first-sync
                    // check below tests for the key itself, not this value.
                    long cursor = prefs.getLong("change_cursor", -1);
                    JSONObject changes = Api.eventChanges(cursor);
                    long latest = changes.optLong("latest_id", 0);
                    if (!prefs.contains("change_cursor")) {
                        // 첫 동기화: 지금을 기준점으로 잡고 소급 알림은 보내지 않는다.
                        prefs.edit().putLong("change_cursor", latest).apply();
                    } else {
                        JSONArray arr = changes.optJSONArray("changes");
                        String own = Api.deviceId(ctx);
                        notifyChanges(ctx, arr, own);
                        // The cursor moves to the largest change id seen and never below the
                        // stored value, and an entry without an id leaves it unchanged. Example:
                        // stored 40 and ids 41, 43 give 43.
                        long nextId = prefs.getLong("change_cursor", 0);
                        if (arr != null) for (int i = 0; i < arr.length(); i++) {
                            JSONObject c = arr.optJSONObject(i);
                            if (c != null) nextId = Math.max(nextId, c.optLong("id", nextId));
                        }
                        // If notifyChanges throws, this line is skipped, so the same changes are
                        // fetched again on the next run.
                        prefs.edit().putLong("change_cursor", nextId).apply();
                    }
                } catch (Exception e) {
                    // 변경 목록을 받지 못해도 아래 일정 갱신은 계속한다.
                }
                LocalDate today = LocalDate.now();
                // Both bounds are ISO dates from LocalDate.toString, from seven days back to sixty
                // days ahead.
                ArrayList<Event> fresh = Api.events(today.minusDays(7).toString(), today.plusDays(60).toString());
                JSONObject next = encode(fresh);
                // The whole cache is replaced, so events that fall out of the range drop out of
                // it.
                prefs.edit().putString("events", next.toString()).apply();
                CalendarWidget.refresh(ctx);
            } catch (Exception e) {
                // 실패하면 다음 주기에 다시 시도
            } finally {
                pr.finish();
            }
        }).start();
    }

    /**
     * Skips entries whose actor equals this device's id. "added" and "deleted" get their own text,
     * and any other action counts as a change. A malformed entry throws and drops the whole batch.
     */
    static void notifyChanges(Context ctx, JSONArray changes, String own) throws JSONException {
        if (changes == null || changes.length() == 0) return;
        ArrayList<String> msgs = new ArrayList<>();
        for (int i = 0; i < changes.length(); i++) {
            JSONObject c = changes.getJSONObject(i);
            if (own.equals(c.optString("actor"))) continue;
            Event e = Event.from(c.getJSONObject("event"));
            String action = c.optString("action");
            if ("added".equals(action)) msgs.add("추가: " + Notify.addedText(e));
            else if ("deleted".equals(action)) msgs.add("삭제: " + Notify.eventName(e));
            else msgs.add("변경: " + Notify.eventName(e) + " · 일정 내용 변경");
        }
        if (msgs.isEmpty()) return;
        StringBuilder detail = new StringBuilder();
        // Lists at most three lines. Example: five messages show three lines and then "외 2건". The
        // title is singular only when there is exactly one message.
        int show = Math.min(msgs.size(), 3);
        for (int i = 0; i < show; i++) {
            if (detail.length() > 0) detail.append("\n");
            detail.append(msgs.get(i));
        }
        if (msgs.size() > show) detail.append("\n외 ").append(msgs.size() - show).append("건");
        Notify.show(ctx, msgs.size() == 1 ? "다른 기기에서 일정이 변경됐어요" : msgs.size() + "개의 일정이 변경됐어요", detail.toString());
    }

    /**
     * Keys are the event ids as strings, so for duplicate ids only the last event is kept.
     */
    static JSONObject encode(ArrayList<Event> xs) throws JSONException {
        JSONObject o = new JSONObject();
        for (Event e : xs) {
            JSONObject j = new JSONObject();
            j.put("id", e.id); j.put("title", e.title); j.put("event_type", e.type);
            j.put("start_date", e.startDate); j.put("end_date", e.endDate);
            j.put("start_time", e.startTime); j.put("end_time", e.endTime);
            j.put("location", e.location); j.put("note", e.note); j.put("color", e.color);
            j.put("date_plan", e.datePlan);
            o.put(String.valueOf(e.id), j);
        }
        return o;
    }

    /** 이전 캐시와 새 캐시를 비교해 알림 범위 안에서 추가/수정/삭제된 일정만 골라
     *  알림 한 묶음으로 띄운다. */
    static void notifyDifference(Context ctx, JSONObject oldC, JSONObject newC, LocalDate today) throws JSONException {
        // The window is one day narrower on each side than the fetch range, from today-6 to
        // today+59.
        LocalDate ws = today.minusDays(6);
        LocalDate we = today.plusDays(59);
        ArrayList<String> msgs = new ArrayList<>();
        Iterator<String> keys = newC.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Event ev = Event.from(newC.getJSONObject(k));
            if (!oldC.has(k)) {
                if (inNotifyWindow(ev, ws, we)) msgs.add("추가: " + Notify.addedText(ev));
            } else {
                JSONObject oj = oldC.getJSONObject(k), nj = newC.getJSONObject(k);
                // Any difference in the serialized text counts as a change, and the notification
                // shows both the old and new versions.
                if (!oj.toString().equals(nj.toString()) && inNotifyWindow(ev, ws, we))
                    msgs.add("변경: " + Notify.changedText(Event.from(oj), ev));
            }
        }
        // The second pass finds keys present only in the old cache, which are deletions.
        Iterator<String> oi = oldC.keys();
        while (oi.hasNext()) {
            String k = oi.next();
            if (newC.has(k)) continue;
            Event ev = Event.from(oldC.getJSONObject(k));
            if (inNotifyWindow(ev, ws, we)) msgs.add("삭제: " + Notify.eventName(ev));
        }
        if (msgs.isEmpty()) return;
        StringBuilder detail = new StringBuilder();
        int show = Math.min(msgs.size(), 3);
        for (int i = 0; i < show; i++) {
            if (detail.length() > 0) detail.append("\n");
            detail.append(msgs.get(i));
        }
        if (msgs.size() > show) detail.append("\n외 ").append(msgs.size() - show).append("건");
        Notify.show(ctx, msgs.size() == 1 ? "일정 변경 알림" : msgs.size() + "개의 일정이 변경됐어요", detail.toString());
    }

    /**
     * Overlap test: the event counts if it ends on or after ws and starts on or before we.
     * Example: an event ending today-6 is included, and one ending today-7 is not. Unparseable
     * dates return false, so the event is skipped.
     */
    static boolean inNotifyWindow(Event e, LocalDate ws, LocalDate we) {
        try {
            LocalDate s = LocalDate.parse(e.startDate);
            return !LocalDate.parse(e.endDate).isBefore(ws) && !s.isAfter(we);
        } catch (Exception ex) { return false; }
    }

    /** 15분마다 반복 동기화를 예약하고, 지금도 한 번 바로 동기화한다. */
    public static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctx, SyncReceiver.class);
        // The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent, so calling
        // schedule again replaces the alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0x21, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long interval = 15 * 60_000L;
        // The first repeat comes one interval from now, and the system may shift inexact alarms.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pi);
        // Triggers one immediate sync rather than waiting for the first alarm.
        ctx.sendBroadcast(i);
    }
}

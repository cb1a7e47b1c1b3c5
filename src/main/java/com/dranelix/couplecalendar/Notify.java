/*
 * Posts notifications about calendar changes and builds their text from Event fields. show()
 * registers the channel and returns early if the runtime permission is missing on Android 13 and
 * later. Otherwise it posts a notification that opens MainActivity when tapped. The text helpers
 * treat null as empty so that fields can be compared and printed the same way.
 */
package com.dranelix.couplecalendar;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public final class Notify {
  static final String CHANNEL = "calendar_changes";

  private Notify() {}

  public static void channel(Context context) {
    NotificationChannel channel =
        new NotificationChannel(CHANNEL, "일정 변경", NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("일정 추가, 수정 및 삭제 내용 알림");
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  public static void show(Context context, String title, String text) {
    // Registering the channel on every call means show() needs no separate setup; the platform
    // allows creating a channel whose id already exists.
    channel(context);
    // Before Android 13 no runtime permission is needed; from 13 on, without it, the call returns
    // silently and nothing is posted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    PendingIntent pending =
        PendingIntent.getActivity(
            context,
            0,
            new Intent(context, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification =
        new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.calendar_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build();
    // Casting the current time to int gives each post its own id in practice, so notifications
    // stack instead of replacing one another; two posts in the same millisecond would share an id.
    context.getSystemService(NotificationManager.class)
        .notify((int) System.currentTimeMillis(), notification);
  }

  /**
   * Type checks come before the title, so any of the four shift types shows its fixed label and
   * never its title, and a null event gets the generic label.
   */
  static String eventName(Event event) {
    if (event == null) return "일정";
    if ("morning".equals(event.type)) return "D 근무";
    if ("evening".equals(event.type)) return "E 근무";
    if ("night".equals(event.type)) return "N 근무";
    if ("off".equals(event.type)) return "OFF";
    return event.title == null || event.title.isEmpty() ? "기타 일정" : event.title;
  }

  static String addedText(Event event) {
    return eventName(event) + " · " + dateRange(event) + timeSuffix(event);
  }

  /**
   * Both events and their datePlan fields must be non-null, since their fields are read directly.
   * Each difference adds a part of the form "label old → new". Null and empty both display as the
   * placeholder, so a change between them is not counted.
   */
  static String changedText(Event before, Event after) {
    ArrayList<String> changes = new ArrayList<>();
    addChange(changes, "종류", eventName(before), eventName(after));
    addChange(changes, "날짜", dateRange(before), dateRange(after));
    addChange(changes, "시간", timeRange(before), timeRange(after));
    addChange(changes, "위치", before.location, after.location);
    addChange(changes, "메모", before.note, after.note);
    if (!safe(before.color).equals(safe(after.color))) changes.add("색상 변경");
    if (!before.datePlan.toString().equals(after.datePlan.toString())) changes.add("데이트 일정표 변경");
    return eventName(after) + (changes.isEmpty() ? " · 일정 내용 변경" : " · " + join(changes));
  }

  private static void addChange(ArrayList<String> changes, String label, String before, String after) {
    before = display(before);
    after = display(after);
    if (!before.equals(after)) changes.add(label + " " + before + " → " + after);
  }

  private static String dateRange(Event event) {
    return safe(event.startDate).equals(safe(event.endDate))
        ? safe(event.startDate)
        : safe(event.startDate) + "~" + safe(event.endDate);
  }

  private static String timeRange(Event event) {
    String start = safe(event.startTime);
    String end = safe(event.endTime);
    if (start.isEmpty() && end.isEmpty()) return "";
    // With only an end time the result starts with the tilde: an empty start and an end of 18:00
    // give ~18:00, while 09:00 with no end gives 09:00.
    return start + (end.isEmpty() ? "" : "~" + end);
  }

  private static String timeSuffix(Event event) {
    String time = timeRange(event);
    return time.isEmpty() ? "" : " · " + time;
  }

  private static String display(String value) {
    return safe(value).isEmpty() ? "없음" : value;
  }

  private static String safe(String value) {
    return value == null ? "" : value;
  }

  private static String join(ArrayList<String> values) {
    StringBuilder out = new StringBuilder();
    for (String value : values) {
      if (out.length() > 0) out.append(" · ");
      out.append(value);
    }
    return out.toString();
  }
}

/*
 * Keeps one alarm and one notification in step with a JSON snapshot of tasks. update stores the
 * snapshot in the "reminders" preferences and calls schedule, which sets a single alarm for the
 * next reminder instant. When the alarm fires, onReceive reloads that snapshot, posts a
 * notification and schedules again. Snapshots with "scopedTasks" use per-task times from times;
 * others apply one daily time to "tasks" and post through deliver at most once a day. The class
 * lock serializes update and onReceive, which share the same preferences and alarm.
 */
package app.ixnoza.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Reminders extends BroadcastReceiver {
  private static final String CHANNEL = "deadlines";
  private static final int ID = 41;
  private static final String FIRE = "app.ixnoza.android.REMIND";

  /**
   * An unchanged snapshot returns at once, and unparsable JSON writes nothing. A changed "owner"
   * clears the daily "delivered" mark and the shown notification, so the new owner starts fresh.
   */
  static synchronized void update(Context c, String snapshot) {
    SharedPreferences p = c.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    if (snapshot.equals(p.getString("snapshot", ""))) return;
    try {
      JSONObject s = new JSONObject(snapshot);
      SharedPreferences.Editor e = p.edit().putString("snapshot", snapshot);
      if (!s.optString("owner").equals(p.getString("owner", ""))) {
        e.remove("delivered").putString("owner", s.optString("owner"));
        c.getSystemService(NotificationManager.class).cancel(ID);
      }
      e.apply();
      schedule(c, s);
    } catch (JSONException ignored) {}
  }

  /**
   * The request code and intent are identical on every call, so the cancel in schedule matches the
   * alarm set earlier.
   */
  private static PendingIntent alarm(Context c) {
    return PendingIntent.getBroadcast(c, ID,
        new Intent(c, Reminders.class).setAction(FIRE),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // A single alarm is kept at the nearest upcoming reminder; onReceive collects every
  // task whose reminder times include that instant.
  private static void schedule(Context c, JSONObject s) {
    AlarmManager m = c.getSystemService(AlarmManager.class);
    m.cancel(alarm(c));
    // Per-task reminder rules: remember the nearest future reminder time and wake then.
    JSONArray scoped = s.optJSONArray("scopedTasks");
    if (scoped != null) {
      // With no future time, next stays Long.MAX_VALUE, is still stored as nextAt, and no alarm is
      // set.
      long now = System.currentTimeMillis(), next = Long.MAX_VALUE;
      for (int i = 0; i < scoped.length(); i++) {
        JSONObject r = scoped.optJSONObject(i);
        for (long time : times(r, now)) if (time > now) next = Math.min(next, time);
      }
      c.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit()
          .putLong("nextAt", next).apply();
      if (next != Long.MAX_VALUE)
        m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm(c));
      // A snapshot with scopedTasks never reaches the daily path below.
      return;
    }
    JSONArray a = s.optJSONArray("tasks");
    if (a == null || a.length() == 0 || !s.optBoolean("enabled")) {
      c.getSystemService(NotificationManager.class).cancel(ID);
      return;
    }
    // Hour and minute are clamped, so 25:70 becomes 23:59; missing values give 19:00.
    LocalTime t = LocalTime.of(Math.min(23, Math.max(0, s.optInt("hour", 19))),
        Math.min(59, Math.max(0, s.optInt("minute", 0))));
    ZonedDateTime now = ZonedDateTime.now();
    ZonedDateTime next = now.toLocalDate().atTime(t).atZone(now.getZone());
    // A time equal to now counts as passed, so the alarm moves to the same time tomorrow.
    if (!next.isAfter(now)) next = next.plusDays(1);
    boolean any = false;
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      // Only a task still due at or after that fire time justifies setting the alarm.
      if (o != null && o.optLong("due") >= next.toInstant().toEpochMilli()) any = true;
    }
    if (any) m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.toInstant().toEpochMilli(), alarm(c));
  }

  // Daily and legacy reminders are expanded for the start day and the day after only;
  // each fire reschedules from the current time.
  private static List<Long> times(JSONObject o, long now) {
    List<Long> out = new ArrayList<>();
    if (o == null) return out;
    ZoneId z = ZoneId.systemDefault();
    Instant due = Instant.ofEpochMilli(o.optLong("due"));
    LocalDate dueDay = due.atZone(z).toLocalDate();
    LocalDate today = Instant.ofEpochMilli(now).atZone(z).toLocalDate();
    // count is clamped to 1..5, with repeats 30 minutes (1,800,000 ms) apart: count 3 at 19:00
    // gives 19:00, 19:30 and 20:00, and each is kept only if it falls before the deadline.
    int repeats = Math.min(5, Math.max(1, o.optInt("count", 1)));
    // An explicit "first" timestamp replaces the day rules, and any repeat at or after "due" is
    // dropped.
    if (o.has("first")) {
      for (int i = 0; i < repeats; i++) {
        long fire = o.optLong("first") + i * 1_800_000L;
        if (fire < o.optLong("due")) out.add(fire);
      }
      return out;
    }
    LocalTime at;
    try { at = LocalTime.parse(o.optString("time", "19:00")); }
    catch (DateTimeException error) { return out; }
    boolean daily = o.optBoolean("daily");
    LocalDate first = daily
        ? Instant.ofEpochMilli(o.optLong("start")).atZone(z).toLocalDate()
        : dueDay.minusDays(o.optInt("lead", 1));
    boolean rolling = daily || o.optBoolean("legacy");
    // Rolling reminders never look back: a past start day becomes the day of now, and the loop
    // covers that day and the next.
    if (rolling && first.isBefore(today)) first = today;
    for (int offset = 0; offset < (rolling ? 2 : 1); offset++) {
      LocalDate day = first.plusDays(offset);
      // doneDay is compared with the LocalDate.toString form, yyyy-MM-dd.
      if (day.isAfter(dueDay) || day.toString().equals(o.optString("doneDay"))) continue;
      // Daily tasks cut off each day at the due time of day, so a 17:00 due time drops every 19:00
      // reminder; other tasks cut off at the single due instant.
      long deadline = daily
          ? day.atTime(due.atZone(z).toLocalTime()).atZone(z).toInstant().toEpochMilli()
          : o.optLong("due");
      long base = day.atTime(at).atZone(z).toInstant().toEpochMilli();
      for (int i = 0; i < repeats; i++) {
        long time = base + i * 1_800_000L;
        if (time < deadline) out.add(time);
      }
    }
    return out;
  }

  /**
   * Every broadcast ends in schedule, so actions other than FIRE only recompute the alarm.
   */
  @Override public void onReceive(Context c, Intent i) {
    synchronized (Reminders.class) {
      SharedPreferences p = c.getSharedPreferences("reminders", Context.MODE_PRIVATE);
      try {
        JSONObject s = new JSONObject(p.getString("snapshot", "{}"));
        if (FIRE.equals(i.getAction())) {
          JSONArray scoped = s.optJSONArray("scopedTasks");
          if (scoped == null) {
            if (s.optBoolean("enabled")) deliver(c, s, p);
          } else {
            // Nothing is posted if the alarm fires before nextAt or more than a day (86,400,000
            // ms) after it, but rescheduling still happens.
            long scheduled = p.getLong("nextAt", 0), now = System.currentTimeMillis();
            List<String> titles = new ArrayList<>();
            if (scheduled <= now && now - scheduled < 86_400_000L) for (int j = 0; j < scoped.length(); j++) {
              JSONObject payload = scoped.optJSONObject(j);
              // times runs with the scheduled instant as now. A task matches when one of its
              // reminders falls exactly on that instant and the task is not yet due.
              if (payload != null && now < payload.optLong("due") && times(payload, scheduled).contains(scheduled))
                titles.add(payload.optString("title"));
            }
            notifyTasks(c, titles);
          }
        }
        schedule(c, s);
      } catch (JSONException ignored) {}
    }
  }

  /**
   * The "delivered" date limits this to one post per day and is written only when some title was
   * collected. A non-daily task qualifies when it is due within "lead" days (default 3) of today.
   */
  private static void deliver(Context c, JSONObject s, SharedPreferences p) throws JSONException {
    LocalDate today = LocalDate.now();
    if (today.toString().equals(p.getString("delivered", ""))) return;
    ZoneId z = ZoneId.systemDefault();
    long now = System.currentTimeMillis();
    List<String> titles = new ArrayList<>();
    JSONArray a = s.getJSONArray("tasks");
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o == null) continue;
      long due = o.getLong("due");
      if (due >= now && !today.toString().equals(o.optString("doneDay"))) {
        LocalDate day = Instant.ofEpochMilli(due).atZone(z).toLocalDate();
        boolean open = o.optBoolean("daily")
            ? o.optLong("start") <= now
            : !day.isAfter(today.plusDays(s.optInt("lead", 3)));
        if (open) titles.add(o.optString("title"));
      }
    }
    notifyTasks(c, titles);
    if (!titles.isEmpty()) p.edit().putString("delivered", today.toString()).apply();
  }

  private static void notifyTasks(Context c, List<String> titles) {
    NotificationManager m = c.getSystemService(NotificationManager.class);
    // An empty list, or notifications turned off for the app, posts nothing.
    if (titles.isEmpty() || !m.areNotificationsEnabled()) return;
    m.createNotificationChannel(new NotificationChannel(CHANNEL, "课堂待办", NotificationManager.IMPORTANCE_DEFAULT));
    PendingIntent open = PendingIntent.getActivity(c, ID, new Intent(c, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE);
    // Several titles collapse to the first plus a count: three tasks led by "Essay" show as "Essay
    // 等 3 项".
    String title = titles.size() > 1 ? titles.get(0) + " 等 " + titles.size() + " 项" : titles.get(0);
    // The fixed ID replaces an earlier reminder instead of stacking, and private visibility hides
    // the text on a secure lock screen.
    m.notify(ID, new Notification.Builder(c, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("UDo · 课堂待办")
        .setContentText(title).setContentIntent(open).setVisibility(Notification.VISIBILITY_PRIVATE)
        .setAutoCancel(true).build());
  }
}

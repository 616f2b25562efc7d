/*
 * Drives a home-screen widget that shows the nearest upcoming deadline from a JSON task snapshot
 * kept in private shared preferences. store and matchWallpaper write to those preferences and then
 * call refresh, which parses the snapshot and filters and sorts it through upcoming. refresh then
 * builds a compact and an expanded layout through ticket, pushes them to every placed widget, and
 * schedules an RTC alarm for the next moment the countdown text changes or for local midnight.
 * That alarm, and the time, timezone, boot and package-replaced broadcasts, come back through
 * onReceive to refresh again. When no widget is placed or nothing is upcoming, the alarm is
 * cancelled.
 */
package app.ixnoza.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeadlineWidget extends AppWidgetProvider {
    private static final String PREFS = "deadline_widget";
    /**
     * Action of the self-addressed broadcast the refresh alarm fires; onReceive matches on it.
     */
    private static final String REFRESH = "app.ixnoza.android.REFRESH_TICKET";
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M/d");

    /**
     * Returns early when the snapshot string is unchanged, so repeated identical saves do not
     * redraw the widgets or reschedule the alarm.
     */
    static void store(Context context, String snapshot) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (snapshot.equals(preferences.getString("tasks", ""))) return;
        preferences.edit().putString("tasks", snapshot).apply();
        refresh(context);
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores the two colours used to paint the notches in ticket, and redraws at once.
     */
    static void matchWallpaper(Context context, int topColour, int bottomColour) {
        preferences(context).edit()
                .putInt("wallpaperTop", topColour).putInt("wallpaperBottom", bottomColour)
                .apply();
        refresh(context);
    }

    /**
     * Draws a disc of radius size, centred horizontally on a bitmap twice as wide as tall; with
     * top true its centre sits on the top edge, so only the lower half shows, and with top false
     * it sits on the bottom edge, so only the upper half shows.
     */
    private static void drawNotch(RemoteViews widget, int view, int colour, int size, boolean top) {
        Bitmap bitmap = Bitmap.createBitmap(size * 2, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        new Canvas(bitmap).drawCircle(size, top ? 0 : size, size, paint);
        widget.setImageViewBitmap(view, bitmap);
        widget.setViewVisibility(view, View.VISIBLE);
    }

    /**
     * One task as displayed, where due may be a daily item's next occurrence rather than the
     * stored due time.
     */
    static final class Entry {
        final String id; final String title; final String course; final ZonedDateTime due;
        Entry(JSONObject item, ZonedDateTime due) {
            id = item.optString("id");
            title = item.optString("title");
            course = item.optString("course");
            this.due = due;
        }
    }

    /**
     * Skips entries that are not objects, have no id, or whose stored due is not after now. For
     * daily items the stored due acts as the last allowed occurrence, and the time of day is taken
     * from it.
     */
    static ArrayList<Entry> upcoming(JSONArray items, ZonedDateTime now) {
        ArrayList<Entry> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || item.optString("id").isEmpty()) continue;
            ZonedDateTime due = Instant.ofEpochMilli(item.optLong("due")).atZone(now.getZone());
            if (!due.isAfter(now)) continue;
            if (item.optBoolean("daily")) {
                ZonedDateTime start = Instant.ofEpochMilli(item.optLong("start")).atZone(now.getZone());
                LocalDate today = now.toLocalDate();
                // Occurrences start on today or on the start date, whichever is later.
                LocalDate begin = start.toLocalDate().isAfter(today) ? start.toLocalDate() : today;
                due = begin.atTime(due.toLocalTime()).atZone(now.getZone());
                // The occurrence moves one day forward if it has passed, falls before the start
                // time, or its day equals doneDay as an ISO date; for example, with now at 20:00
                // and a daily time of 18:00, today's occurrence has passed, so it becomes 18:00
                // tomorrow.
                if (!due.isAfter(now) || due.isBefore(start)
                        || begin.toString().equals(item.optString("doneDay")))
                    due = due.plusDays(1);
                // The item is dropped when the shifted occurrence lies beyond its stored due.
                if (due.isAfter(Instant.ofEpochMilli(item.optLong("due")).atZone(now.getZone())))
                    continue;
            }
            result.add(new Entry(item, due));
        }
        // Ties on due are broken by id, so the first entry shown is stable across refreshes.
        result.sort(Comparator.comparing((Entry task) -> task.due).thenComparing(task -> task.id));
        return result;
    }

    /**
     * Counts calendar days in the local zone, not 24-hour spans; 0 gives the today label, 1 the
     * tomorrow label, anything else month/day.
     */
    static String day(ZonedDateTime due, ZonedDateTime now) {
        long days = ChronoUnit.DAYS.between(now.toLocalDate(), due.toLocalDate());
        return days == 0 ? "今天" : days == 1 ? "明天" : due.format(DATE);
    }

    private static PendingIntent open(Context context, String id) {
        // The task id is part of the action, so each task gets its own PendingIntent even though
        // all of them use request code 0, because extras alone do not make intents distinct.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("app.ixnoza.android.OPEN_TASK." + id)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("deadlineTask", id);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static RemoteViews ticket(Context context, ArrayList<Entry> upcoming,
            ZonedDateTime now, boolean expanded, String empty) {
        RemoteViews ticket = new RemoteViews(context.getPackageName(), R.layout.deadline_ticket);
        SharedPreferences preferences = preferences(context);
        // Notches are drawn only when both colours are stored; their radius is 7 dp in pixels, but
        // never under 1.
        if (preferences.contains("wallpaperTop") && preferences.contains("wallpaperBottom")) {
            int size = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density * 7));
            drawNotch(ticket, R.id.notch_top, preferences.getInt("wallpaperTop", 0), size, true);
            drawNotch(ticket, R.id.notch_bottom, preferences.getInt("wallpaperBottom", 0), size, false);
        }
        Entry first = upcoming.isEmpty() ? null : upcoming.get(0);
        String number = "—"; String unit = "";
        int stub = 0xFF685578;
        if (first != null) {
            // The remaining time is rounded up to whole minutes: 90,001 ms gives (90,001 + 59,999)
            // / 60,000 = 2.
            long minutes = (first.due.toInstant().toEpochMilli() - now.toInstant().toEpochMilli() + 59_999) / 60_000;
            // Up to 60 minutes shows minutes, up to 1440 shows hours rounded up, and beyond that
            // shows days rounded up; for example, 61 minutes shows 2 h and 1441 minutes shows 2
            // days.
            long value = minutes <= 60 ? minutes : minutes <= 1440 ? (minutes + 59) / 60 : (minutes + 1439) / 1440;
            number = Long.toString(value);
            unit = minutes <= 60 ? "min" : minutes <= 1440 ? "h" : "天";
            // The stub colour has three cases: one hour or less, due later today, and everything
            // else, which keeps the default.
            stub = minutes <= 60 ? 0xFF963E36 : first.due.toLocalDate().equals(now.toLocalDate()) ? 0xFF805A2F : 0xFF685578;
        }
        ticket.setInt(R.id.ticket_stub, "setBackgroundColor", stub);
        ticket.setTextViewText(R.id.widget_course, first == null ? "近期截止" : first.course);
        ticket.setTextViewText(R.id.widget_title, first == null ? empty : first.title);
        ticket.setTextViewText(R.id.widget_date, first == null ? ""
                : day(first.due, now) + " " + first.due.format(CLOCK) + " 截止");
        ticket.setTextViewText(R.id.widget_remaining, first == null ? "" : "剩余");
        ticket.setTextViewText(R.id.widget_number, number);
        ticket.setTextViewText(R.id.widget_unit, unit);
        // The first row stays clickable with an empty id even when there is no task.
        PendingIntent firstIntent = open(context, first == null ? "" : first.id);
        ticket.setOnClickPendingIntent(R.id.first_task, firstIntent);
        ticket.setOnClickPendingIntent(R.id.first_time, firstIntent);
        // The second task appears only in the expanded layout and only when at least two entries
        // exist; otherwise its views are set to GONE.
        boolean second = expanded && upcoming.size() > 1;
        for (int view : new int[]{R.id.second_task, R.id.second_time}) ticket.setViewVisibility(view, second ? View.VISIBLE : View.GONE);
        if (second) {
            Entry item = upcoming.get(1);
            ticket.setTextViewText(R.id.widget_next_course, "下一项 · " + item.course);
            ticket.setTextViewText(R.id.widget_next_title, item.title);
            ticket.setTextViewText(R.id.widget_next_day, day(item.due, now));
            ticket.setTextViewText(R.id.widget_next_time, item.due.format(CLOCK));
            PendingIntent secondIntent = open(context, item.id);
            ticket.setOnClickPendingIntent(R.id.second_task, secondIntent);
            ticket.setOnClickPendingIntent(R.id.second_time, secondIntent);
        }
        return ticket;
    }

    private static PendingIntent timer(Context context) {
        // The same intent is built on every call, so cancel matches the alarm set earlier.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, DeadlineWidget.class).setAction(REFRESH),
                PendingIntent.FLAG_IMMUTABLE);
    }

    static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, DeadlineWidget.class));
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        // With no widget placed, any pending alarm is cancelled and nothing is drawn.
        if (ids.length == 0) { alarm.cancel(timer(context)); return; }
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        JSONObject store;
        // A missing or unparsable snapshot is treated as an empty object.
        try { store = new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("tasks", "{}")); }
        catch (JSONException ignored) { store = new JSONObject(); }
        JSONArray data = store.optJSONArray("items");
        ArrayList<Entry> upcoming = upcoming(data == null ? new JSONArray() : data, now);
        // A snapshot without an items array gets a message asking the user to open the app to
        // sync; an empty array gets the no-deadlines message.
        String empty = data == null ? "打开 UDo 同步任务" : "暂无待截止任务";
        RemoteViews compact = ticket(context, upcoming, now, false, empty);
        RemoteViews expanded = ticket(context, upcoming, now, true, empty);
        for (int id : ids) {
            // On Android 12 and later, the launcher picks between the two layouts by the widget's
            // size, with breakpoints at 200×38 and 200×100 dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.updateAppWidget(id, new RemoteViews(Map.of(
                        new SizeF(200, 38), compact,
                        new SizeF(200, 100), expanded)));
            } else {
                Bundle options = manager.getAppWidgetOptions(id);
                boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                // Before Android 12 the height option is read in dp, minimum height in landscape
                // and maximum in portrait, and 100 or more selects the expanded layout.
                int height = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                manager.updateAppWidget(id, height >= 100 ? expanded : compact);
            }
        }
        if (upcoming.isEmpty()) { alarm.cancel(timer(context)); return; }
        long due = upcoming.get(0).due.toInstant().toEpochMilli();
        long current = now.toInstant().toEpochMilli();
        long remaining = due - current;
        // The cadence matches the displayed unit: a minute within the last hour, an hour within
        // the last day, otherwise a day.
        long cadence = remaining <= TimeUnit.HOURS.toMillis(1) ? 60_000
                : remaining <= TimeUnit.DAYS.toMillis(1) ? 3_600_000 : 86_400_000;
        // Finds the next moment the rounded-up count drops: with 90 minutes left, the cadence is
        // one hour, (5,400,000 − 1) / 3,600,000 = 1, and the boundary is 30 minutes from now, when
        // the display turns from 2 h into 60 min.
        long firstBoundary = due - ((remaining - 1) / cadence) * cadence;
        long midnight = now.toLocalDate().plusDays(1).atStartOfDay(now.getZone()).toInstant().toEpochMilli();
        // Midnight is also a limit, so the today and tomorrow labels change over; RTC does not
        // wake the device, so the alarm fires when it next wakes.
        alarm.set(AlarmManager.RTC, Math.min(firstBoundary, midnight), timer(context));
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) { refresh(context); }
    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) { refresh(context); }
    /**
     * Once the last widget is removed, the refresh alarm is cancelled.
     */
    @Override public void onDisabled(Context context) { context.getSystemService(AlarmManager.class).cancel(timer(context)); }

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Refreshes on its own alarm and whenever the clock, the timezone, the package or a reboot
        // could make the shown countdown or the alarm stale; every other action goes to the base
        // class, which dispatches to onUpdate and the related callbacks.
        if (REFRESH.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)) refresh(context);
        else super.onReceive(context, intent);
    }
}

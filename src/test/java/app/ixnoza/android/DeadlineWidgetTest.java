/*
 * Tests DeadlineWidget. The page pushes a JSON task list through widgetSnapshot; the widget stores
 * it in its preferences, draws the nearest task (and a second one when the host gives it room),
 * and sets an RTC alarm whose broadcast redraws from the stored list. place and shown play the
 * launcher: shown reads the shadow manager's last RemoteViews by reflection and applies them at a
 * chosen size, so size-dependent layouts can be checked. The file also covers the pin request and
 * its fallback, and how upcoming rolls daily tasks forward and orders entries.
 */
package app.ixnoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeadlineWidgetTest {
  /**
   * Title and course are derived from the id so assertions can tell tasks apart; due is in epoch
   * milliseconds.
   */
  static JSONObject task(String id, long due) throws Exception {
    return new JSONObject().put("id", id).put("title", "作业 " + id).put("course", "课程 " + id).put("due", due);
  }

  /** Places a deadline widget, as a launcher would. */
  static int place() {
    Application app = RuntimeEnvironment.getApplication();
    return shadowOf(AppWidgetManager.getInstance(app)).createWidget(DeadlineWidget.class, R.layout.deadline_ticket);
  }

  /** Plays the host: lays out the widget's last views at the size it has on the home screen. */
  static View shown(int id, float height) {
    Application app = RuntimeEnvironment.getApplication();
    // Reads private fields of the shadow by name, so the assertions depend on those field names.
    Map<Integer, Object> widgets = ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos");
    RemoteViews views = ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
    // The width is fixed at 200 and only the height varies; applying at a size lets the
    // RemoteViews pick the layout meant for that size.
    return views.apply(app, null, null, new SizeF(200, height));
  }

  static String text(View ticket, int id) { return ((TextView) ticket.findViewById(id)).getText().toString(); }

  @Test public void snapshotShowsTheNearestTasksAndSetsTheNextRefresh() throws Exception {
    int id = place();
    // Before any snapshot, the widget asks the user to open the app to sync.
    assertEquals("打开 UDo 同步任务", text(shown(id, 38), R.id.widget_title));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    long now = System.currentTimeMillis();
    // The two tasks arrive out of order, with b in three days and a in 30 minutes; a must still
    // come first.
    Page.call(activity, "widgetSnapshot", new JSONObject().put("items", new JSONArray()
        .put(task("b", now + 3 * 86_400_000L)).put(task("a", now + 30 * 60_000))).toString());

    View compact = shown(id, 38);
    assertEquals("课程 a", text(compact, R.id.widget_course));
    assertEquals("作业 a", text(compact, R.id.widget_title));
    // 30 minutes left is split into a number, 30, and a unit, min.
    assertEquals("30", text(compact, R.id.widget_number));
    assertEquals("min", text(compact, R.id.widget_unit));
    // The stub colour for a task this close is pinned exactly.
    assertEquals(0xFF963E36, ((ColorDrawable) compact.findViewById(R.id.ticket_stub).getBackground()).getColor());
    // At height 38 the second task is hidden; at 120 it appears with a next-item prefix.
    assertEquals(View.GONE, compact.findViewById(R.id.second_task).getVisibility());
    View tall = shown(id, 120);
    assertEquals("作业 b", text(tall, R.id.widget_next_title));
    assertEquals("下一项 · 课程 b", text(tall, R.id.widget_next_course));

    // The refresh alarm wakes when the minute count changes, and its broadcast redraws.
    ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm refresh = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC, refresh.type);
    // The trigger falls within the next minute, which is when the shown minute count can change.
    assertTrue(refresh.triggerAtTime > now && refresh.triggerAtTime <= now + 60_000);
    // The stored list is replaced directly, so the redraw after the broadcast must come from the
    // preferences and not from earlier state.
    DeadlineWidget.preferences(activity).edit().putString("tasks", "{\"items\":[]}").commit();
    refresh.operation.send();
    Page.await(() -> "暂无待截止任务".equals(text(shown(id, 38), R.id.widget_title)));

    // A tap on the task opens the app with its id.
    Page.call(activity, "widgetSnapshot", new JSONObject().put("items", new JSONArray().put(task("a", now + 3_600_000))).toString());
    // Clicking the first task row fires its launch intent; the deadlineTask extra carries the
    // task's id.
    shown(id, 38).findViewById(R.id.first_task).performClick();
    Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("a", open.getStringExtra("deadlineTask"));
  }

  @Test public void pinningAsksTheLauncherOrExplains() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Without launcher pin support, a toast explains the manual steps.
    Page.call(activity, "pinDeadlineWidget");
    assertEquals("长按桌面空白处，选择小组件 → UDo → 近期截止", ShadowToast.getTextOfLatestToast());
    AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
    shadowOf(widgets).setRequestPinAppWidgetSupported(true);
    // With pin support, no further toast appears (the count stays 1) and a widget instance exists.
    Page.call(activity, "pinDeadlineWidget");
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(1, widgets.getAppWidgetIds(new ComponentName(activity, DeadlineWidget.class)).length);
  }

  @Test public void dailyTasksRollOverAndSortByDueThenId() throws Exception {
    // The clock is fixed at noon. d is daily at 09:00, so today's time has passed and it comes
    // tomorrow at 09:00. e's and f's 15:00 today is marked done; e moves to tomorrow, while f ends
    // today and is dropped. b and c are due tomorrow at 15:00, and z, already overdue, is absent.
    // Entries sort by due, then by id: d, then b, c, e.
    ZoneId zone = ZoneId.systemDefault();
    ZonedDateTime now = LocalDate.of(2026, 3, 2).atTime(12, 0).atZone(zone);
    long noon = now.toInstant().toEpochMilli(), hour = 3_600_000;
    JSONArray items = new JSONArray()
        // Daily at 09:00 until the 10th: today's time has passed, so tomorrow.
        .put(task("d", noon - 3 * hour + 8 * 86_400_000L).put("daily", true).put("start", noon - 86_400_000L))
        // Daily at 15:00, but today is done: tomorrow.
        .put(task("e", noon + 3 * hour + 8 * 86_400_000L).put("daily", true).put("start", noon - 86_400_000L)
            .put("doneDay", "2026-03-02"))
        // Daily at 15:00 ending today, but today is done: dropped.
        .put(task("f", noon + 3 * hour).put("daily", true).put("start", noon - 86_400_000L)
            .put("doneDay", "2026-03-02"))
        .put(task("c", noon + 27 * hour)).put(task("b", noon + 27 * hour)).put(task("z", noon - hour));
    ArrayList<String> order = new ArrayList<>();
    // Joins each id with its local due time, so one comparison checks both the order and the
    // computed occurrences.
    for (DeadlineWidget.Entry entry : DeadlineWidget.upcoming(items, now)) order.add(entry.id + entry.due.toLocalDateTime());
    assertEquals(List.of("d2026-03-03T09:00", "b2026-03-03T15:00", "c2026-03-03T15:00",
        "e2026-03-03T15:00"), order);
  }
}

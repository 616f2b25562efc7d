/*
 * Drives reminder scheduling under Robolectric in two ways: through Page.call on a MainActivity,
 * as the page would, and directly through Reminders.update on the application context. Each test
 * then reads the next alarm from the shadow AlarmManager and the notification with id 41 from the
 * shadow NotificationManager. Snapshots are JSON strings holding scopedTasks, or an enabled flag
 * with tasks, and are built from task(). After an alarm fires, the main looper is idled so the
 * posted work runs before the notice and the next alarm are checked. The last test covers the
 * permission request and the settings screen offered after it.
 */
package app.ixnoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
  private static final long HOUR = 3_600_000L;

  /**
   * Stores count as given, and sets due to 48 hours after the first reminder; for example first =
   * t gives due = t + 172,800,000 ms.
   */
  private static JSONObject task(String title, long first, int count) throws Exception {
    return new JSONObject().put("title", title).put("due", first + 48 * HOUR).put("first", first).put("count", count);
  }

  /**
   * With no arguments this yields an empty scopedTasks array, which the tests use to clear
   * reminders.
   */
  private static String snapshot(JSONObject... tasks) throws Exception {
    return new JSONObject().put("scopedTasks", new JSONArray(List.of(tasks))).toString();
  }

  /**
   * Returns null when no alarm is scheduled, which the tests assert after clearing.
   */
  private static ShadowAlarmManager.ScheduledAlarm alarm(Context c) {
    return shadowOf(c.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
  }

  @Test public void nearestReminderFiresWithTheDueTasks() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // One second ahead, so the first reminder is still in the future when it is scheduled.
    long first = System.currentTimeMillis() + 1000;
    JSONObject tasks = new JSONObject(snapshot(task("实验报告", first, 2), task("读书笔记", first, 1),
        task("复习", first + 5 * HOUR, 1))).put("owner", "u1");
    // A null entry, which scheduling passes over, neither stops the notice nor the next alarm.
    tasks.getJSONArray("scopedTasks").put(JSONObject.NULL);
    Page.call(activity, "reminders", tasks.toString());
    ShadowAlarmManager.ScheduledAlarm alarm = alarm(activity);
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
    // The nearest time wins: first, not the task at first + 5 h.
    assertEquals(first, alarm.triggerAtTime);

    // Waits until the trigger time has passed, plus 10 ms, so the tasks count as due when the
    // PendingIntent is sent.
    Thread.sleep(Math.max(0, first - System.currentTimeMillis() + 10));
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager shade = activity.getSystemService(NotificationManager.class);
    Notification notice = shadowOf(shade).getNotification(41);
    assertEquals("UDo · 课堂待办", notice.extras.getString(Notification.EXTRA_TITLE));
    // Shows the first due task's title and the number due at that time, 2; the task five hours
    // later is left out.
    assertEquals("实验报告 等 2 项", notice.extras.getString(Notification.EXTRA_TEXT));
    // The next alarm is half an hour after first, which is earlier than the task at first + 5 h.
    assertEquals(first + HOUR / 2, alarm(activity).triggerAtTime);

    // An empty snapshot with another owner removes both the shown notice and the pending alarm.
    Page.call(activity, "reminders", new JSONObject(snapshot()).put("owner", "u2").toString());
    assertNull(shadowOf(shade).getNotification(41));
    assertNull(alarm(activity));
  }

  @Test public void repeatsStopAtFiveAndADoneDayIsSkipped() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    long now = System.currentTimeMillis();
    // Repeats fall half an hour apart: the fifth is still ahead, a sixth would be too.
    Reminders.update(c, snapshot(task("a", now - 110 * 60_000, 9)));
    // With first at now − 110 min, repeats fall at −110, −80, −50, −20 and +10 min, so the fifth,
    // at +10 min, is the alarm.
    assertEquals(now + 10 * 60_000, alarm(c).triggerAtTime);
    Reminders.update(c, snapshot(task("a", now - 130 * 60_000, 9)));
    // At now − 130 min the fifth repeat lands at −10 min, already past; no alarm remains even
    // though count is 9.
    assertNull(alarm(c));

    // A daily task at midnight: tomorrow's is the only one ahead, and it is done.
    JSONObject daily = new JSONObject().put("title", "背单词").put("daily", true).put("start", now)
        .put("due", now + 120 * HOUR).put("time", "00:00").put("doneDay", LocalDate.now().plusDays(1).toString());
    // The only occurrence ahead is tomorrow's, and doneDay names tomorrow, so nothing is
    // scheduled.
    Reminders.update(c, snapshot(daily));
    assertNull(alarm(c));
    // put changes daily in place; clearing doneDay brings back tomorrow's midnight in the system
    // zone.
    Reminders.update(c, snapshot(daily.put("doneDay", "")));
    assertEquals(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        alarm(c).triggerAtTime);
  }

  @Test public void dailyNoticeSkipsANullTaskAndReschedules() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    JSONObject task = new JSONObject().put("title", "实验报告").put("due", System.currentTimeMillis() + 48 * HOUR);
    Reminders.update(c, new JSONObject().put("enabled", true)
        .put("tasks", new JSONArray().put(JSONObject.NULL).put(task)).toString());
    ShadowAlarmManager.ScheduledAlarm alarm = alarm(c);
    // fireAlarm delivers the alarm at once, without waiting for its time.
    shadowOf(c.getSystemService(AlarmManager.class)).fireAlarm(alarm);
    shadowOf(Looper.getMainLooper()).idle();
    Notification notice = shadowOf(c.getSystemService(NotificationManager.class)).getNotification(41);
    assertEquals("实验报告", notice.extras.getString(Notification.EXTRA_TEXT));
    // After firing, an alarm is scheduled again at the same trigger time as the fired one.
    assertEquals(alarm.triggerAtTime, alarm(c).triggerAtTime);
  }

  @Test public void notificationPermissionIsAskedOnceThenSettingsAreOffered() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    assertFalse((Boolean) Page.call(activity, "notificationsEnabled"));
    // The first call requests POST_NOTIFICATIONS at runtime.
    Page.call(activity, "enableNotifications");
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // Drains any started activity, so the intent read below is the one the dialog starts.
    shadowOf(activity).getNextStartedActivity();
    // A second call shows a dialog instead; its positive button opens this package's notification
    // settings.
    Page.call(activity, "enableNotifications");
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals("app.ixnoza.android", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }
}

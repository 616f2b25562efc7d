package app.ixnoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ClassAlertsTest {
  /**
   * 64 hex characters, made by repeating a 16-character block four times.
   */
  private static final String TOKEN = "0123456789abcdef".repeat(4);

  /**
   * The seq drives both the notification tag and the proposal name, so event 2 yields udo.class.2
   * and proposal-2.
   */
  private static JSONObject event(long seq, String title) throws Exception {
    return new JSONObject().put("seq", seq).put("proposal", "proposal-" + seq).put("title", title)
        .put("body", "高等数学");
  }

  /** Runs the job as the scheduler would and waits for it to finish. */
  private static void runJob() throws Exception {
    // onStartJob gets no parameters; the job finishes on another thread, so the test polls the
    // shadow's finished flag.
    ClassAlerts job = Robolectric.setupService(ClassAlerts.class);
    job.onStartJob(null);
    Page.await(() -> shadowOf(job).getIsJobFinished());
  }

  @Test public void enabledSessionPostsEachNewEventOnceUntilTheServerRefusesIt() throws Exception {
    try (StandInServer servers = new StandInServer()) {
      servers.session(TOKEN, event(1, "新提议"), event(2, "作业公布"));
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity activity = controller.get();
      NotificationManager shade = activity.getSystemService(NotificationManager.class);
      JobScheduler scheduler = activity.getSystemService(JobScheduler.class);

      Page.call(activity, "configureClassAlerts", TOKEN);
      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("开启应用提醒", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // Runs the click handler's queued work so the job is scheduled before it is looked up.
      shadowOf(Looper.getMainLooper()).idle();
      assertNotNull(scheduler.getPendingJob(6138));
      // Both events, seq 1 and 2, are posted by the first run.
      Page.await(() -> shadowOf(shade).size() == 2);
      Notification second = shadowOf(shade).getNotification("udo.class.2", 0);
      assertEquals("作业公布", second.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("高等数学", second.extras.getString(Notification.EXTRA_TEXT));

      // Tapping it opens the app, and the page takes the proposal once.
      Intent tap = shadowOf(second.contentIntent).getSavedIntent();
      controller.newIntent(tap);
      assertEquals("proposal-2", Page.call(activity, "takeClassProposal"));
      // The proposal is taken once; a second call returns null.
      assertNull(Page.call(activity, "takeClassProposal"));

      // The cursor has passed both events: the job posts only the newer one.
      shade.cancelAll();
      // The earlier notifications were just cleared, so the count below covers only this run. Seq
      // 1 and 2 are at or below the cursor and are skipped.
      servers.session(TOKEN, event(1, "新提议"), event(2, "作业公布"), event(3, "处理结果"));
      runJob();
      assertEquals(1, shadowOf(shade).size());
      assertNotNull(shadowOf(shade).getNotification("udo.class.3", 0));

      // With the token unknown to the server, the run clears the shade, unschedules itself and
      // disables alerts.
      servers.forget(TOKEN);
      runJob();
      assertEquals(0, shadowOf(shade).size());
      assertNull(scheduler.getPendingJob(6138));
      assertFalse(ClassAlerts.enabled(activity, TOKEN));
    }
  }
}

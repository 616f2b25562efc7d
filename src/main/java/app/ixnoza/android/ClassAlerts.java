/*
 * Polls a server inbox with a stored session token and posts one notification per new event, both
 * from a periodic job and on demand. enable stores the token, creates the channel, schedules a
 * persisted 15-minute job and pulls once at once; clear wipes the preferences, cancels the job and
 * removes tagged notifications. Every pull runs on one single-thread executor, and the static
 * methods and the posting section lock the class, so a session change cannot interleave with
 * posting. The cursor preference holds the seq of the last posted event and is sent as since.
 */
package app.ixnoza.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClassAlerts extends JobService {
  /**
   * TAG prefixes both notification tags and intent actions, and clear uses it to find this class's
   * notifications.
   */
  private static final String CHANNEL = "class_activity", TAG = "udo.class.";
  private static final int JOB = 6138;
  private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
  /**
   * Set when a job starts and cleared by onStopJob, so a late result does not finish a job that
   * has already been stopped.
   */
  private volatile JobParameters activeJob;

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("class_alerts", Context.MODE_PRIVATE);
  }

  static synchronized boolean enabled(Context c, String token) {
    // An empty token is never enabled, even if the stored session is empty too.
    return !token.isEmpty() && token.equals(prefs(c).getString("session", ""));
  }

  static synchronized void clear(Context c) {
    // Returns early when no session is stored, so repeated clears skip the job cancel and the
    // notification scan.
    if (!prefs(c).contains("session")) return;
    prefs(c).edit().clear().apply();
    c.getSystemService(JobScheduler.class).cancel(JOB);
    NotificationManager notifications = c.getSystemService(NotificationManager.class);
    for (StatusBarNotification n : notifications.getActiveNotifications())
      if (n.getTag() != null && n.getTag().startsWith(TAG))
        notifications.cancel(n.getTag(), n.getId());
  }

  static synchronized void reconcile(Context c, String token) {
    if (!enabled(c, token)) clear(c);
  }

  static synchronized void enable(Context c, String token) {
    // A token that is not 64 hex characters is ignored and the current state is kept. Switching to
    // a different token clears first so the old cursor and notifications do not carry over, while
    // re-enabling the same token keeps the cursor.
    if (!token.matches("[a-fA-F0-9]{64}")) return;
    if (!enabled(c, token)) clear(c);
    prefs(c).edit().putString("session", token).apply();
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    nm.createNotificationChannel(
        new NotificationChannel(CHANNEL, "作业与课堂提议", NotificationManager.IMPORTANCE_DEFAULT));
    JobInfo job =
        new JobInfo.Builder(JOB, new ComponentName(c, ClassAlerts.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(15 * 60_000L)
            .build();
    // Scheduling with the same job id replaces any existing job.
    c.getSystemService(JobScheduler.class).schedule(job);
    check(c);
  }

  static void check(Context c) {
    Context appContext = c.getApplicationContext();
    // The application context is passed on so the queued task holds no reference to an activity.
    if (!prefs(appContext).contains("session")) return;
    WORK.execute(() -> pull(appContext));
  }

  // Returns false only when the job should be retried later.
  private static boolean pull(Context c) {
    SharedPreferences p = prefs(c);
    String token = p.getString("session", "");
    NotificationManager manager = c.getSystemService(NotificationManager.class);
    // Returns true, so there is no retry; the cursor is left unchanged, so pending events wait
    // until notifications are allowed.
    if (token.isEmpty() || !manager.areNotificationsEnabled()) return true;
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return true;
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection)
          new URL("https://service.example/v1/alerts/inbox").openConnection();
      conn.setInstanceFollowRedirects(false);
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(10000);
      conn.setRequestProperty("Authorization", "Bearer " + token);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);
      // On the first pull the body is {"since":0}.
      byte[] body = new JSONObject().put("since", p.getLong("cursor", 0)).toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream output = conn.getOutputStream()) { output.write(body); }
      int status = conn.getResponseCode();
      // The server no longer accepts this session: drop it unless it was replaced meanwhile.
      if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
        synchronized (ClassAlerts.class) {
          // The token is compared again under the lock so that a session installed meanwhile is
          // not cleared.
          if (enabled(c, token)) clear(c);
        }
        return true;
      }
      // Any status other than 200 or 401 reports a retry.
      if (status != HttpURLConnection.HTTP_OK) return false;
      try (InputStream input = conn.getInputStream();
           Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
        JSONArray events = new JSONObject(scanner.next()).getJSONArray("events");
        synchronized (ClassAlerts.class) {
          if (!enabled(c, token)) return true;
          for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            long seq = e.getLong("seq");
            // The cursor is re-read on each pass because the loop advances it. With a cursor of 5
            // and events 6, 4, 7, it posts 6, skips 4 and posts 7.
            if (seq <= p.getLong("cursor", 0)) continue;
            String proposal = e.getString("proposal");
            // An action that is unique per seq keeps PendingIntents with request code 0 from
            // matching each other, where FLAG_UPDATE_CURRENT would overwrite the extras.
            Intent intent = new Intent(c, MainActivity.class)
                .setAction(TAG + seq)
                .putExtra("classProposal", proposal)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent tap = PendingIntent.getActivity(c, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_udo)
                .setContentTitle(e.getString("title"))
                .setContentText(e.getString("body"))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(tap).build();
            manager.notify(TAG + seq, 0, n);
            // The cursor advances after each notification, so if a later event fails to parse, the
            // earlier ones are kept and the retry starts after them.
            p.edit().putLong("cursor", seq).apply();
          }
        }
      }
      return true;
    } catch (Exception ignored) {
      return false;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Returning true keeps the job open while the pull runs on the executor; the result is posted to
   * the main thread and jobFinished asks for a reschedule when the pull failed.
   */
  @Override public boolean onStartJob(JobParameters params) {
    activeJob = params;
    WORK.execute(() -> {
      boolean ok = pull(this);
      new Handler(Looper.getMainLooper()).post(() -> {
        if (activeJob == params) {
          activeJob = null;
          jobFinished(params, !ok);
        }
      });
    });
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) {
    // Asks the scheduler to reschedule; a pull already running continues, but its result no longer
    // finishes this job.
    activeJob = null;
    return true;
  }
}

/*
 * Checks a release manifest at the configured origin over HTTPS, offers a newer build in a dialog,
 * then downloads, verifies and hands the package to the system installer. check reads latest.json
 * on a background thread and compares its versionCode with the installed one; the dialog's
 * positive button calls download, which streams the archive into the cache, checks its SHA-256,
 * package name, version and signatures, and renames it to its hash before install. The flag
 * working is set back to false only inside runOnUiThread callbacks, and it keeps a check and a
 * download from overlapping. When install permission is missing, install parks the file in waiting
 * and resume either finishes the install or drops it.
 */
package app.ixnoza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
  private final Activity activity;
  private final String origin;
  /**
   * working blocks a new check or download while one is running; prompted stops further automatic
   * checks once a dialog has been shown by this instance.
   */
  private boolean working, prompted;
  /**
   * The verified package held while the user is in the unknown-sources settings screen.
   */
  private File waiting;

  AppUpdates(Activity activity, String origin) {
    this.activity = activity;
    this.origin = origin;
  }

  void resume() {
    // A parked file is retried exactly once, because waiting is cleared first; on that call no
    // version check runs.
    if (waiting != null) {
      File apk = waiting;
      waiting = null;
      if (activity.getPackageManager().canRequestPackageInstalls()) install(apk);
      else message("已取消安装，可以稍后再更新");
    } else {
      check(false);
    }
  }

  private void message(String s) {
    Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
  }

  private boolean alive() {
    return !activity.isFinishing() && !activity.isDestroyed();
  }

  void check(boolean manual) {
    long now = System.currentTimeMillis(),
        last = activity.getPreferences(Context.MODE_PRIVATE).getLong("versionCheck", 0);
    // Automatic checks run at most every six hours (or after the clock went backwards).
    if (working || !manual && (prompted || now >= last && now - last < 21_600_000)) return;
    // A manual check bypasses both the six-hour limit and the prompted flag, but still returns
    // while working is set. For example, a check 18,000,000 ms after the last one is skipped only
    // when it is automatic.
    working = true;
    new Thread(
            () -> {
              try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The manifest is capped at 16 KiB; a larger body throws and lands in the failure
                // branch.
                fetch("latest.json", out, 16 * 1024);
                JSONObject release = new JSONObject(out.toString("UTF-8"));
                int code = release.getInt("versionCode");
                String name = release.getString("versionName"), hash = release.getString("sha256");
                // A non-positive code or a hash that is not 64 lowercase hex characters counts as
                // a failed check; the hash is later used as a file name.
                if (code <= 0 || !hash.matches("[0-9a-f]{64}")) throw new IOException();
                PackageInfo current =
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                activity.runOnUiThread(
                    () -> {
                      working = false;
                      if (!alive()) return;
                      // The timestamp is stored only after a successful fetch and parse, so
                      // failures do not push back the next automatic check.
                      activity
                          .getPreferences(Context.MODE_PRIVATE)
                          .edit()
                          .putLong("versionCheck", now)
                          .apply();
                      if (code <= current.versionCode) {
                        if (manual) message("已经是最新版本 " + current.versionName);
                        return;
                      }
                      // No dialog is shown while the activity is being recreated; prompted stays
                      // false so a later check can ask again.
                      if (activity.isChangingConfigurations()) return;
                      prompted = true;
                      new AlertDialog.Builder(activity)
                          .setTitle("UDo " + name + " 可更新")
                          .setMessage("下载完成后，系统会请你确认安装。")
                          .setNegativeButton("稍后", null)
                          .setPositiveButton("下载更新", (d, w) -> download(code, hash))
                          .show();
                    });
              } catch (Exception failure) {
                activity.runOnUiThread(
                    () -> {
                      working = false;
                      if (manual && alive()) message("无法检查版本，请稍后重试");
                    });
              }
            },
            "udo-version")
        .start();
  }

  /**
   * Appends path to origin plus "/android/", refuses redirects and treats any status other than
   * 200 as an IOException. Reading aborts once the running total exceeds limit, so chunks already
   * written stay in output. The connection is disconnected on every path.
   */
  private void fetch(String path, OutputStream output, int limit) throws IOException {
    HttpsURLConnection conn =
        (HttpsURLConnection) new URL(origin + "/android/" + path).openConnection();
    conn.setInstanceFollowRedirects(false);
    conn.setConnectTimeout(10_000);
    conn.setReadTimeout(20_000);
    try {
      if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException();
      try (InputStream in = conn.getInputStream()) {
        byte[] buf = new byte[16 * 1024];
        int total = 0, n;
        while ((n = in.read(buf)) != -1) {
          total += n;
          if (total > limit) throw new IOException();
          output.write(buf, 0, n);
        }
      }
    } finally {
      conn.disconnect();
    }
  }

  private void download(int code, String hash) {
    if (working) return;
    working = true;
    message("正在下载 UDo 更新");
    new Thread(
            () -> {
              File tmp = null;
              try {
                File dir = new File(activity.getCacheDir(), "updates");
                dir.mkdirs();
                // The temporary file lives in cache/updates and is deleted in finally unless it
                // has been moved.
                tmp = File.createTempFile("update", ".tmp", dir);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (OutputStream out =
                    new DigestOutputStream(new FileOutputStream(tmp), digest)) {
                  fetch("UDo-" + code + ".apk", out, 64 * 1024 * 1024);
                }
                // Both sides are compared as positive integers, so leading zero bytes of the
                // digest and leading zeros in the hex string compare equal.
                if (!new BigInteger(1, digest.digest()).equals(new BigInteger(hash, 16)))
                  throw new IOException();
                // The archive must be the announced version of this package, signed like the installed app.
                PackageManager pm = activity.getPackageManager();
                PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                PackageInfo apk = pm.getPackageArchiveInfo(tmp.toString(), PackageManager.GET_SIGNATURES);
                // Rejects an unparsable archive, a different package name, a version other than
                // the announced code, a version not newer than the installed one, or a signature
                // array that is empty or differs from the installed app's.
                if (apk == null || !installed.packageName.equals(apk.packageName) || apk.versionCode != code
                    || code <= installed.versionCode || apk.signatures == null || apk.signatures.length == 0
                    || !Arrays.equals(apk.signatures, installed.signatures)) throw new IOException();
                // Naming the file after its hash gives install a stable name to expose; a previous
                // download with the same hash is overwritten.
                File file = new File(dir, hash + ".apk");
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                activity.runOnUiThread(
                    () -> {
                      working = false;
                      if (alive()) install(file);
                    });
                // The file has already been moved, so clearing tmp keeps finally from trying to
                // delete it.
                tmp = null;
              } catch (Exception failure) {
                activity.runOnUiThread(
                    () -> {
                      working = false;
                      if (alive()) message("更新包下载或校验失败，可在「我的」重试");
                    });
              } finally {
                if (tmp != null) tmp.delete();
              }
            },
            "udo-apk")
        .start();
  }

  /**
   * Without install permission, opens the per-app unknown-sources settings and remembers the file
   * for resume. Otherwise it builds a content URI under UpdateFile.AUTHORITY with the file name as
   * the only path segment and grants the installer read access to it.
   */
  private void install(File apk) {
    try {
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        waiting = apk;
        activity.startActivity(
            new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
        return;
      }
      Uri uri =
          new Uri.Builder()
              .scheme("content")
              .authority(UpdateFile.AUTHORITY)
              .appendPath(apk.getName())
              .build();
      activity.startActivity(
          new Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, UpdateFile.TYPE)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    } catch (RuntimeException failure) {
      // For example, an ActivityNotFoundException when no activity handles the intent; the parked
      // file is dropped so resume runs a normal check next time.
      waiting = null;
      message("未能打开系统安装界面，请在「我的」重试");
    }
  }
}

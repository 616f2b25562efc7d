package app.ixnoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUpdatesTest.SignedArchives.class)
public class AppUpdatesTest {
  /**
   * Resolved against the udo.android system property. With the property unset, File treats the
   * null parent as absent and the path is just the bare name.
   */
  static final File NEWER = new File(System.getProperty("udo.android"), "UDo-2.apk");

  /** The device's part that Robolectric's parser lacks: reading an archive's signer. */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class SignedArchives extends ShadowApplicationPackageManager {
    /**
     * Asks the parent with no flags, because its parser does not fill signatures. It then attaches
     * the signer itself, and only when the caller asked for GET_SIGNATURES. A null parse result is
     * returned unchanged.
     */
    @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
      PackageInfo info = super.getPackageArchiveInfo(path, 0);
      if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers(path);
      return info;
    }
  }

  /**
   * Opens the archive with verification on and reads each entry to the end, because JarFile
   * reports an entry's certificates only after its bytes have been consumed. Entries without
   * certificates are skipped. The first signed entry decides, and only the first certificate of
   * its chain becomes the Signature. An archive with no signed entry yields null, and I/O or
   * encoding errors fail the test as an AssertionError.
   */
  static Signature[] signers(String path) {
    try (JarFile jar = new JarFile(path, true)) {
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
        Certificate[] signer = entry.getCertificates();
        if (signer != null) return new Signature[] {new Signature(signer[0].getEncoded())};
      }
      return null;
    } catch (IOException | java.security.GeneralSecurityException e) {
      throw new AssertionError(e);
    }
  }

  private StandInServer servers;
  /**
   * Set by offered so a test can drive the activity's lifecycle after the dialog. Tests that build
   * their own activity leave it unset.
   */
  private ActivityController<MainActivity> controller;

  /**
   * Serves NEWER as version code 2 named 2.0, then puts NEWER's signer on the installed package's
   * record.
   */
  @Before public void serve() throws Exception {
    servers = new StandInServer();
    servers.release(NEWER, 2, "2.0");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("app.ixnoza.android").signatures =
        signers(NEWER.getPath());
  }

  @After public void stop() { servers.close(); }

  /** The automatic check on launch. */
  private AlertDialog offered() throws Exception {
    // Builds and starts the activity. The launch check runs off the main thread, so the test waits
    // until a dialog exists and then checks that its title names the served version.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    Page.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("UDo 2.0 可更新", shadowOf(offer).getTitle().toString());
    return offer;
  }

  @Test public void newerBuildIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
    offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    MainActivity activity = controller.get();
    Page.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    // Installs are not yet allowed: the settings screen first, the install on the next resume.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    // Allowing installs and then pausing and resuming stands in for the user returning from the
    // settings screen. That resume is what starts the installer.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    controller.pause().resume();
    Intent install = shadowOf(activity).getNextStartedActivity();
    Uri apk = install.getData();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The URI must sit under the updates authority and name the file by exactly 64 lowercase hex
    // digits followed by .apk.
    assertTrue(apk.toString().matches("content://app\\.ixnoza\\.android\\.updates/[0-9a-f]{64}\\.apk"));
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // The provider reports a fixed display name and the true byte size, so the installer sees
    // UDo.apk rather than the hex file name.
    try (Cursor row = activity.getContentResolver().query(apk, null, null, null, null)) {
      row.moveToFirst();
      assertEquals("UDo.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(NEWER.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
    }
    // Read mode opens and is closed at once. Write mode must fail with FileNotFoundException.
    activity.getContentResolver().openFileDescriptor(apk, "r").close();
    assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openFileDescriptor(apk, "w"));
    // A path that climbs out with .. must be rejected outright rather than resolved to the same
    // file.
    Uri other = Uri.parse("content://app.ixnoza.android.updates/../" + apk.getLastPathSegment());
    assertThrows(IllegalArgumentException.class, () -> activity.getContentResolver().query(other, null, null, null, null));
  }

  @Test public void buildThatDiffersFromItsDigestIsRefused() throws Exception {
    AlertDialog offer = offered();
    // The offer was shown for NEWER, but before the click the server serves a different archive
    // under the same version code and name. The download therefore no longer matches what was
    // offered, and the app must only toast a failure.
    servers.release(new File(System.getProperty("udo.android"), "UDo-2-other.apk"), 2, "2.0");
    offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Page.await(() -> "更新包下载或校验失败，可在「我的」重试".equals(ShadowToast.getTextOfLatestToast()));
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
  }

  @Test public void manualCheckOfTheSameBuildSaysItIsCurrent() throws Exception {
    // The served build has code 1 and name 1.0, so the launch check finds nothing newer.
    servers.release(NEWER, 1, "1.0");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The automatic check on launch finds nothing newer and says nothing.
    Page.await(() -> activity.getPreferences(0).getLong("versionCheck", 0) != 0);
    assertNull(ShadowToast.getTextOfLatestToast());
    // A manual check through the bridge, unlike the launch check, reports that the app is current.
    Page.call(activity, "checkVersion");
    Page.await(() -> "已经是最新版本 1.0".equals(ShadowToast.getTextOfLatestToast()));
  }
}

/*
 * Launches MainActivity from a launcher intent while a StandInServer serves release 2.0,
 * versionCode 2, from the APK in the udo.android folder. The last loaded URL is passed through the
 * WebView client's shouldInterceptRequest to get the status and MIME type the app returns for it.
 * The test then waits until a dialog appears and prints its title and message. Try-with-resources
 * stops the server when the launch ends.
 */
package app.ixnoza.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServer;

/**
 * The start (mvn -q test -Dtest=Start): launches MainActivity as the launcher would, with the
 * stand-in servers up, and prints what the screen loaded and what the update check offered.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void launch() throws Exception {
    try (StandInServer servers = new StandInServer()) {
      // The APK's file name carries the same versionCode, 2, that is passed here.
      servers.release(new File(System.getProperty("udo.android"), "UDo-2.apk"), 2, "2.0");
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setClassName("app.ixnoza.android", MainActivity.class.getName());
      MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
      WebView web = Page.web(activity);
      String url = shadowOf(web).getLastLoadedUrl();
      WebResourceResponse page = shadowOf(web).getWebViewClient()
          .shouldInterceptRequest(web, Page.request("GET", url, true, false));
      System.out.println("UDo loaded " + url + ": " + page.getStatusCode() + " " + page.getMimeType());
      Page.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
      AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      System.out.println("Update check: " + shadowOf(offer).getTitle() + " (" + shadowOf(offer).getMessage() + ")");
    }
  }
}

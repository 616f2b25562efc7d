/*
 * Tests the page's jobs that run through MainActivity's WebViewClient, WebChromeClient and
 * UDoDevice bridge: link routing, the image picker, back handling, launch extras, sharing,
 * launching other apps, and lifecycle scripts. launch builds a fresh activity for each test.
 * started pops the next started activity, so successive calls see successive starts. install
 * registers another app that launcher queries can find.
 */
package app.ixnoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's jobs that run through MainActivity's clients, callbacks and bridge. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  @Before public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = Page.web(activity);
  }

  /**
   * Returns null when nothing more was started.
   */
  private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

  /** Installs another app with a launcher entry under that label. */
  private void install(String pkg, String label) {
    // Registers an exported Main activity with a MAIN/LAUNCHER filter and the given label, so
    // launcher queries and launches resolve it.
    ComponentName main = new ComponentName(pkg, pkg + ".Main");
    ActivityInfo info = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
    info.nonLocalizedLabel = label;
    info.exported = true;
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
  }

  @Test public void rootStaysTappedLinksGoToABrowserOthersAreCancelled() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // A fragment on the root stays in the WebView, so the client returns false.
    assertFalse(client.shouldOverrideUrlLoading(web, Page.request("GET", "https://studydesk.example/#today", true, false)));
    assertTrue(client.shouldOverrideUrlLoading(web, Page.request("GET", "https://example.org/hw", true, true)));
    Intent browser = started();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("https://example.org/hw", browser.getDataString());
    // Without a gesture, the external link is cancelled. Because started pops in order, the next
    // result being the same-origin link shows that this call started nothing.
    assertTrue(client.shouldOverrideUrlLoading(web, Page.request("GET", "https://example.org/hw", true, false)));
    // A same-origin path other than the root, tapped, also goes to a browser.
    assertTrue(client.shouldOverrideUrlLoading(web, Page.request("GET", "https://studydesk.example/other", true, true)));
    assertEquals("https://studydesk.example/other", started().getDataString());
    // An intent-scheme link is cancelled and starts nothing.
    assertTrue(client.shouldOverrideUrlLoading(web, Page.request("GET", "intent://x", true, true)));
    assertNull(started());
  }

  @Test public void pickedContentImageIsHandedToThePageOnce() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    List<Uri[]> answers = new ArrayList<>();
    chrome.onShowFileChooser(web, answers::add, null);
    // The picker is started for a result with ACTION_OPEN_DOCUMENT, restricted to images.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("image/*", picker.getType());
    Uri image = Uri.parse("content://media/external/images/1");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
    // The second result for the same picker is ignored; the callback fires exactly once.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
    assertEquals(1, answers.size());
    assertEquals(Arrays.asList(image), Arrays.asList(answers.get(0)));

    chrome.onShowFileChooser(web, answers::add, null);
    // A file URI is not handed over, so the page receives null.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
    assertNull(answers.get(1));
    chrome.onShowFileChooser(web, answers::add, null);
    // Destroying the activity while a picker is open answers the pending callback with null.
    controller.pause().stop().destroy();
    assertEquals(3, answers.size());
    assertNull(answers.get(2));
  }

  @Test public void backAsksThePageFirst() {
    activity.onBackPressed();
    assertEquals("window.udoBack ? udoBack() : false", Page.lastScript(activity));
    // A page answer of true means the page handled back, so the activity stays.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    // Any other answer, such as null, lets back finish the activity.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(activity.isFinishing());
  }

  @Test public void launchExtrasAreHandedToThePageOnce() throws Exception {
    // The launch intent's deadlineTask extra is taken once.
    MainActivity opened = Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra("deadlineTask", "task-7")).setup().get();
    assertEquals("task-7", Page.call(opened, "takeWidgetTask"));
    assertNull(Page.call(opened, "takeWidgetTask"));
    // A new intent to the running activity notifies the page by script, then its extra is taken.
    controller.newIntent(new Intent().putExtra("deadlineTask", "task-8"));
    assertEquals("window.udoOpenWidget?.()", Page.lastScript(activity));
    assertEquals("task-8", Page.call(activity, "takeWidgetTask"));
    assertNull(Page.call(activity, "takeClassProposal"));
  }

  @Test public void inviteIsSharedAsText() throws Exception {
    Page.call(activity, "shareInvite", "高等数学", "李雷", "4821");
    Intent chooser = started();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("分享课堂邀请", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", send.getType());
    // The shared text puts course, inviter and code on three lines.
    assertEquals("课堂：高等数学\n邀请者：李雷\n邀请码：4821", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void campusAppsAreListedAndLaunched() throws Exception {
    install("cn.campus.card", "校园卡");
    Page.call(activity, "listCampusApps", "t1");
    // The reply repeats the request id t1 and lists each launcher app as a package and label pair.
    assertEquals("window.udoCampus.receive(\"t1\",[[\"cn.campus.card\",\"校园卡\"]])", Page.lastScript(activity));
    Page.call(activity, "launchCampusApp", "cn.campus.card");
    assertEquals("cn.campus.card", started().getComponent().getPackageName());
    // An unknown package yields a toast.
    Page.call(activity, "launchCampusApp", "cn.gone");
    assertEquals("无法打开此应用，请确认仍已安装。", ShadowToast.getTextOfLatestToast());
  }

  @Test public void campusLinksOpenAppsOrFallBack() throws Exception {
    // With activity checking on, starting an unresolvable intent fails, so the fallbacks are
    // exercised.
    shadowOf(activity.getApplication()).checkActivities(true);
    install("com.tencent.mm", "微信");
    Page.call(activity, "openCampus", "wechat", "");
    assertEquals("com.tencent.mm", started().getComponent().getPackageName());
    // A course link on an unlisted host is dropped: no start and no dialog.
    Page.call(activity, "openCampus", "course", "https://evil.example/course");
    assertNull(started());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // A course link on the accepted host that cannot open shows an explanatory dialog.
    Page.call(activity, "openCampus", "course", "https://smartcourse.hust.edu.cn/c/1");
    assertEquals("无法直接打开课程平台", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    Page.call(activity, "openCampus", "mooc", "");
    AlertDialog website = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("暂时无法打开中国大学 MOOC", shadowOf(website).getTitle().toString());
    // A target that is not installed ends in a toast.
    Page.call(activity, "openCampus", "workbench", "");
    assertEquals("无法启动企业微信，请确认已安装后重试", ShadowToast.getTextOfLatestToast());
    Page.call(activity, "openSports");
    assertEquals("请先安装华中大体育", ShadowToast.getTextOfLatestToast());
    // Once installed, the sports app is launched directly.
    install("edu.hust.sports", "华中大体育");
    Page.call(activity, "openSports");
    assertEquals("edu.hust.sports", started().getComponent().getPackageName());
  }

  @Test public void pageIsToldWhenTheAppHidesAndReturns() {
    controller.pause().stop();
    // On hiding, the page is told to leave pairing and pause gathering, in one script.
    assertEquals("window.udoPair?.leave();window.udoGather?.pause()", Page.lastScript(activity));
    controller.restart().start().resume();
    assertEquals("window.udoResume?.()", Page.lastScript(activity));
  }
}

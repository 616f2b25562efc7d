/*
 * Hosts the app's page in a WebView whose files come from bundled assets under one fixed origin,
 * and gives that page a native bridge. AppClient answers the origin's page and script requests
 * from the APK assets with a strict Content-Security-Policy. It lets non-main-frame /v1/ requests
 * go to the network and answers all others with an empty 404. The Device bridge lets page scripts
 * reach alerts, the widget, updates, sharing, nearby radio sessions and other installed apps.
 * Native events reach the page by evaluating optional global functions such as window.udoResume or
 * window.udoPair. Launch intents leave a pending widget task or class proposal that the page takes
 * once.
 */
package app.ixnoza.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * official() compares this against scheme plus authority, so it must carry no trailing slash or
   * path; the root page is ORIGIN + "/".
   */
  static final String ORIGIN = "https://studydesk.example";
  /**
   * Request codes: PHOTO is matched in onActivityResult and BLUETOOTH in
   * onRequestPermissionsResult.
   */
  private static final int PHOTO = 4, BLUETOOTH = 5;
  private AppUpdates updater;
  // Set from launch intents, read once by the page through the JavaScript bridge.
  private final AtomicReference<String> classProposal = new AtomicReference<>();
  /**
   * Written on the UI thread by onCreate/onNewIntent and cleared from the bridge thread, hence
   * atomic.
   */
  private final AtomicReference<String> widgetTask = new AtomicReference<>();
  private WebView web;
  /**
   * The pending file chooser callback; WebView expects one value per callback, so every path
   * completes it with an image or null and then clears it.
   */
  private ValueCallback<Uri[]> imageResult;
  private ClassroomRadio radio;
  /**
   * radioMode and the pending fields describe the requested session while permissions are asked;
   * stopRadio clears them so a late permission result starts nothing.
   */
  private ClassroomRadio.Mode radioMode;
  private String pendingTicket, pendingCourse;

  /**
   * Sends a radio event to window.udoPair in MERGE mode, otherwise to window.udoGather;
   * JSONObject.quote turns each value into a JS string literal, e.g. ticket t, kind "error" gives
   * window.udoPair?.radio("t","error","…"), and ?. skips a missing object.
   */
  private void radioEvent(String ticket, String kind, String value) {
    if (web != null)
      web.evaluateJavascript((radioMode == ClassroomRadio.Mode.MERGE ? "window.udoPair" : "window.udoGather") + "?.radio(" +
          JSONObject.quote(ticket) + "," + JSONObject.quote(kind) + "," + JSONObject.quote(value) + ")", null);
  }

  /**
   * From API 31 the three nearby-device permissions are needed; older versions need fine location
   * for Bluetooth scanning. Both the start methods and beginRadio check this same list.
   */
  private String[] radioPermissions() {
    return Build.VERSION.SDK_INT >= 31
        ? new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_ADVERTISE"}
        : new String[] {"android.permission.ACCESS_FINE_LOCATION"};
  }

  private void stopRadio() {
    // Pending values are cleared first so a permission result arriving after a stop does not
    // restart the radio.
    pendingTicket = null; pendingCourse = null;
    if (radio != null) {
      radio.stop();
      radio = null;
    }
  }

  /**
   * Starts the requested session once every permission is granted; if any is still denied after
   * the request, the page gets an error event and the request is dropped.
   */
  private void beginRadio() {
    String ticket = pendingTicket;
    if (ticket == null) return;
    for (String p : radioPermissions())
      if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
        radioEvent(ticket, "error", "请在系统设置中允许附近设备或蓝牙扫描权限");
        stopRadio();
        return;
      }
    // The local ticket is captured so this session's events keep its own ticket even if a later
    // request replaces pendingTicket.
    radio = new ClassroomRadio(this, pendingCourse, ticket, radioMode,
        (kind, value) -> radioEvent(ticket, kind, value));
    radio.start();
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
    super.onRequestPermissionsResult(code, perms, results);
    // Only the BLUETOOTH request resumes a session, and only if it was not stopped meanwhile; the
    // notification request uses code 1 and is ignored here.
    if (code == BLUETOOTH && pendingTicket != null) beginRadio();
  }

  // Only content:// images picked through the system document picker are passed on.
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Other request codes, or a chooser already completed, are ignored.
    if (request != PHOTO || imageResult == null) return;
    // Cancelling the picker or getting no data yields null, which reports no selection to the
    // page.
    Uri image = result == RESULT_OK && data != null ? data.getData() : null;
    imageResult.onReceiveValue(image != null && "content".equals(image.getScheme()) ?
        new Uri[] {image} : null);
    imageResult = null;
  }

  @SuppressWarnings("deprecation") @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Extras are read before the page loads so the bridge can hand them out on first request.
    widgetTask.set(getIntent().getStringExtra("deadlineTask"));
    classProposal.set(getIntent().getStringExtra("classProposal"));
    updater = new AppUpdates(this, ORIGIN);
    Window window = getWindow();
    window.setStatusBarColor(Color.WHITE);
    window.setNavigationBarColor(Color.WHITE);
    // Light flags give dark icons on the white bars.
    window.getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    FrameLayout frame = new FrameLayout(this);
    // Pad the whole app surface by the system bars, keyboard and display cutout.
    if (Build.VERSION.SDK_INT >= 30) {
      // Returning CONSUMED stops the WebView from applying the same insets again; below API 30 no
      // listener is set and the default window fitting stays.
      window.setDecorFitsSystemWindows(false);
      frame.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bar = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() |
            WindowInsets.Type.displayCutout());
        view.setPadding(bar.left, bar.top, bar.right, bar.bottom);
        return WindowInsets.CONSUMED;
      });
    }
    web = new WebView(this);
    frame.addView(web);
    setContentView(frame);
    // Remote debugging of page content is on only in debuggable builds.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags &
        ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    // File and content URLs are blocked; picked images reach the page only through the file
    // chooser.
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(false);
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // Only one callback is stored, so an earlier unanswered one is completed with null before
        // it is replaced.
        if (imageResult != null) imageResult.onReceiveValue(null);
        imageResult = callback;
        try {
          startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PHOTO);
        } catch (ActivityNotFoundException e) {
          // With no picker app the callback is completed at once; returning true still tells
          // WebView the chooser was handled.
          callback.onReceiveValue(null);
          imageResult = null;
        }
        return true;
      }
    });
    web.setWebViewClient(new AppClient());
    // Page scripts call Device under the name UDoDevice; WebView runs these calls on a background
    // thread, so UI work is posted with runOnUiThread.
    web.addJavascriptInterface(new Device(), "UDoDevice");
    web.loadUrl(ORIGIN + "/");
  }

  private static boolean official(Uri uri) {
    return ORIGIN.equals(uri.getScheme() + "://" + uri.getEncodedAuthority());
  }

  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Absent extras reset the pending values to null; the page is then told to pull them via
    // udoOpenWidget.
    widgetTask.set(intent.getStringExtra("deadlineTask"));
    classProposal.set(intent.getStringExtra("classProposal"));
    if (web != null) web.evaluateJavascript("window.udoOpenWidget?.()", null);
  }

  // Let the page handle back first; fall back to the default only if it declines.
  @Override public void onBackPressed() {
    // The callback gets the result as JSON text, so only the literal "true" counts as handled;
    // false, null or an absent handler fall through to the default back action.
    web.evaluateJavascript("window.udoBack ? udoBack() : false", value -> {
      if (!"true".equals(value)) super.onBackPressed();
    });
  }

  @Override protected void onResume() {
    super.onResume();
    // updater is created in onCreate, so it exists before the first resume.
    updater.resume();
    if (web != null) {
      web.onResume();
      web.evaluateJavascript("window.udoResume?.()", null);
    }
  }

  @Override protected void onPause() {
    web.onPause();
    super.onPause();
  }

  @Override protected void onStop() {
    // The radio is stopped whenever the activity leaves view, and the page is told to leave
    // pairing and pause gathering to match.
    stopRadio();
    web.evaluateJavascript("window.udoPair?.leave();window.udoGather?.pause()", null);
    super.onStop();
  }

  @Override protected void onDestroy() {
    stopRadio();
    // A chooser still open is completed with null so the page is not left waiting.
    if (imageResult != null) {
      imageResult.onReceiveValue(null);
      imageResult = null;
    }
    web.removeJavascriptInterface("UDoDevice");
    ((FrameLayout) web.getParent()).removeView(web);
    web.destroy();
    super.onDestroy();
  }

  private final class AppClient extends WebViewClient {
    /**
     * Called for every request. Non-origin URLs get an empty 404. For the origin, "/" maps to
     * index.html and other paths drop the leading slash, e.g. "/client.js" becomes asset client.js
     * served as text/javascript and "/BookEn.png" as image/png. Only GETs of the listed names are
     * served; a missing asset's IOException also falls to the 404.
     */
    @Override public WebResourceResponse shouldInterceptRequest(WebView view,
        WebResourceRequest request) {
      Uri uri = request.getUrl();
      if (official(uri)) {
        String path = uri.getEncodedPath();
        // Returning null lets WebView fetch API calls under /v1/ from the network, but only for
        // subresources, never as the top page.
        if (!request.isForMainFrame() && path.startsWith("/v1/")) return null;
        String asset = path.equals("/") ? "index.html" : path.substring(1);
        // String.matches needs the whole name to match, so only the five fixed image names pass.
        boolean mark = asset.matches("Book(mark|Cs|En|Ma|Pe)\\.png");
        if ("GET".equals(request.getMethod()) && (path.equals("/") || asset.equals("client.js") ||
            mark || asset.equals("screens.js") || asset.equals("updates.js") ||
            asset.equals("pair.js") || asset.equals("gather.js") || asset.equals("campus.js") ||
            asset.equals("android.js") || asset.equals("android.css") ||
            asset.equals("paper.css"))) try {
          // The type follows the allowlist: images, then the root HTML, then .js, and every
          // remaining allowed name is a stylesheet.
          String type = mark ? "image/png" : path.equals("/") ? "text/html" :
              asset.endsWith(".js") ? "text/javascript" : "text/css";
          return new WebResourceResponse(type, "UTF-8", 200, "OK",
              Collections.singletonMap("Content-Security-Policy", "default-src 'none'; script-src 'self'; " +
              "style-src 'self' 'unsafe-inline'; connect-src 'self'; img-src 'self' data:; " +
              "frame-src 'none'; base-uri 'none'; form-action 'none'"),
              getAssets().open(asset));
        } catch (IOException ignored) {}
      }
      return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
          new ByteArrayInputStream(new byte[0]));
    }

    // Only the app root stays in the WebView; user-opened web links go to a browser.
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      // false lets WebView itself load the origin root.
      if (official(uri) && "/".equals(uri.getPath())) return false;
      // Only top-level http/https navigations started by a user gesture go to an external browser;
      // returning true blocks every other navigation inside the WebView.
      if (request.isForMainFrame() && request.hasGesture() &&
          ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))) try {
        startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
      } catch (ActivityNotFoundException e) {
        toast("请先安装可打开作业链接的浏览器");
      }
      return true;
    }
  }

  private final class Device {
    /**
     * getAndSet(null) hands each proposal to the page once; a second call returns null.
     */
    @JavascriptInterface public String takeClassProposal() {
      return classProposal.getAndSet(null);
    }

    @JavascriptInterface public void classSession(String token) {
      ClassAlerts.reconcile(MainActivity.this, token);
    }

    @JavascriptInterface public void checkClassAlerts() { ClassAlerts.check(MainActivity.this); }

    /**
     * The dialog offers one toggle: turning alerts on also asks for notification access when
     * notifications are off, turning them off clears them; the neutral button opens the origin's
     * alerts page outside the app.
     */
    @JavascriptInterface public void configureClassAlerts(String token) {
      runOnUiThread(() -> {
        boolean enabled = ClassAlerts.enabled(MainActivity.this, token);
        new AlertDialog.Builder(MainActivity.this)
            .setTitle("作业与课堂提议通知")
            .setMessage("开启后可收到新提议、作业公布和处理结果。后台检查时间由手机系统安排。浏览器即时推送需要单独登录并授权。")
            .setPositiveButton(enabled ? "关闭应用提醒" : "开启应用提醒", (dialog, which) -> {
              if (enabled) ClassAlerts.clear(MainActivity.this);
              else {
                ClassAlerts.enable(MainActivity.this, token);
                if (!notificationsEnabled()) enableNotifications();
              }
            })
            .setNeutralButton("浏览器即时推送", (dialog, which) -> {
              try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(ORIGIN + "/#alerts")));
              } catch (ActivityNotFoundException e) {
                toast("未找到浏览器");
              }
            })
            .setNegativeButton("取消", null).show();
      });
    }

    @JavascriptInterface public String takeWidgetTask() { return widgetTask.getAndSet(null); }

    @JavascriptInterface public void widgetSnapshot(String json) {
      // The snapshot JSON is stored on the UI thread.
      runOnUiThread(() -> DeadlineWidget.store(MainActivity.this, json));
    }

    @JavascriptInterface public void matchWallpaper() {
      runOnUiThread(() -> startActivity(new Intent(MainActivity.this, WallpaperMatchActivity.class)));
    }

    @JavascriptInterface public void pinDeadlineWidget() {
      runOnUiThread(() -> {
        AppWidgetManager manager = getSystemService(AppWidgetManager.class);
        // If pinning is unsupported or the request is refused, the toast gives manual steps
        // instead.
        if (manager.isRequestPinAppWidgetSupported() && manager.requestPinAppWidget(
            new ComponentName(MainActivity.this, DeadlineWidget.class), null, null)) return;
        toast("长按桌面空白处，选择小组件 → UDo → 近期截止");
      });
    }

    @JavascriptInterface public void checkVersion() {
      runOnUiThread(() -> updater.check(true));
    }

    @JavascriptInterface public void shareInvite(String course, String host, String code) {
      // The three values are joined into a plain-text message and offered through the share
      // chooser.
      String text = "课堂：" + course + "\n邀请者：" + host + "\n邀请码：" + code;
      runOnUiThread(() -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
          .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "分享课堂邀请")));
    }

    @JavascriptInterface public void startNearby(String course, String ticket) {
      // Requests with an empty or over-256-character course, or a ticket that is not exactly 32
      // lowercase hex digits, are ignored without reply.
      if (course.isEmpty() || course.length() > 256 || !ticket.matches("[0-9a-f]{32}")) return;
      runOnUiThread(() -> {
        // Any running session is stopped first; if a permission is missing, the request waits in
        // the pending fields and continues through onRequestPermissionsResult into beginRadio.
        stopRadio();
        radioMode = ClassroomRadio.Mode.MERGE;
        pendingCourse = course;
        pendingTicket = ticket;
        for (String p : radioPermissions())
          if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(radioPermissions(), BLUETOOTH);
            return;
          }
        beginRadio();
      });
    }

    @JavascriptInterface public void startGathering(String ticket, boolean emitting) {
      if (!ticket.matches("[0-9a-f]{32}")) return;
      runOnUiThread(() -> {
        stopRadio();
        // emitting chooses host mode, otherwise scan mode; the course is fixed to "gather".
        radioMode = emitting ? ClassroomRadio.Mode.GATHER_HOST : ClassroomRadio.Mode.GATHER_SCAN;
        pendingCourse = "gather";
        pendingTicket = ticket;
        for (String p : radioPermissions())
          if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(radioPermissions(), BLUETOOTH); return;
          }
        beginRadio();
      });
    }

    @JavascriptInterface public void endNearby() {
      runOnUiThread(() -> stopRadio());
    }

    // Lists exported launcher entries of other apps, one [package, label] pair per package.
    @JavascriptInterface public void listCampusApps(String ticket) {
      PackageManager pm = getPackageManager();
      Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
      JSONArray list = new JSONArray(); // raw-queried packages may be non-exported (unlaunchable)
      Set<String> seen = new HashSet<>();
      // A package can list several launcher activities; seen keeps the first exported one per
      // package, and this app's own package is skipped. The page receives the list as JSON text
      // such as [["pkg","Label"]] together with its ticket.
      for (ResolveInfo app : pm.queryIntentActivities(probe, 0)) {
        String pkg = app.activityInfo.packageName;
        if (!app.activityInfo.exported || pkg.equals(getPackageName()) ||
            !seen.add(pkg)) continue;
        String label = app.loadLabel(pm).toString();
        list.put(new JSONArray().put(pkg).put(label));
      }
      runOnUiThread(() -> web.evaluateJavascript(
          "window.udoCampus.receive(" + JSONObject.quote(ticket) + "," + list + ")", null));
    }

    @JavascriptInterface public void launchCampusApp(String pkg) {
      runOnUiThread(() -> {
        // This app's own package is refused, and a failed launch gives a toast.
        if (pkg.equals(getPackageName()) || !launchPackage(pkg)) toast("无法打开此应用，请确认仍已安装。");
      });
    }

    @JavascriptInterface public void openCampus(String kind, String value) {
      runOnUiThread(() -> {
        Uri target = Uri.parse(value);
        String host = target.getHost();
        // course holds only for https on one fixed host; youxue holds for https on a fixed domain
        // or any subdomain of it.
        boolean course = "https".equals(target.getScheme()) && "smartcourse.hust.edu.cn".equals(host);
        boolean youxue = "https".equals(target.getScheme()) && host != null &&
            (host.equals("ulearning.cn") || host.endsWith(".ulearning.cn"));
        // && binds tighter than ||, so this returns for a "course" URL that fails its check, or a
        // non-empty "learning" URL that fails; an empty learning value falls through to the
        // default site.
        if ("course".equals(kind) && !course || "learning".equals(kind) && !value.isEmpty() && !youxue) return;
        // On API 30+ matching URLs first try an app that is not a browser; if none exists, the
        // kind-specific fallback below runs.
        if (("course".equals(kind) && course || "learning".equals(kind) && youxue) &&
            Build.VERSION.SDK_INT >= 30) try {
          startActivity(new Intent(Intent.ACTION_VIEW, target)
              .addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER));
          return;
        } catch (ActivityNotFoundException ignored) {}
        if ("wechat".equals(kind)) {
          if (!launchPackage("com.tencent.mm")) toast("暂时无法打开微信，请确认已安装。");
        } else if ("mooc".equals(kind)) {
          if (!launchPackage("com.netease.edu.ucmooc")) offerWebsite("中国大学 MOOC",
              Uri.parse("https://www.icourse163.org/"));
        } else if ("course".equals(kind)) {
          new AlertDialog.Builder(MainActivity.this).setTitle("无法直接打开课程平台")
              .setMessage("在工作台点「课程平台」，也可以选择打开网页。")
              .setPositiveButton("打开企业微信工作台", (d, w) -> openWorkbench())
              .setNeutralButton("打开网页", (d, w) -> openExternal(target))
              .setNegativeButton("留在 UDo", null).show();
        } else if ("workbench".equals(kind)) openWorkbench();
        else if ("learning".equals(kind)) {
          // Tries the app's package, then its URL scheme, then offers a website: the given URL if
          // it matched, else the default one.
          if (!launchPackage("cn.ulearning.yxy")) try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("yxy://")));
          } catch (ActivityNotFoundException missing) {
            offerWebsite("优学院", youxue ? target : Uri.parse("https://umobile.ulearning.cn/"));
          }
        }
      });
    }

    /**
     * Returns false when the package has no launch intent or starting it fails, letting callers
     * toast or fall back.
     */
    private boolean launchPackage(String pkg) {
      Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
      if (intent == null) return false;
      try { startActivity(intent); return true; }
      catch (ActivityNotFoundException | SecurityException ignored) { return false; }
    }

    private void offerWebsite(String app, Uri website) {
      new AlertDialog.Builder(MainActivity.this).setTitle("暂时无法打开" + app)
          .setMessage("请确认已安装" + app + "。")
          .setPositiveButton("打开网页版", (d, w) -> openExternal(website))
          .setNegativeButton("留在 UDo", null).show();
    }

    private void openExternal(Uri target) {
      try { startActivity(new Intent(Intent.ACTION_VIEW, target)); }
      catch (ActivityNotFoundException ignored) { toast("未找到可以打开链接的应用"); }
    }

    private void openWorkbench() {
      try {
        // The deep link is limited to one package; if it cannot be resolved, the app is launched
        // plainly and the user is told where to tap.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("wxwork://jump?target=workbench_tab"))
            .setPackage("com.tencent.wework"));
      } catch (ActivityNotFoundException inaccessiblePrivateScheme) {
        if (launchPackage("com.tencent.wework")) toast("请在企业微信中点「工作台」");
        else toast("无法启动企业微信，请确认已安装后重试");
      }
    }

    // Finds the sports app by its launcher label.
    @JavascriptInterface public void openSports() {
      runOnUiThread(() -> {
        Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The first launcher entry with this exact label that launches wins; otherwise the install
        // hint is shown.
        for (ResolveInfo app : getPackageManager().queryIntentActivities(probe, 0))
          if ("华中大体育".contentEquals(app.loadLabel(getPackageManager())) &&
              launchPackage(app.activityInfo.packageName)) return;
        toast("请先安装华中大体育");
      });
    }

    @JavascriptInterface public void reminders(String json) {
      Reminders.update(MainActivity.this, json);
    }

    @JavascriptInterface public boolean notificationsEnabled() {
      // Also called directly by the alerts dialog before it asks for notifications.
      return getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    @JavascriptInterface public void enableNotifications() {
      runOnUiThread(() -> {
        // On API 33+ with the permission missing, the runtime prompt is shown only once, recorded
        // in the activity preferences before asking; later, or on older versions, disabled
        // notifications lead to a dialog opening the app's notification settings.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !getPreferences(MODE_PRIVATE).getBoolean("requested", false)) {
          getPreferences(MODE_PRIVATE).edit().putBoolean("requested", true).apply();
          requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else if (!notificationsEnabled()) new AlertDialog.Builder(MainActivity.this)
            .setMessage("在系统设置中允许 UDo 发送任务提醒。")
            .setNegativeButton("取消", null)
            .setPositiveButton("打开设置", (dialog, which) -> startActivity(
                new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())))
            .show();
      });
    }
  }
}

/*
 * Test helper that plays the web page and the WebView engine for MainActivity. web locates the
 * WebView in the view tree. call invokes the UDoDevice bridge object as page script would, request
 * builds the requests the engine would hand to the clients, and await polls while idling the main
 * looper.
 */
package app.ixnoza.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays the web page's and the WebView engine's part for MainActivity. */
final class Page {
  private Page() {}

  static WebView web(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Expects the content view's first child to be a ViewGroup whose first child is the WebView;
    // any other layout fails with a ClassCastException.
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  static String lastScript(Activity activity) {
    return shadowOf(web(activity)).getLastEvaluatedJavascript();
  }

  /** Calls a UDoDevice method as the page's JavaScript would. */
  static Object call(Activity activity, String name, Object... args) throws Exception {
    // Matches by name and argument count only, and the first match wins. setAccessible reaches
    // methods that are not public, and invoke unboxes arguments such as a Boolean for a boolean
    // parameter.
    Object device = shadowOf(web(activity)).getJavascriptInterface("UDoDevice");
    for (Method method : device.getClass().getDeclaredMethods())
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(device, args);
      }
    throw new NoSuchMethodException(name);
  }

  static WebResourceRequest request(String method, String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** Runs the main looper until the condition holds, for work that other threads finish. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // The deadline is 20 seconds ahead. Each round checks the condition first, then the deadline,
    // then idles the looper and sleeps 20 ms.
    for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
      if (System.nanoTime() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}

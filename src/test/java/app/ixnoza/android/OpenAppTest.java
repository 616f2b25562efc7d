/*
 * Tests that launch loads the app's fixed origin and that the WebViewClient serves that origin's
 * root from assets, with a Content-Security-Policy header. Other paths, non-GET methods, and API
 * paths asked for by the main frame get an empty 404. A non-main-frame request is not intercepted.
 */
package app.ixnoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
  @Test public void launchLoadsTheRootServedFromAssets() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = Page.web(activity);
    assertEquals("https://studydesk.example/", shadowOf(web).getLastLoadedUrl());
    WebViewClient client = shadowOf(web).getWebViewClient();

    WebResourceResponse root = client.shouldInterceptRequest(web,
        Page.request("GET", "https://studydesk.example/", true, false));
    assertEquals(200, root.getStatusCode());
    assertEquals("text/html", root.getMimeType());
    assertTrue(root.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    root.getData().transferTo(page);
    assertTrue(page.toString("UTF-8").contains("<h1>UDo</h1>"));

    // Each refused request gets status 404 and a body that is empty at once.
    for (String[] refused : new String[][] {{"GET", "/secret.js"}, {"POST", "/"}, {"GET", "/v1/alerts"}}) {
      WebResourceResponse answer = client.shouldInterceptRequest(web,
          Page.request(refused[0], "https://studydesk.example" + refused[1], true, false));
      assertEquals(404, answer.getStatusCode());
      assertEquals(-1, answer.getData().read());
    }
    // A null answer leaves this subframe request to the WebView's own loading.
    assertNull(client.shouldInterceptRequest(web,
        Page.request("GET", "https://studydesk.example/v1/alerts", false, false)));
  }
}

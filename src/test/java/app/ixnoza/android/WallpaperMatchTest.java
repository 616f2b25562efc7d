/*
 * Opens WallpaperMatchActivity from the intent that MainActivity's matchWallpaper call starts,
 * then answers its document picker with an image file. The activity reads the file in the
 * background, so each test waits for the status text to change. When the match is applied, the
 * colour is written to DeadlineWidget's preferences and a placed widget is redrawn. One test uses
 * a home screen drawn on a canvas; the other uses a file that cannot be read as an image.
 */
package app.ixnoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Bitmap drawing and PNG compression produce real pixels for the activity to
 * sample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperMatchTest {
  /**
   * The colour painted as wallpaper. It should come back in the top option's label and in
   * wallpaperBottom.
   */
  private static final int WALLPAPER = 0xFF2E7D32;

  private static WallpaperMatchActivity open() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Page.call(main, "matchWallpaper");
    Intent started = shadowOf(main).getNextStartedActivity();
    // Built from the started intent, so the activity receives whatever that intent carries.
    return Robolectric.buildActivity(WallpaperMatchActivity.class, started).setup().get();
  }

  /** Plays the document picker: answers 选择截图 with the given file. */
  private static void pick(WallpaperMatchActivity activity, File image) {
    activity.findViewById(R.id.choose_screenshot).performClick();
    // Takes the intent started for a result, checks that it is a document picker, and answers it
    // with a file URI.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
  }

  private static String status(WallpaperMatchActivity activity) {
    return ((TextView) activity.findViewById(R.id.match_status)).getText().toString();
  }

  @Test public void notchesFoundOnAScreenshotColourTheWidget() throws Exception {
    // Places a widget first, so applying the match has a widget to redraw.
    int widget = DeadlineWidgetTest.place();
    WallpaperMatchActivity activity = open();
    // A home screen: the ticket's paper and stub on a green wallpaper.
    Bitmap screen = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(screen);
    canvas.drawColor(WALLPAPER);
    Paint paint = new Paint();
    paint.setColor(0xFFFFFCF6);
    // The paper spans x 40 to 200 and the stub spans 200 to 260, both at y 200 to 320, leaving
    // wallpaper above and below the ticket.
    canvas.drawRect(40, 200, 200, 320, paint);
    paint.setColor(0xFF685578);
    canvas.drawRect(200, 200, 260, 320, paint);
    File image = new File(activity.getCacheDir(), "screen.png");
    try (FileOutputStream out = new FileOutputStream(image)) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }

    pick(activity, image);
    // Waits because the status only changes once the image has been decoded.
    Page.await(() -> status(activity).startsWith("核对圆环位置"));
    // The top option's label gives the sampled colour in hex, which equals WALLPAPER.
    assertEquals("上缺口\n#2E7D32", ((RadioButton) activity.findViewById(R.id.select_top)).getText().toString());
    activity.findViewById(R.id.apply_match).performClick();
    assertEquals("配色已应用到桌面小组件。", status(activity));
    // The applied colour is stored under wallpaperBottom in the widget's preferences.
    assertEquals(WALLPAPER, DeadlineWidget.preferences(activity).getInt("wallpaperBottom", 0));
    View ticket = DeadlineWidgetTest.shown(widget, 38);
    // After redrawing, both the top and the bottom notch are shown.
    assertEquals(View.VISIBLE, ticket.findViewById(R.id.notch_top).getVisibility());
    assertEquals(View.VISIBLE, ticket.findViewById(R.id.notch_bottom).getVisibility());
  }

  @Test public void unreadableImageAsksForAnother() throws Exception {
    WallpaperMatchActivity activity = open();
    File image = new File(activity.getCacheDir(), "broken.png");
    // Three arbitrary bytes form no image format, so decoding fails.
    Files.write(image.toPath(), new byte[] {1, 2, 3});
    pick(activity, image);
    Page.await(() -> status(activity).equals("无法读取这张图片，请重新选择主屏幕截图。"));
    // Apply stays disabled when no image could be read.
    assertFalse(activity.findViewById(R.id.apply_match).isEnabled());
  }
}

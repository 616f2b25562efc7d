/*
 * Lets the user pick a home-screen screenshot, reads it off the main thread, and collects two
 * wallpaper points whose sampled colors go to DeadlineWidget.matchWallpaper. Each load takes a new
 * revision number, and a UI-thread callback whose number no longer matches is dropped, so only the
 * latest pick is shown. top, bottom and applied form the draft that showDraft renders.
 * onSaveInstanceState stores that draft with the URI so onCreate can re-read the image and restore
 * it.
 */
package app.ixnoza.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WallpaperMatchActivity extends Activity {
  private static final int PICK_SCREENSHOT = 1;
  /**
   * A single thread runs reads in the order requested; stale results are filtered by revision
   * rather than cancelled.
   */
  private final ExecutorService reader = Executors.newSingleThreadExecutor();
  private WallpaperPreview preview;
  private TextView status;
  private RadioGroup edges;
  private Button choose, apply;
  private Uri uri;
  private WallpaperScreenshot screenshot;
  private Point top, bottom;
  private boolean applied;
  /**
   * Incremented by each load and by onDestroy; a finished read reaches the UI only if this still
   * equals the token it started with.
   */
  private int revision;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.wallpaper_match);
    View root = findViewById(R.id.match_root);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    getWindow().setStatusBarColor(0xFFFFFCFA);
    getWindow().setNavigationBarColor(0xFFFFFCFA);
    // On API 30 and later the layout draws behind the system bars, and the root pads itself by the
    // bar and cutout insets instead.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((v, insets) -> {
        Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        v.setPadding(i.left, i.top, i.right, i.bottom);
        return WindowInsets.CONSUMED;
      });
    }
    preview = findViewById(R.id.match_preview);
    status = findViewById(R.id.match_status);
    edges = findViewById(R.id.match_edges);
    choose = findViewById(R.id.choose_screenshot);
    apply = findViewById(R.id.apply_match);

    findViewById(R.id.close_match).setOnClickListener(v -> finish());
    choose.setOnClickListener(v -> {
      try {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_SCREENSHOT);
      } catch (ActivityNotFoundException error) {
        status.setText("无法打开系统图片选择器。");
      }
    });
    apply.setOnClickListener(v -> {
      if (screenshot == null || top == null || bottom == null) return;
      DeadlineWidget.matchWallpaper(this, screenshot.sample(top), screenshot.sample(bottom));
      applied = true;
      showDraft();
    });
    // A tap sets the edge selected in the radio group. After the top is set while bottom is still
    // unset, the selection moves to bottom so the next tap fills it. Any change clears applied, so
    // the edited colors can be applied again.
    preview.onSample = sample -> {
      if (edges.getCheckedRadioButtonId() == R.id.select_bottom) bottom = sample;
      else { top = sample; if (bottom == null) edges.check(R.id.select_bottom); }
      applied = false;
      showDraft();
    };

    SharedPreferences preferences = DeadlineWidget.preferences(this);
    if (preferences.contains("wallpaperTop") && preferences.contains("wallpaperBottom")) {
      status.setText("当前配色　上 " + hex(preferences.getInt("wallpaperTop", 0))
          + "　下 " + hex(preferences.getInt("wallpaperBottom", 0)));
    }
    // After recreation the saved URI is read again, and the bundle's draft replaces the detected
    // points.
    if (state != null && state.getParcelable("uri") != null) load(state.getParcelable("uri"), state);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != PICK_SCREENSHOT || result != RESULT_OK || data == null || data.getData() == null) return;
    load(data.getData(), null);
  }

  private void load(Uri selected, Bundle state) {
    uri = selected;
    // The draft is cleared and the preview hidden before the read starts, so old points are never
    // sampled against a new image.
    int token = ++revision;
    screenshot = null;
    top = bottom = null;
    applied = false;
    apply.setEnabled(false);
    edges.setVisibility(View.GONE);
    preview.setVisibility(View.GONE);
    preview.setImage(null);
    status.setText("正在读取截图…");
    reader.execute(() -> {
      try {
        WallpaperScreenshot image = WallpaperScreenshot.read(getContentResolver(), selected);
        Point[] detected = image.findNotches();
        runOnUiThread(() -> {
          if (revision != token) return;
          screenshot = image;
          // A saved draft wins over detection even when its points are null. Detection is used
          // only on a fresh pick and leaves both points unset when findNotches returns null.
          if (state != null && state.containsKey("hasDraft")) {
            top = state.getParcelable("top");
            bottom = state.getParcelable("bottom");
            applied = state.getBoolean("applied");
          } else if (detected != null) {
            top = detected[0];
            bottom = detected[1];
          }
          edges.check(state == null ? R.id.select_top : state.getInt("edge", R.id.select_top));
          edges.setVisibility(View.VISIBLE);
          preview.setImage(image.bitmap);
          preview.setVisibility(View.VISIBLE);
          choose.setText("更换截图");
          showDraft();
        });
      } catch (IOException | RuntimeException error) {
        runOnUiThread(() -> {
          if (revision == token)
            status.setText("无法读取这张图片，请重新选择主屏幕截图。");
        });
      }
    });
  }

  private static String hex(int color) {
    // Alpha is masked off, so 0x80336699 prints as "#336699".
    return String.format(Locale.ROOT, "#%06X", 0xFF_FFFF & color);
  }

  private void showDraft() {
    preview.mark(top, bottom);
    showColor(R.id.select_top, "上缺口", top);
    showColor(R.id.select_bottom, "下缺口", bottom);
    boolean ready = top != null && bottom != null;
    // Apply is enabled only when both points are set and not yet applied, so a second press in a
    // row is impossible.
    apply.setEnabled(ready && !applied);
    if (applied) status.setText("配色已应用到桌面小组件。");
    else if (ready) status.setText("核对圆环位置。需要微调时，选中缺口后轻点截图中的壁纸。");
    else status.setText("请分别轻点上缺口上方、下缺口下方的壁纸。");
  }

  private void showColor(int id, String label, Point point) {
    RadioButton button = findViewById(id);
    if (point == null) {
      button.setText(label);
      button.setButtonTintList(null);
      return;
    }
    int color = screenshot.sample(point);
    button.setText(label + "\n" + hex(color));
    button.setButtonTintList(ColorStateList.valueOf(color));
  }

  /**
   * Draft fields are saved only once a screenshot has loaded; otherwise only the URI is kept, and
   * the restore reads the image from scratch.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putParcelable("uri", uri);
    if (screenshot != null) {
      state.putBoolean("hasDraft", true);
      state.putParcelable("top", top);
      state.putParcelable("bottom", bottom);
      state.putBoolean("applied", applied);
      state.putInt("edge", edges.getCheckedRadioButtonId());
    }
  }

  @Override protected void onDestroy() {
    // Incrementing revision turns queued UI callbacks into no-ops, and shutdownNow interrupts any
    // read still running.
    revision++;
    reader.shutdownNow();
    super.onDestroy();
  }
}

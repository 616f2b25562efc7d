/*
 * A view that draws a bitmap scaled to fit inside it, horizontally centred and aligned to the top,
 * with up to two labelled marker rings placed in image-pixel coordinates. setImage triggers a new
 * layout and a redraw, and mark triggers only a redraw. onDraw fills imageBounds, and onTouchEvent
 * reads it to turn a tap inside the drawn image back into image-pixel coordinates for the onSample
 * callback. Until the first draw, imageBounds is empty, so no tap is reported.
 */
package app.ixnoza.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public final class WallpaperPreview extends View {

    interface OnSample { void select(Point point); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF imageBounds = new RectF();
    private Bitmap image;
    private Point top;
    private Point bottom;
    OnSample onSample;

    public WallpaperPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setImage(Bitmap source) {
        image = source;
        requestLayout();
        invalidate();
    }

    void mark(Point top, Point bottom) {
        this.top = top;
        this.bottom = bottom;
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height keeps the image's aspect ratio at the given width, capped at 480dp, and
        // resolveSize then applies the parent's limits. For example, a 1080x2400 image in a
        // 360px-wide view asks for 800px, which at density 1 is capped to 480.
        int height = image == null ? 0 :
                Math.round(Math.min(dp(480), width * (float) image.getHeight() / image.getWidth()));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) return;
        // The smaller ratio makes the whole image fit. For a 400x480 view and a 1080x2400 image,
        // the scale is min(0.37, 0.2) = 0.2, giving 216x480 drawn at left = 92.
        float scale = Math.min(getWidth() / (float) image.getWidth(),
                getHeight() / (float) image.getHeight());
        float left = (getWidth() - image.getWidth() * scale) / 2f;
        imageBounds.set(left, 0, left + image.getWidth() * scale, image.getHeight() * scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(image, null, imageBounds, paint);
        markPoint(canvas, top, scale, "上");
        markPoint(canvas, bottom, scale, "下");
    }

    private void markPoint(Canvas canvas, Point point, float scale, String label) {
        if (point == null) return;
        // This uses the same scale and left offset as onDraw, and y gets no offset because the
        // image is drawn from the top edge.
        float x = imageBounds.left + point.x * scale;
        float y = point.y * scale;
        // A thick black ring is drawn first and a thin white ring over it, and the label is then
        // drawn as a black outline under a white fill, so the marker stays visible on light or
        // dark pixels.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(dp(4));
        canvas.drawCircle(x, y, dp(6), paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(dp(2));
        canvas.drawCircle(x, y, dp(6), paint);
        paint.setTextSize(dp(12));
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(dp(2));
        canvas.drawText(label, x + dp(9), y + dp(4), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(label, x + dp(9), y + dp(4), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here lets the events pass to other handlers. Otherwise the whole gesture
        // is consumed, so that ACTION_UP arrives.
        if (image == null || onSample == null) return false;
        if (event.getAction() == MotionEvent.ACTION_UP && imageBounds.contains(event.getX(), event.getY())) {
            performClick();
            // This inverts markPoint's mapping. With left 92 and width 216, a tap at x = 200 maps
            // to (108 / 216) * 1080 = 540.
            onSample.select(new Point(
                    (int) ((event.getX() - imageBounds.left) / imageBounds.width() * image.getWidth()),
                    (int) ((event.getY() - imageBounds.top) / imageBounds.height() * image.getHeight())));
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}

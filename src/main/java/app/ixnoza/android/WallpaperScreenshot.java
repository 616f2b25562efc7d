/*
 * Decodes an image from a content Uri into an sRGB software bitmap whose longest side is at most
 * 1440px, then copies its pixels once into an array that all later reads use. The read method is
 * the only way to construct an instance. findNotches scans rows for a point that has colours
 * matching PAPER just to its left and STUB just to its right, and extends that seam up and down
 * with edge. It returns one point just above the seam and one just below, or null if no seam is
 * found. The sample method gives a noise-tolerant colour at a given point.
 */
package app.ixnoza.android;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class WallpaperScreenshot {

    // Reference colours on either side of the seam being searched for.
    private static final int[] PAPER = {0xfffffcf6, 0xff302d33};
    private static final int[] STUB = {0xff685578, 0xff963e36, 0xff805a2f};
    private static final int MAX_SIDE = 1440;

    final Bitmap bitmap;
    private final int[] pixels;
    private final int width;
    private final int height;

    private WallpaperScreenshot(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // The pixels are copied once, so matches and sample index an int array instead of querying
        // the bitmap per pixel.
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    static WallpaperScreenshot read(ContentResolver resolver, Uri imageUri) throws IOException {
        Bitmap source;
        if (Build.VERSION.SDK_INT >= 28) {
            source = ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, imageUri),
                    (decoder, info, unused) -> {
                        int imageWidth = info.getSize().getWidth(), imageHeight = info.getSize().getHeight();
                        // The scale is never above 1, so small images are not enlarged. For
                        // example, 2880x1440 gives 0.5 and decodes to 1440x720, and Math.max(1,
                        // ...) keeps very thin images at least 1px wide.
                        float scale = Math.min(1f, MAX_SIDE / (float) Math.max(imageWidth, imageHeight));
                        decoder.setTargetSize(Math.max(1, Math.round(imageWidth * scale)), Math.max(1, Math.round(imageHeight * scale)));
                        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                        // A software allocation is needed because the constructor reads pixels
                        // with getPixels, which hardware bitmaps do not allow.
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    });
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This first pass reads only the dimensions. The stream is consumed by it, so each
            // later step reopens the Uri.
            bounds.inJustDecodeBounds = true;
            try (InputStream input = resolver.openInputStream(imageUri)) { BitmapFactory.decodeStream(input, null, bounds); }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The loop doubles the sample size until the longest side divided by it is at most
            // 1440. For 4000px, it tries 1 (4000), then 2 (2000), then stops at 4 (1000).
            for (options.inSampleSize = 1; Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE; options.inSampleSize *= 2) { }
            options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
            try (InputStream input = resolver.openInputStream(imageUri)) { source = BitmapFactory.decodeStream(input, null, options); }
            if (source != null) {
                // Apply the EXIF orientation, which BitmapFactory ignores.
                Matrix orientation = new Matrix();
                // If reading EXIF fails, the matrix stays the identity and the bitmap is used as
                // decoded.
                try (InputStream input = resolver.openInputStream(imageUri)) { if (input != null) switch (new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: orientation.setScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_ROTATE_180: orientation.setRotate(180); break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL: orientation.setScale(1, -1); break;
                    case ExifInterface.ORIENTATION_TRANSPOSE: orientation.setRotate(90); orientation.postScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_ROTATE_90: orientation.setRotate(90); break;
                    case ExifInterface.ORIENTATION_TRANSVERSE: orientation.setRotate(270); orientation.postScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_ROTATE_270: orientation.setRotate(270); break; } } catch (IOException ignored) { }
                if (!orientation.isIdentity()) source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), orientation, true);
            }
        }
        // The minimum of 3px is needed because sample reads a 3x3 block around a clamped centre.
        if (source == null || source.getWidth() < 3 || source.getHeight() < 3) throw new IOException("Invalid screenshot");
        return new WallpaperScreenshot(source);
    }

    // Per-channel median of the 3x3 neighbourhood around the point.
    int sample(Point point) {
        // The clamping keeps the whole 3x3 block inside the image, so (0, 0) or a point off the
        // image uses the nearest valid centre.
        int centerX = Math.max(1, Math.min(width - 2, point.x)), centerY = Math.max(1, Math.min(height - 2, point.y));
        int[] reds = new int[9], greens = new int[9], blues = new int[9];
        for (int index = 0, y = centerY - 1; y <= centerY + 1; y++) for (int x = centerX - 1; x <= centerX + 1; x++, index++) {
            int color = pixels[y * width + x]; reds[index] = Color.red(color); greens[index] = Color.green(color); blues[index] = Color.blue(color);
        }
        Arrays.sort(reds); Arrays.sort(greens); Arrays.sort(blues);
        // Index 4 of nine sorted values is the median. Each channel is taken on its own, so the
        // result may not match any single pixel, and alpha is always opaque.
        return Color.rgb(reds[4], greens[4], blues[4]);
    }

    private boolean matches(int x, int y, int[] colors) {
        int color = pixels[y * width + x];
        // A pixel matches if every channel is within 9 of any one reference colour.
        for (int target : colors) if (Math.abs(Color.red(color) - Color.red(target)) <= 9
                && Math.abs(Color.green(color) - Color.green(target)) <= 9
                && Math.abs(Color.blue(color) - Color.blue(target)) <= 9) return true;
        return false;
    }

    private boolean acrossSeam(int x, int y, int samplingStep) {
        // Checking at one and at two steps on each side allows for a blurred transition between
        // the colours.
        boolean paper = matches(x - samplingStep, y, PAPER) || matches(x - samplingStep * 2, y, PAPER);
        return paper && (matches(x + samplingStep, y, STUB) || matches(x + samplingStep * 2, y, STUB));
    }

    Point[] findNotches() {
        // The step grows with the shorter side and is at least 4, so a 1080px side gives 22. Rows
        // are sampled every step, while x runs through every column from 2 * step to width - 2 *
        // step, which keeps the reads at ±2 * step inside the image.
        int step = Math.max(4, Math.min(width, height) / 48);
        for (int y = step; y < height - step; y += step) for (int x = step * 2; x < width - step * 2; x++) {
            // A candidate is a STUB pixel whose left neighbour is not STUB and which lies on a
            // seam, so only the left edge of a STUB region is tested.
            if (!matches(x, y, STUB) || matches(x - 1, y, STUB) || !acrossSeam(x, y, step)) continue;
            int top = edge(x, y, step, -1), bottom = edge(x, y, step, 1);
            // The seam must span at least three steps, with STUB present at its midpoint. With a
            // step of 22, that means at least 66 rows.
            if (bottom - top < step * 3 || !matches(x + step * 2, (top + bottom) / 2, STUB)) continue;
            int inset = Math.max(3, step / 3);
            // An inset of a third of the step, at least 3, places the points just past the seam's
            // ends, and the candidate is skipped if they would fall outside the image.
            if (top <= inset || bottom + inset >= height) continue;
            // The first match in row-major order wins.
            return new Point[]{new Point(x, top - inset), new Point(x, bottom + inset)};
        }
        return null;
    }

    private int edge(int x, int y, int samplingStep, int direction) {
        int last = y;
        // The walk records the last row that still crosses the seam and tolerates gaps of up to
        // samplingStep rows. With a step of 22 and seam rows ending at 300, row 323 is a gap of
        // 23, so 300 is returned. If the seam reaches the image border, the last seam row found is
        // returned.
        for (int scanY = y + direction; scanY >= 0 && scanY < height; scanY += direction) if (acrossSeam(x, scanY, samplingStep)) last = scanY;
        else if (Math.abs(scanY - last) > samplingStep) return last;
        return last;
    }
}

package unnamed;

import android.graphics.Bitmap;

/**
 * Bitmap mirroring for decoded images, and the bounded number properties read at start.
 */
public final class BitmapTransforms {
    /** Flag: mirror left to right. */
    public static final int FLIP_HORIZONTAL = 1;
    /** Flag: mirror top to bottom. */
    public static final int FLIP_VERTICAL = 2;

    /**
     * Applies the mirroring that flags ask for to bitmap; without flags (or bitmap) it is
     * returned as it is. A mirrored copy replaces the bitmap, which is recycled.
     */
    public static Bitmap transform(Bitmap bitmap, int flags) {
        if (bitmap == null || (flags & (FLIP_HORIZONTAL | FLIP_VERTICAL)) == 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] moved = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            int fromY = (flags & FLIP_VERTICAL) != 0 ? height - 1 - y : y;
            for (int x = 0; x < width; x++) {
                moved[y * width + x] = pixels[fromY * width + ((flags & FLIP_HORIZONTAL) != 0 ? width - 1 - x : x)];
            }
        }
        Bitmap mirrored = Bitmap.createBitmap(moved, width, height, bitmap.getConfig());
        bitmap.recycle();
        return mirrored;
    }

    /**
     * The system property name as a number in min..max, or defaultValue when it is not set. A
     * value that is not a number or lies outside the range is an error.
     */
    public static long intProperty(long defaultValue, long min, long max, String name) {
        String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        long parsed;
        try {
            parsed = Long.parseLong(value);
        } catch (NumberFormatException e) {
            Errors.error("System property '" + name + "' has unrecognized value '" + value + "'");
            return defaultValue;
        }
        if (parsed < min || parsed > max) {
            Errors.error("System property '" + name + "' should be in range " + min + ".." + max + ", but is '" + parsed + "'");
        }
        return parsed;
    }
}

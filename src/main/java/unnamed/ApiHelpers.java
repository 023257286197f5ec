/*
 * Static one-line wrappers over Android framework calls: they build bottom-only insets,
 * touch-delegate info and insets builders, turn off two system flags on a VPN builder and a
 * window, and create image readers for GPU use.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.net.VpnService;
import android.view.Window;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

public abstract class ApiHelpers {
    public static Insets bottomInsets(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }

    /**
     * The raw, untyped Map is handed unchecked to the framework constructor, so its key and value
     * types are not checked here.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo touchDelegateInfo(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    public static void disableMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static WindowInsets.Builder insetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    /**
     * The reader holds at most three RGBA_8888 images at once, and each can be both sampled as a
     * GPU texture and drawn into as a GPU render target.
     */
    public static ImageReader imageReader(int width, int height) {
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    /**
     * PRIVATE format with room for seven images, flagged only for GPU sampling.
     */
    public static ImageReader imageReaderPrivate(int width, int height) {
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 7, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void noop() {
    }
}

package unnamed;

import android.graphics.Insets;
import android.media.ImageReader;
import android.net.VpnService;
import android.view.Window;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

public abstract class ApiHelpers {
    public static Insets bottomInsets(int bottom) {
        // Inset only on the bottom edge; left, top and right stay 0.
        Insets insets = Insets.of(0, 0, 0, bottom);
        return insets;
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo touchDelegateInfo(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    public static void disableMetered(VpnService.Builder builder) {
        // Marks the VPN network as not metered.
        builder.setMetered(false);
    }

    public static void disableStatusBarContrast(Window window) {
        // Turns off the contrast the system enforces behind the status bar.
        window.setStatusBarContrastEnforced(false);
    }

    public static WindowInsets.Builder insetsBuilder(WindowInsets insets) {
        WindowInsets.Builder builder = new WindowInsets.Builder(insets);
        return builder;
    }

    public static ImageReader imageReader(int width, int height) {
        // Holds at most 3 images at a time.
        ImageReader reader = ImageReader.newInstance(width, height, 1, 3, 768L);
        return reader;
    }

    public static ImageReader imageReaderYuv(int width, int height) {
        // Holds up to 7 images at a time, more than the other reader.
        ImageReader reader = ImageReader.newInstance(width, height, 34, 7, 256L);
        return reader;
    }

    public static void noop() {
    }
}

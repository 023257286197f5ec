package unnamed;

import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.icu.text.DateFormat;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Thin wrappers around newer platform APIs; callers must check the API level before calling them.
 */
public abstract class ApiCompat {
   /**
    * These return enum positions, so their values follow the declaration order of
    * DateFormat.HourCycle.
    */
   public static int hourCycle11Index() {
      return DateFormat.HourCycle.HOUR_CYCLE_11.ordinal();
   }

   public static int hourCycle12Index() {
      return DateFormat.HourCycle.HOUR_CYCLE_12.ordinal();
   }

   public static int hourCycle23Index() {
      return DateFormat.HourCycle.HOUR_CYCLE_23.ordinal();
   }

   public static int hourCycle24Index() {
      return DateFormat.HourCycle.HOUR_CYCLE_24.ordinal();
   }

   public static PackageManager.ResolveInfoFlags resolveFlagsRaw() {
      // Flags 0 means no resolve filters are applied.
      return PackageManager.ResolveInfoFlags.of(0L);
   }

   public static ImageReader.Builder readerBuilder(int width, int height) {
      return new ImageReader.Builder(width, height);
   }

   public static void acquireFence(SyncFence fence) {
      // Blocks the calling thread until the fence signals, with no timeout.
      fence.awaitForever();
   }

   public static void maxImages(ImageReader.Builder builder) {
      builder.setMaxImages(7);
   }

   public static void imageReaderUsage(ImageReader.Builder builder) {
      builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
   }

   public static void imageReaderFormat(ImageReader.Builder builder) {
      builder.setImageFormat(ImageFormat.PRIVATE);
   }

   public static void showSurface(SurfaceControl.Builder builder) {
      builder.setHidden(false);
   }

   public static void disableAutoHandwriting(View view) {
      view.setAutoHandwritingEnabled(false);
   }

   public static void dispatchOnBackInvokedCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
      dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
   }

   public static void backCallback() {
   }
}

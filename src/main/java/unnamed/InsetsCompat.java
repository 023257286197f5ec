package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class InsetsCompat {
   public static WindowInsetsAnimation.Bounds createBounds(Insets lowerBound, Insets upperBound) {
      return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
   }

   public static void insetsAnimationCallback(View view) {
      // Passing null removes any installed animation callback.
      view.setWindowInsetsAnimationCallback(null);
   }

   public static void setInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
      builder.setInsets(typeMask, insets);
   }

   /**
    * One row with columnCount columns, not hierarchical.
    */
   public static AccessibilityNodeInfo.CollectionInfo createCollectionInfoColumns(int columnCount) {
      return new AccessibilityNodeInfo.CollectionInfo(1, columnCount, false);
   }

   /**
    * rowCount rows in a single column, not hierarchical.
    */
   public static AccessibilityNodeInfo.CollectionInfo createCollectionInfoRows(int rowCount) {
      return new AccessibilityNodeInfo.CollectionInfo(rowCount, 1, false);
   }

   public static AccessibilityNodeInfo.CollectionItemInfo createCollectionItemInfoColumn(int columnIndex, boolean selected) {
      // Column item in row 0, spanning one row and one column; the boolean goes to the heading
      // parameter.
      return new AccessibilityNodeInfo.CollectionItemInfo(0, 1, columnIndex, 1, selected);
   }

   public static AccessibilityNodeInfo.CollectionItemInfo createCollectionItemInfoRow(int rowIndex, boolean selected) {
      // Row item in column 0, spanning one row and one column; the boolean goes to the heading
      // parameter.
      return new AccessibilityNodeInfo.CollectionItemInfo(rowIndex, 1, 0, 1, selected);
   }

   public static int sdkExtensionVersion30() {
      // Reads the SDK extension version for API level 30.
      return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
   }
}

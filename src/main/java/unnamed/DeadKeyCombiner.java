package unnamed;

import android.view.KeyCharacterMap;

public final class DeadKeyCombiner {
   public int pendingDeadChar;

   public DeadKeyCombiner() {
      this.pendingDeadChar = 0;
   }

   /**
    * A code point with the high bit set is stored as pending, and a second dead key combines with
    * it. The next plain character merges with the pending one through getDeadChar; if no
    * combination exists (0), it is returned unchanged.
    */
   public final Character combineChar(int codePoint) {
      char result = (char)codePoint;
      int deadChar = this.pendingDeadChar;
      // the high bit marks a dead (combining) key
      if ((codePoint & KeyCharacterMap.COMBINING_ACCENT) != 0) {
         codePoint &= KeyCharacterMap.COMBINING_ACCENT_MASK;
         if (deadChar != 0) {
            this.pendingDeadChar = KeyCharacterMap.getDeadChar(deadChar, codePoint);
         } else {
            this.pendingDeadChar = codePoint;
         }
      } else if (deadChar != 0) {
         codePoint = KeyCharacterMap.getDeadChar(deadChar, codePoint);
         if (codePoint > 0) {
            result = (char)codePoint;
         }

         this.pendingDeadChar = 0;
      }

      return result;
   }

   public DeadKeyCombiner(int pendingDeadChar) {
      this.pendingDeadChar = pendingDeadChar;
   }
}

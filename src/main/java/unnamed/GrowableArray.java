package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.ranges.RangesKt;

public final class GrowableArray {
   /**
    * Volatile, so readers see the replacement array after growth.
    */
   private volatile AtomicReferenceArray<Object> array;
   
   public GrowableArray(int initialSize) {
      this.array = new AtomicReferenceArray<>(initialSize);
   }

   public final int size() {
      return this.array.length();
   }

   /**
    * An index past the end returns null instead of throwing; a negative index still throws.
    */
   public final Object get(int index) {
      AtomicReferenceArray<Object> current = this.array;
      Object element;
      if (index < current.length()) {
         element = current.get(index);
      } else {
         element = null;
      }

      return element;
   }

   public final void set(int index, ArrayEntry value) {
      AtomicReferenceArray<Object> current = this.array;
      int length = current.length();
      if (index < length) {
         current.set(index, value);
      } else {
         // grow to at least double the size and copy the old entries
         int newLength = RangesKt.coerceAtLeast(index + 1, length * 2);
         current = new AtomicReferenceArray<>(newLength);
         int i = 0;

         while(i < length) {
            current.set(i, this.array.get(i));
            ++i;
         }

         current.set(index, value);
         this.array = current;
      }
   }
}

package androidx.core.util;

import java.util.Objects;

public interface Predicate<T> {
   boolean test(T t);

   /**
    * A null target yields a plain null check, so equals is never called on null; otherwise
    * targetRef.equals decides each test.
    */
   static <T> Predicate<T> isEqual(Object targetRef) {
      return targetRef == null ? Predicate::isNull : object -> isEqualTo(targetRef, object);
   }

   private boolean testAnd(Predicate<? super T> other, Object value) {
      return test((T)value) && other.test((T)value);
   }

   private static boolean isNull(Object object) {
      return Objects.isNull(object);
   }

   private static boolean isEqualTo(Object targetRef, Object object) {
      return targetRef.equals(object);
   }

   private boolean testNegated(Object value) {
      return !test((T)value);
   }

   private boolean testOr(Predicate<? super T> other, Object value) {
      return test((T)value) || other.test((T)value);
   }

   static <T> Predicate<T> not(Predicate<? super T> target) {
      Objects.requireNonNull(target);
      return (Predicate<T>)target.negate();
   }

   /**
    * A null other is rejected when composing, not when testing; the result short-circuits and
    * skips other when this test is false.
    */
   default Predicate<T> and(Predicate<? super T> other) {
      Objects.requireNonNull(other);
      return value -> testAnd(other, value);
   }

   default Predicate<T> negate() {
      return value -> testNegated(value);
   }

   /**
    * The result short-circuits and skips other when this test is true.
    */
   default Predicate<T> or(Predicate<? super T> other) {
      Objects.requireNonNull(other);
      return value -> testOr(other, value);
   }
}

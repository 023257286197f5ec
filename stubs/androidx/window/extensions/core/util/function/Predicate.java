package androidx.window.extensions.core.util.function;

/**
 * Stand-in for androidx.window.extensions.core.util.function.Predicate (Window Extensions core,
 * served only as an AAR): a test on one value.
 */
public interface Predicate<T> {
    boolean test(T t);
}

/*
 * Exceptional completion that also carries an int flag, starting at 0, which is meant to be
 * changed atomically through the shared field updater.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.jvm.Volatile;

public final class ResumableCancellation extends CompletedExceptionally {

    /**
     * newUpdater finds the field by name and needs it to be a volatile int, so renaming or
     * retyping _resumed makes class loading fail.
     */
    public static final AtomicIntegerFieldUpdater resumedUpdater = AtomicIntegerFieldUpdater.newUpdater(ResumableCancellation.class, "_resumed");
    @Volatile
    private volatile int _resumed = 0;

    public ResumableCancellation(CancellableContinuation continuation, Throwable throwable, boolean handled) {
        // The superclass receives its arguments as (handled, throwable), the reverse of this
        // constructor's order.
        super(handled, throwable);
    }
}

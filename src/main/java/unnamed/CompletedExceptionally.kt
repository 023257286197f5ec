package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/**
 * The final state of a job that failed with cause. The handled flag (0 or 1, changed through
 * handledUpdater) is set once some code has taken care of the failure.
 */
open class CompletedExceptionally(
    handled: Boolean,
    @JvmField val cause: Throwable,
) {
    @Volatile
    private var _handled: Int = if (handled) 1 else 0

    companion object {
        @JvmField
        val handledUpdater: AtomicIntegerFieldUpdater<CompletedExceptionally> =
            AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally::class.java, "_handled")
    }
}

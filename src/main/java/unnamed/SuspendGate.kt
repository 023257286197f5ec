package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

/**
 * One-shot suspension gate. await parks its continuation in an atomic state slot that starts IDLE;
 * if the slot already holds something else, the caller resumes at once.
 */
class SuspendGate {

    @Volatile
    private var _state: Any? = StateSymbols.IDLE

    suspend fun await() {
        suspendCoroutineUninterceptedOrReturn<Unit> { uninterceptedContinuation ->
            val continuation = SuspendedContinuation(1, uninterceptedContinuation.intercepted())
            // Prepared before publication so that any party reading it from the slot sees a ready
            // continuation.
            continuation.prepare()
            val idle = StateSymbols.IDLE
            while (true) {
                // Retries only when the swap fails but the slot still reads IDLE.
                if (stateUpdater.compareAndSet(this, idle, continuation)) break
                if (stateUpdater.get(this) !== idle) {
                    // Any non-IDLE state means the gate is already open, so the continuation is
                    // resumed without waiting.
                    continuation.resume(Unit)
                    break
                }
            }
            // Returns COROUTINE_SUSPENDED or the result when resumption already happened.
            continuation.awaitResult()
        }
    }

    companion object {
        @JvmField
        val stateUpdater: AtomicReferenceFieldUpdater<SuspendGate, Any?> = AtomicReferenceFieldUpdater.newUpdater(
            SuspendGate::class.java, Any::class.java, "_state")
    }
}

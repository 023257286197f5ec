/*
 * Base coroutine that is a job and also its own completion continuation. Construction attaches it
 * under the parent context's job and builds a context that holds itself. start runs a suspend
 * block in one of several modes with this object as the completion. resumeWith feeds the block's
 * outcome into the job state machine, and onResult passes the final state to onCancelled or
 * onFinished. The suppressions allow internal coroutine APIs and unchecked casts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package unnamed

import kotlin.NoWhenBranchMatchedException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.startCoroutine

abstract class AbstractCoroutine(
    parentContext: CoroutineContext,
    active: Boolean,
) : JobSupport(active), Continuation<Any?>, CoroutineScope {
    /**
     * The context of this coroutine that includes this coroutine as a [Job].
     */
    @JvmField
    val combinedContext: CoroutineContext

    init {
        // The parent job is attached before the combined context exists; a parent context with no
        // job passes null.
        initParentJob(parentContext[JobKey.INSTANCE] as Job?)
        // Built once here; context and coroutineContext both return this same object.
        combinedContext = parentContext.plus(this)
    }

    final override val context: CoroutineContext get() = combinedContext

    final override val coroutineContext: CoroutineContext get() = combinedContext

    final override fun onResult(state: Any?) {
        if (state is CompletedExceptionally) {
            // An exceptional state reports its handled flag, read through the atomic updater,
            // together with its cause; any other state reaches onFinished as the value.
            onCancelled(CompletedExceptionally.handledUpdater.get(state) != 0, state.cause)
            return
        }
        onFinished(state)
    }

    open fun onCancelled(handled: Boolean, cause: Throwable) {}

    open fun onFinished(value: Any?) {}

    fun start(mode: Int, receiver: AbstractCoroutine, block: suspend AbstractCoroutine.() -> Any?) {
        // Mode 0 starts through startCoroutineCancellable, 1 does nothing, 2 uses startCoroutine,
        // and 3 runs the block at once on the caller's thread.
        when (EnumSupport.ordinalOf(mode)) {
            0 -> block.startCoroutineCancellable(receiver, this)
            1 -> {}
            2 -> block.startCoroutine(receiver, this)
            3 -> {
                val continuation = probeCoroutineCreated(this)
                val value = try {
                    val context = combinedContext
                    // The coroutine's thread context is installed only for the block's synchronous
                    // part, and finally restores it even when the block throws.
                    val previous = updateThreadContext(context, null)
                    try {
                        (block as Function2<AbstractCoroutine, Continuation<Any?>, Any?>).invoke(receiver, continuation)
                    } finally {
                        restoreThreadContext(context, previous)
                    }
                } catch (e: Throwable) {
                    // A throw during that first run completes this coroutine exceptionally instead
                    // of reaching the caller.
                    continuation.resumeWith(Result.failure(e))
                    return
                }
                // If the block suspended, it resumes this continuation itself later; only an
                // immediate result is delivered here.
                if (value !== COROUTINE_SUSPENDED) {
                    continuation.resumeWith(Result.success(value))
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    final override fun cancellationMessage(): String = this@AbstractCoroutine::class.java.simpleName + " was cancelled"

    final override fun resumeWith(result: Result<Any?>) {
        // A failure becomes a CompletedExceptionally with its handled flag false; a success
        // proposes its plain value as the final state.
        val state = tryComplete(result.exceptionOrNull()?.let { CompletedExceptionally(false, it) } ?: result.getOrNull())
        // While completion is pending, afterResume is skipped.
        if (state === StateSymbols.COMPLETION_PENDING) return
        afterResume(state)
    }

    final override fun attachParent(handle: ParentHandle) {
        ContextUtils.attach(combinedContext, handle)
    }
}

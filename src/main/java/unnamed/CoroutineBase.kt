@file:Suppress("UNCHECKED_CAST")

package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

interface CoroutineScope {
    val coroutineContext: CoroutineContext
}

/**
 * A coroutine whose completion is handed to waiting code: directly when it completes through
 * resumeWith, through the dispatcher when it completes after its last child.
 */
abstract class CoroutineBase<T>(
    context: CoroutineContext,
    active: Boolean,
) : AbstractCoroutine(context, active) {
    abstract fun resumeDirect(result: Any?)

    abstract fun resumeCancellably(result: Any?)

    final override fun afterResume(state: Any?) = resumeDirect(state)

    final override fun afterCompletion(state: Any?) = resumeCancellably(state)

    /**
     * Runs block on the calling thread with this coroutine as its completion. Returns its value,
     * throws its failure, or returns COROUTINE_SUSPENDED when it suspends or waits for children.
     */
    fun <R> startUndispatchedOrReturn(receiver: CoroutineScope, block: suspend CoroutineScope.() -> R): Any? {
        val result = try {
            block.startCoroutineUninterceptedOrReturn(receiver, this)
        } catch (e: Throwable) {
            CompletedExceptionally(false, e)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        val state = tryComplete(result)
        if (state === StateSymbols.COMPLETION_PENDING) return COROUTINE_SUSPENDED
        if (state is CompletedExceptionally) throw state.cause
        return state
    }
}

/** The coroutine of launch: a failure nobody handled goes to handleUncaughtException. */
class StandaloneCoroutine(
    parentContext: CoroutineContext,
    active: Boolean,
) : AbstractCoroutine(parentContext, active) {
    override fun onCancelled(handled: Boolean, cause: Throwable) {
        if (!handled) handleUncaughtException(combinedContext, cause)
    }
}

/** The scope of a block that runs for a caller (uCont) and hands its result back to it. */
internal open class ScopeCoroutine<T>(
    uCont: Continuation<T>,
    context: CoroutineContext,
) : ContinuationFrame(uCont as Continuation<Any?>, context)

internal class UndispatchedCoroutine<T>(
    uCont: Continuation<T>,
    context: CoroutineContext,
) : ScopeCoroutine<T>(uCont, context) {
    /** The context installed on the caller's thread while the block runs there. */
    val ownContext: CoroutineContext get() = combinedContext
}

/**
 * The scope of a block run on another dispatcher. Decision states: 0 undecided, 1 the caller
 * suspended, 2 the result came first and the caller takes it at once.
 */
internal class DispatchedCoroutine<T>(
    uCont: Continuation<T>,
    context: CoroutineContext,
) : ScopeCoroutine<T>(uCont, context) {
    @Volatile
    private var _decision = 0

    // The block's own end (afterResume) also goes back through the caller's dispatcher
    override fun resumeDirect(result: Any?) = resumeCancellably(result)

    override fun resumeCancellably(result: Any?) {
        if (decisionUpdater.compareAndSet(this, 0, 2)) return
        super.resumeCancellably(result)
    }

    companion object {
        @JvmField
        val decisionUpdater: AtomicIntegerFieldUpdater<DispatchedCoroutine<*>> =
            AtomicIntegerFieldUpdater.newUpdater(DispatchedCoroutine::class.java, "_decision")
    }
}

/** The caller's continuation seen under another context. */
class ContextContinuation<T>(
    continuation: Continuation<T>,
    override val context: CoroutineContext,
) : Continuation<T> by continuation

interface CancellableContinuation<T> : Continuation<T>

/**
 * A suspending caller's continuation that resumes once (later resumes are ignored). A result that
 * comes before awaitResult is returned by it; a later one resumes the caller through its
 * dispatcher (mode 1, cancellable, the one used).
 */
class SuspendedContinuation<T>(
    mode: Int,
    private val delegate: Continuation<T>,
) : CancellableContinuation<T> {
    // 0 undecided, 1 suspended, 2 resumed before awaitResult
    private val decision = AtomicInteger()
    private val resumed = AtomicBoolean()
    private var result: Any? = null

    override val context: CoroutineContext get() = delegate.context

    /** A caller whose job is already cancelled gets that cancellation instead of waiting. */
    fun prepare() {
        val job = context[JobKey.INSTANCE]
        if (job != null && !job.isActive()) resumeWith(Result.failure(job.cancellationCause()))
    }

    override fun resumeWith(result: Result<T>) {
        if (!resumed.compareAndSet(false, true)) return
        this.result = result
        if (decision.compareAndSet(0, 2)) return
        dispatchResume(result as Result<Any?>, delegate as Continuation<Any?>)
    }

    fun awaitResult(): Any? {
        if (decision.compareAndSet(0, 1)) return COROUTINE_SUSPENDED
        return (result as Result<*>).getOrThrow()
    }
}

/**
 * Resumes continuation (usually intercepted, so through its dispatcher); one whose job is no longer
 * active gets that job's cancellation instead of a value.
 */
fun dispatchResume(result: Result<Any?>, continuation: Continuation<Any?>) {
    val job = continuation.context[JobKey.INSTANCE]
    continuation.resumeWith(if (result.isSuccess && job != null && !job.isActive()) Result.failure(job.cancellationCause()) else result)
}

/** Creates the coroutine and starts it through its dispatcher, unless its job is already cancelled. */
fun <R, T> (suspend R.() -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>) {
    dispatchResume(Result.success(Unit), createCoroutineUnintercepted(receiver, completion).intercepted() as Continuation<Any?>)
}

/**
 * The context of a new coroutine or block: appended overrides original on key clashes. No element
 * of this runtime is copied per coroutine, so isNewCoroutine changes nothing.
 */
fun mergeContexts(original: CoroutineContext, appended: CoroutineContext, isNewCoroutine: Boolean): CoroutineContext =
    original + appended

/** Fold step telling whether a context has elements copied per coroutine: this runtime has none. */
class HasCopyableElements private constructor() : (Boolean, CoroutineContext.Element) -> Boolean {
    override fun invoke(found: Boolean, element: CoroutineContext.Element): Boolean = found

    companion object {
        @JvmField
        val instance = HasCopyableElements()
    }
}

/** The coroutine context that the code running on this thread belongs to, if any. */
@JvmField
val threadContext = ThreadLocal<CoroutineContext?>()

/**
 * Installs context as this thread's coroutine context and returns the one it replaces, for
 * restoreThreadContext. countOrElement is unused: no element here keeps thread state of its own.
 */
fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
    val previous = threadContext.get()
    threadContext.set(context)
    return previous
}

fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    threadContext.set(oldState as CoroutineContext?)
}

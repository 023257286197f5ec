package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * A coroutine's job as an element of its context, found under [JobKey.INSTANCE].
 */
interface Job : CoroutineContext.Element {
    fun isActive(): Boolean

    /** The exception that code waiting on a cancelled or finished job gets. */
    fun cancellationCause(): Throwable
}

class JobKey private constructor() : CoroutineContext.Key<Job> {
    companion object {
        @JvmField
        val INSTANCE = JobKey()
    }
}

/**
 * The state of a job that has not completed. cause is set once it is cancelling; completing and
 * proposed are set when its own code has finished and it waits for its children.
 */
class Pending(
    @JvmField val cause: Throwable?,
    @JvmField val completing: Boolean,
    @JvmField val proposed: Any?,
) {
    fun isCancelling(): Boolean = cause != null
}

/** A final value that is itself a [Pending], boxed so it is not read as an incomplete state. */
class StateBox(@JvmField val boxed: Any?)

/** Links a child job to its parent until the child completes. */
class ParentHandle(@JvmField val parent: JobSupport, @JvmField val child: JobSupport) {
    fun dispose() = parent.removeChild(this)
}

object StateSymbols {
    @JvmField
    val IDLE = Symbol(1, "IDLE")

    @JvmField
    val COMPLETION_PENDING = Symbol(1, "COMPLETION_PENDING")
}

class JobCancellationException(
    message: String,
    cause: Throwable?,
    job: Job,
) : CancellationException(message) {
    init {
        if (cause != null) initCause(cause)
    }
}

object ContextUtils {
    /** Registers a child's handle with the job of context, which waits for that child and cancels it. */
    @JvmStatic
    fun attach(context: CoroutineContext, handle: ParentHandle) {
        (context[JobKey.INSTANCE] as JobSupport).addChild(handle)
    }
}

/**
 * Job states: a [Pending] until complete, then the final value ([CompletedExceptionally] for a
 * failure). A job completes only after its children; cancelling it cancels them. Every job here is
 * built active.
 */
abstract class JobSupport(active: Boolean) : Job {
    @Volatile
    private var state: Any? = Pending(null, false, null)
    private val children = ArrayList<ParentHandle>()
    private var parentHandle: ParentHandle? = null

    final override val key: CoroutineContext.Key<*> get() = JobKey.INSTANCE

    fun currentState(): Any? = state

    final override fun isActive(): Boolean = state.let { it is Pending && !it.isCancelling() }

    final override fun cancellationCause(): Throwable = when (val current = state) {
        is Pending -> current.cause ?: Errors.illegalStateWith("Job is still new or active: ", this)
        is CompletedExceptionally -> current.cause
        else -> JobCancellationException(javaClass.simpleName + " has completed normally", null, this)
    }

    abstract fun cancellationMessage(): String

    /** Gets the final state once the job completes. */
    abstract fun onResult(state: Any?)

    /** Runs after resumeWith completed the job. */
    open fun afterResume(state: Any?) {}

    /** Runs when the job completes after its last child, on that child's thread. */
    open fun afterCompletion(state: Any?) {}

    /** True when a failure goes back to the code waiting for this job, so it counts as handled. */
    open fun isImmediate(): Boolean = false

    /** Takes a child's handle: the child calls this on its parent. */
    abstract fun attachParent(handle: ParentHandle)

    fun initParentJob(parent: Job?) {
        if (parent == null) return
        val handle = ParentHandle(parent as JobSupport, this)
        parentHandle = handle
        parent.attachParent(handle)
    }

    fun addChild(handle: ParentHandle) {
        val cause: Throwable?
        synchronized(this) {
            val current = state
            if (current is Pending && !current.isCancelling()) {
                children.add(handle)
                return
            }
            cause = (current as? Pending)?.cause
        }
        // A cancelling or completed job takes no children: the child is cancelled at once
        handle.child.cancelCoroutine(cause)
    }

    fun removeChild(handle: ParentHandle) {
        val final = synchronized(this) {
            children.remove(handle)
            val current = state
            if (current !is Pending || !current.completing || children.isNotEmpty()) return
            finish(current, current.proposed)
        }
        completed(final)
        afterCompletion(final)
    }

    /** Starts cancelling with cause (a default JobCancellationException when null); false if already cancelling or complete. */
    fun cancelCoroutine(cause: Throwable?): Boolean {
        val failure = cause ?: JobCancellationException(cancellationMessage(), null, this)
        val toCancel = synchronized(this) {
            val current = state
            if (current !is Pending || current.isCancelling()) return false
            state = Pending(failure, current.completing, current.proposed)
            ArrayList(children)
        }
        for (child in toCancel) child.child.cancelCoroutine(failure)
        return true
    }

    /** Completes with proposed, or returns COMPLETION_PENDING while children still run. */
    fun tryComplete(proposed: Any?): Any? {
        // A failure of the job's own code cancels its children
        if (proposed is CompletedExceptionally) cancelCoroutine(proposed.cause)
        val final = synchronized(this) {
            val current = state as? Pending ?: Errors.illegalStateWith("Job has already completed: ", this)
            if (children.isNotEmpty()) {
                state = Pending(current.cause, true, proposed)
                return StateSymbols.COMPLETION_PENDING
            }
            finish(current, proposed)
        }
        completed(final)
        return final
    }

    // A job cancelled before its code finished ends with that cancellation, unless the code failed itself.
    private fun finish(current: Pending, proposed: Any?): Any? {
        val cause = current.cause
        val final = if (cause != null && proposed !is CompletedExceptionally) CompletedExceptionally(false, cause) else proposed
        state = if (final is Pending) StateBox(final) else final
        return final
    }

    private fun completed(final: Any?) {
        // A cancellation, or a failure rethrown to the waiting code, needs no further handling
        if (final is CompletedExceptionally && (isImmediate() || final.cause is CancellationException)) {
            CompletedExceptionally.handledUpdater.set(final, 1)
        }
        onResult(final)
        parentHandle?.dispose()
    }
}

package unnamed

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

object Dispatchers {
    /** Runs coroutines on a small pool of daemon threads, one per processor and at least two. */
    @JvmField
    val Default = PoolDispatcher(maxOf(2, Runtime.getRuntime().availableProcessors()), "DefaultDispatcher")
}

/** Resumes each intercepted continuation on a fixed pool of parallelism threads. */
class PoolDispatcher(
    parallelism: Int,
    private val name: String,
) : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    private val executor: ExecutorService

    init {
        requirePositiveParallelism(parallelism)
        val count = AtomicInteger()
        executor = Executors.newFixedThreadPool(parallelism) { task ->
            Thread(task, name + "-worker-" + count.incrementAndGet()).apply { isDaemon = true }
        }
    }

    override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
        DispatchedContinuation(this, continuation)

    fun dispatch(block: Runnable) = executor.execute(block)

    override fun toString(): String = name
}

/** A continuation whose every resume runs on its dispatcher's threads. */
class DispatchedContinuation<T>(
    @JvmField val dispatcher: PoolDispatcher,
    @JvmField val continuation: Continuation<T>,
) : Continuation<T> {
    override val context: CoroutineContext get() = continuation.context

    override fun resumeWith(result: Result<T>) = dispatcher.dispatch { continuation.resumeWith(result) }

    override fun toString(): String = "DispatchedContinuation[" + dispatcher + ", " + continuation.describeContinuation() + "]"
}

/*
 * Wraps a caller's continuation as a coroutine and passes each result on after boxing it with
 * ResultWrapper.wrapResult. The caller's continuation is also exposed as the stack frame.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

internal open class ContinuationFrame(
    @JvmField val continuation: Continuation<Any?>,
    context: CoroutineContext,
) : CoroutineBase<Any?>(context, true), CoroutineStackFrame {
    /**
     * Resumes through intercepted() so that the interceptor dispatches the result; resumeDirect
     * instead resumes in the calling thread.
     */
    override fun resumeCancellably(result: Any?) {
        val intercepted = continuation.intercepted()
        dispatchResume(Result.success(ResultWrapper.wrapResult(result)), intercepted)
    }

    override fun resumeDirect(result: Any?) {
        continuation.resumeWith(Result.success(ResultWrapper.wrapResult(result)))
    }

    final override val callerFrame: CoroutineStackFrame? get() = continuation as? CoroutineStackFrame

    final override fun getStackTraceElement(): StackTraceElement? = null

    final override fun isImmediate(): Boolean = true
}

package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.coroutineContext

internal abstract class ChannelFlowOperator<T>(
    // upstream flow
    @JvmField val flow: ValueFlow<T>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: Int
) : ChannelBackedFlow<T>(context, capacity, onBufferOverflow) {
    final override suspend fun collectTo(scope: ProducerScope) = flow.collect(ChannelCollector(scope))

    /**
     * Fast paths apply only when capacity is -3; every other capacity takes the channel-backed
     * slow path.
     */
    final override suspend fun collectSafely(collector: ValueEmitter) {
        // Fast paths that collect the upstream flow directly
        return if (this.capacity == -3) {
            val collectContext = coroutineContext
            // On key clashes the elements of context override those of the collector's context.
            val newContext = collectContext + context // compute resulting collect context
            // #1 case when flow of the same context is being collected
            if (newContext == collectContext) {
                flow.collect(collector)
                return
            }
            // #2 case when the dispatcher stays the same
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                // A ChannelCollector is passed as it is; any other collector is wrapped together
                // with the original collect context.
                val emitter: ValueEmitter = if (collector is ChannelCollector) collector
                    else UndispatchedCollector(collector, collectContext)
                // Upstream runs under newContext with its thread-context elements applied, on the
                // same dispatcher.
                return invokeWithThreadContext(newContext, emitter, null) {
                    flow.collect(it)
                }
            }
            // Slow path otherwise
            super.collectSafely(collector)
        } else super.collectSafely(collector)
    }

    final override fun toString(): String = "$flow -> ${super.toString()}"
}

/*
 * Collects a ChannelFlow through a buffer. It builds a channel from the flow's capacity and
 * overflow settings and merges contexts. A ProducerCoroutine then runs the flow's collectTo into
 * that channel, and collect hands the channel's elements to the collector.
 */
package unnamed

import kotlin.coroutines.ContinuationInterceptor

class ChannelFlowCollectLambda(
    @JvmField val collector: ValueEmitter,
    @JvmField val flow: ChannelFlow,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val flow = flow
        val flowContext = flow.context
        var capacity = flow.capacity
        // -3 is folded into -2 so both share one branch below.
        if (capacity == -3) capacity = -2
        val overflow = flow.onBufferOverflow
        val block = ProducerCollectLambda(flow, 0)

        // Overflow 1 is the default; for example capacity 5 with overflow 1 gives
        // BufferedChannel(5), while overflow 2 gives BufferOverflowChannel(5, 2).
        val channel: BufferedChannel = when (capacity) {
            -2 -> if (overflow == 1) BufferedChannel(ChannelDefaults.DEFAULT_BUFFER_SIZE) else BufferOverflowChannel(1, overflow)
            -1 -> {
                if (overflow != 1) {
                    Errors.illegalArgument("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                    return
                }
                BufferOverflowChannel(1, 2)
            }
            0 -> if (overflow == 1) BufferedChannel(0) else BufferOverflowChannel(1, overflow)
            Int.MAX_VALUE -> BufferedChannel(Int.MAX_VALUE)
            else -> if (overflow == 1) BufferedChannel(capacity) else BufferOverflowChannel(capacity, overflow)
        }

        // The scope's context and the flow's context are combined.
        val context = mergeContexts(scope.coroutineContext, flowContext, true)
        val dispatcher = Dispatchers.Default
        // Dispatchers.Default is added only when the merged context has no interceptor.
        val producerContext = if (context !== dispatcher && context[ContinuationInterceptor] == null) context.plus(dispatcher) else context
        // The producer fills the channel in its own coroutine while the collector drains it
        val producer = ProducerCoroutine(producerContext, channel)
        // Mode 3 runs the producer block undispatched on this thread until its first suspension.
        producer.start(3, producer, block)
        collect(collector, producer, true)
    }
}

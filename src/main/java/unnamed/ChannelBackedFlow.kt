package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** A source of values that pushes each one into a collector. */
interface ValueFlow<T> {
    suspend fun collect(collector: ValueEmitter)
}

interface ValueEmitter {
    suspend fun emit(value: Any?)
}

/**
 * A flow collected through a channel: a producer coroutine fills a channel of the given capacity
 * (-1 conflated, -2 default buffer, -3 default with fast paths, 0 rendezvous) and overflow policy
 * (1 wait, 2 drop oldest, 3 drop latest) while the collector drains it.
 */
abstract class ChannelBackedFlow<T>(
    @JvmField val context: CoroutineContext,
    @JvmField val capacity: Int,
    @JvmField val onBufferOverflow: Int,
) {
    /** Sends this flow's values into the producer's channel. */
    abstract suspend fun collectTo(scope: ProducerScope)

    /** Collects in a scope that completes only after the producer. */
    open suspend fun collectSafely(collector: ValueEmitter) {
        val block = ChannelFlowCollectLambda(collector, this)
        suspendCoroutineUninterceptedOrReturn<Unit> { uCont ->
            val scope = ScopeCoroutine(uCont, uCont.context)
            scope.startUndispatchedOrReturn(scope, block)
        }
    }
}

typealias ChannelFlow = ChannelBackedFlow<*>

/** A channel flow over an upstream flow. */
internal class FlowOperatorImpl(
    flow: ValueFlow<Any?>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: Int,
) : ChannelFlowOperator<Any?>(flow, context, capacity, onBufferOverflow) {
    val upstream: ValueFlow<Any?> get() = flow
}

/** Emits into downstream under the context it collects in, on the emitting thread. */
class UndispatchedCollector(
    downstream: ValueEmitter,
    private val emitContext: CoroutineContext,
) : ValueEmitter {
    private val emitBlock = ProducerCollectLambda(downstream, 2)

    override suspend fun emit(value: Any?) = invokeWithThreadContext(emitContext, value, null, emitBlock)
}

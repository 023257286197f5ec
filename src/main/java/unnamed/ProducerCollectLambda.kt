/*
 * Suspend function object. Kind 0 is the producer block that ChannelFlowCollectLambda starts; kind
 * 1 collects upstream into an emitter; other kinds emit the input.
 */
package unnamed

class ProducerCollectLambda(
    @JvmField val captured: Any?,
    @JvmField val kind: Int,
) : suspend (Any?) -> Unit {
    override suspend fun invoke(input: Any?) {
        when (kind) {
            0 -> (captured as ChannelFlow).collectTo(input as ProducerScope)
            1 -> (captured as FlowOperatorImpl).upstream.collect(input as ValueEmitter)
            else -> (captured as ValueEmitter).emit(input)
        }
    }
}

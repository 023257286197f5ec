/*
 * Adapts a producer channel so that each emitted value is sent into it.
 */
package unnamed

class ChannelCollector(
    producer: ProducerChannel,
) : ValueEmitter {
    @JvmField
    val channel: ChannelSide = producer

    override suspend fun emit(value: Any?) {
        channel.send(value)
    }
}

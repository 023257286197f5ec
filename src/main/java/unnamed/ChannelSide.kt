/*
 * Suspending send side of a channel, plus a hasNext query taking a value.
 */
package unnamed

interface ChannelSide {
    suspend fun send(value: Any?): Any?

    fun hasNext(value: Any?): Any?
}

/*
 * Coroutine that owns a BufferedChannel and forwards receive and send to it. Cancelling the
 * coroutine closes the channel first and then cancels the job, so both stop together.
 * registerHandler fills the channel's single close-handler slot with lock-free compare-and-set
 * steps.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

abstract class ChannelCoroutine(
    parentContext: CoroutineContext,
    override val channel: BufferedChannel,
) : AbstractCoroutine(parentContext, true), ChannelHandle {

    // Installs the close handler, or runs it at once when the channel is already closed
    fun registerHandler(handler: CloseHandler) {
        val channel = channel
        val updater = BufferedChannel.closeHandlerUpdater
        do {
            // Fast path: the slot is empty and takes the handler; retries only while the slot
            // still reads null.
            if (updater.compareAndSet(channel, null, handler)) return
        } while (updater.get(channel) == null)
        var current: Any?
        while (true) {
            current = updater.get(channel)
            val closed = ChannelSymbols.HANDLER_CLOSED
            // Any value other than the closed marker belongs to another handler and ends the loop.
            if (current !== closed) break
            val invoked = ChannelSymbols.HANDLER_INVOKED
            do {
                // Claiming the closed marker by swapping in the invoked marker means exactly one
                // caller runs a handler with the close cause.
                if (updater.compareAndSet(channel, closed, invoked)) {
                    handler.invoke(channel.closeCause())
                    return
                }
            } while (updater.get(channel) === closed)
        }
        // The slot already holds a handler, or one already ran, so this second registration is
        // reported as an error.
        if (current === ChannelSymbols.HANDLER_INVOKED) {
            Errors.illegalState("Another handler was already registered and successfully invoked")
            return
        }
        Errors.illegalStateWith("Another handler is already registered: ", current)
    }

    final override fun cancel(cause: CancellationException?) {
        val state = currentState()
        // Already failed or already cancelling: a second cancel is ignored.
        if (state is CompletedExceptionally || (state is Pending && state.isCancelling())) return
        closeChannel(cause
            ?: JobCancellationException(cancellationMessage(), null, this))
    }

    final override fun receive(element: Any?): Any? = channel.receive(element)

    final override suspend fun send(element: Any?) = channel.send(element)

    final override fun closeChannel(cause: CancellationException?) {
        // The channel is closed before the job is cancelled, with the same cause, so receivers see
        // the cause.
        channel.closeOrCancel(true, cause)
        cancelCoroutine(cause)
    }
}

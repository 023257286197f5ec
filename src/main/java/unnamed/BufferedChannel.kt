@file:Suppress("UNCHECKED_CAST")

package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Runs once when a channel closes, with its close cause. */
typealias CloseHandler = (Throwable?) -> Unit

object ChannelSymbols {
    /** Close-handler slot: closed before any handler was installed. */
    @JvmField
    val HANDLER_CLOSED = Symbol(1, "CLOSE_HANDLER_CLOSED")

    /** Close-handler slot: the installed handler has run. */
    @JvmField
    val HANDLER_INVOKED = Symbol(1, "CLOSE_HANDLER_INVOKED")

    @JvmField
    val noReceiveResult = Symbol(1, "NO_RECEIVE_RESULT")

    /** What a receive gets from a closed, empty channel. */
    @JvmField
    val channelClosed = Symbol(1, "CHANNEL_CLOSED")
}

class ChannelClosedException(message: String?) : IllegalStateException(message)

/**
 * A channel holding up to capacity elements (0: each send waits for a receiver; Int.MAX_VALUE:
 * unlimited). A send to a full channel waits. Closing lets receivers take what is left; cancelling
 * drops it and fails waiting senders.
 */
open class BufferedChannel(@JvmField val capacity: Int) {
    @Volatile
    private var closeHandler: Any? = null
    private val buffer = ArrayDeque<Any?>()
    private val senders = ArrayDeque<Pair<Any?, Continuation<Unit>>>()
    private val receivers = ArrayDeque<Continuation<Any?>>()
    private val waiters = ArrayDeque<Continuation<Boolean>>()
    private var closed = false
    private var cause: Throwable? = null

    fun closeCause(): Throwable? = synchronized(this) { cause }

    private fun closedException() = closeCause() ?: ChannelClosedException("Channel was closed")

    /** What a full buffer does with element: true makes the sender wait, false means it was dealt with. */
    open fun onBufferFull(buffer: ArrayDeque<Any?>, element: Any?): Boolean = true

    suspend fun send(element: Any?): Unit = suspendCoroutineUninterceptedOrReturn { uCont ->
        var woken: List<Continuation<Boolean>> = emptyList()
        var suspended = false
        val receiver = synchronized(this) {
            if (closed) throw closedException()
            receivers.removeFirstOrNull() ?: run {
                woken = ArrayList(waiters)
                waiters.clear()
                if (buffer.size < capacity) {
                    buffer.addLast(element)
                } else if (onBufferFull(buffer, element)) {
                    senders.addLast(element to uCont.intercepted())
                    suspended = true
                }
                null
            }
        }
        for (waiter in woken) waiter.resume(true)
        receiver?.resume(element)
        if (suspended) COROUTINE_SUSPENDED else Unit
    }

    /** Takes the next element, waiting for one; gives channelClosed once the channel is closed and empty. */
    suspend fun receiveOrClosed(): Any? = suspendCoroutineUninterceptedOrReturn { uCont ->
        var sender: Continuation<Unit>? = null
        val element = synchronized(this) {
            if (buffer.isNotEmpty()) {
                val next = buffer.removeFirst()
                // The first waiting sender's element moves into the freed slot
                senders.removeFirstOrNull()?.let {
                    buffer.addLast(it.first)
                    sender = it.second
                }
                next
            } else {
                val waiting = senders.removeFirstOrNull()
                when {
                    waiting != null -> {
                        sender = waiting.second
                        waiting.first
                    }
                    closed -> ChannelSymbols.channelClosed
                    else -> {
                        receivers.addLast(uCont.intercepted())
                        COROUTINE_SUSPENDED
                    }
                }
            }
        }
        sender?.resume(Unit)
        element
    }

    private suspend fun receiveElement(): Any? {
        val element = receiveOrClosed()
        if (element === ChannelSymbols.channelClosed) throw closedException()
        return element
    }

    /** Waits until an element can be received (true) or the channel is closed and empty (false); takes nothing. */
    private suspend fun awaitElement(): Boolean = suspendCoroutineUninterceptedOrReturn { uCont ->
        synchronized(this) {
            when {
                buffer.isNotEmpty() || senders.isNotEmpty() -> true
                closed -> false
                else -> {
                    waiters.addLast(uCont.intercepted())
                    COROUTINE_SUSPENDED
                }
            }
        }
    }

    /** receive as called from compiled code: continuation is the caller's, the result a value or COROUTINE_SUSPENDED. */
    fun receive(continuation: Any?): Any? =
        this::receiveElement.startCoroutineUninterceptedOrReturn(continuation as Continuation<Any?>)

    /** hasNext as called from compiled code, like receive. */
    fun hasNext(continuation: Any?): Any? =
        this::awaitElement.startCoroutineUninterceptedOrReturn(continuation as Continuation<Boolean>)

    /** Closes (cancel false) or cancels the channel; the first close sets the cause and runs the close handler. */
    fun closeOrCancel(cancel: Boolean, cause: Throwable?): Boolean {
        val first: Boolean
        val failed: List<Continuation<Unit>>
        val woken: List<Continuation<Any?>>
        val emptied: List<Continuation<Boolean>>
        synchronized(this) {
            first = !closed
            if (first) {
                closed = true
                this.cause = cause
            }
            if (cancel) buffer.clear()
            failed = if (cancel) senders.map { it.second } else emptyList()
            if (cancel) senders.clear()
            woken = ArrayList(receivers)
            receivers.clear()
            emptied = ArrayList(waiters)
            waiters.clear()
        }
        for (receiver in woken) receiver.resume(ChannelSymbols.channelClosed)
        for (waiter in emptied) waiter.resume(false)
        for (sender in failed) sender.resumeWithException(closedException())
        if (first) invokeCloseHandler()
        return first
    }

    // The slot becomes CLOSED when no handler is installed, or INVOKED when one is, which then runs once.
    private fun invokeCloseHandler() {
        val handler = closeHandlerUpdater.getAndUpdate(this) {
            if (it == null) ChannelSymbols.HANDLER_CLOSED else ChannelSymbols.HANDLER_INVOKED
        } ?: return
        (handler as CloseHandler).invoke(closeCause())
    }

    companion object {
        @JvmField
        val closeHandlerUpdater: AtomicReferenceFieldUpdater<BufferedChannel, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(BufferedChannel::class.java, Any::class.java, "closeHandler")
    }
}

/**
 * A channel whose sends never wait: when full, overflow 2 drops the oldest element for the new one,
 * and 3 drops the new one.
 */
class BufferOverflowChannel(
    capacity: Int,
    @JvmField val overflow: Int,
) : BufferedChannel(capacity) {
    override fun onBufferFull(buffer: ArrayDeque<Any?>, element: Any?): Boolean {
        if (overflow == 2) {
            buffer.removeFirst()
            buffer.addLast(element)
        }
        return false
    }
}

/** Receives elements one at a time: hasNext fetches the next one into receiveResult. */
class ReceiveIterator(@JvmField val channel: BufferedChannel) {
    @JvmField
    var receiveResult: Any? = ChannelSymbols.noReceiveResult

    /** False once the channel is closed and empty; a channel closed with a cause throws it instead. */
    suspend fun hasNext(): Boolean {
        val element = channel.receiveOrClosed()
        receiveResult = element
        if (element !== ChannelSymbols.channelClosed) return true
        throw channel.closeCause() ?: return false
    }
}

/** A coroutine that owns a channel; its consumer cancels it when done. */
interface ChannelHandle {
    val channel: BufferedChannel

    fun cancel(cause: CancellationException?)

    fun receive(element: Any?): Any?

    suspend fun send(element: Any?)

    fun closeChannel(cause: CancellationException?)
}

interface ProducerChannel : ChannelSide

interface ProducerScope : ProducerChannel, CoroutineScope

/** Runs a block that fills its channel; the block's end closes the channel. */
class ProducerCoroutine(
    parentContext: CoroutineContext,
    channel: BufferedChannel,
) : ChannelCoroutine(parentContext, channel), ProducerScope {
    override fun hasNext(value: Any?): Any? = channel.hasNext(value)

    override fun onFinished(value: Any?) {
        channel.closeOrCancel(false, null)
    }

    override fun onCancelled(handled: Boolean, cause: Throwable) {
        if (!channel.closeOrCancel(false, cause) && !handled) handleUncaughtException(combinedContext, cause)
    }
}

/*
 * Exercises a coroutine runtime in package unnamed: launching and cancelling jobs, withContext,
 * channel-backed flows and buffer overflow, SuspendGate, start modes, ProducerCoroutine handlers,
 * ContinuationFrame resumption and handleUncaughtException. Tests wait with plain latches and
 * polling instead of the runtime itself: await starts a suspend block with startCoroutine and
 * blocks up to ten seconds for its Result, and waitFor polls a condition every 5 ms.
 * RecordingHandler keeps every exception it is given in a static list that the launch and
 * uncaught-exception tests look in. Numbers is a flow emitting 1..count that records the exception
 * that stopped it.
 */
package unnamed

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.startCoroutine
import org.junit.Assert.*
import org.junit.Test

/**
 * Records each exception, then throws again for the messages "rethrow" and "fail" so tests can
 * drive handleUncaughtException through a handler that itself fails.
 */
class RecordingHandler : PlatformExceptionHandler {
    override fun handleException(cause: Throwable) {
        seen.add(cause)
        if (cause.message == "rethrow") throw cause
        if (cause.message == "fail") throw IllegalStateException("handler failed")
    }

    /**
     * Static and never cleared, so it grows across tests; checks look for one entry instead of
     * counting.
     */
    companion object { val seen = CopyOnWriteArrayList<Throwable>() }
}

/**
 * Its name doubles as toString, which is the message expected on the ContextException that
 * handleUncaughtException attaches.
 */
class Tag(val name: String) : AbstractCoroutineContextElement(Tag) {
    companion object Key : CoroutineContext.Key<Tag>
    override fun toString() = name
}

class Numbers(private val count: Int) : ValueFlow<Any?> {
    /**
     * Set only when collect is stopped by an exception; volatile because the emitting thread may
     * differ from the test thread that reads it.
     */
    @Volatile var failure: Throwable? = null
    override suspend fun collect(collector: ValueEmitter) {
        try { for (i in 1..count) collector.emit(i) } catch (e: Throwable) { failure = e; throw e }
    }
}

class CoroutineJobsTest {
    /**
     * Carries no dispatcher, so launch falls back to the default dispatcher's worker threads, as
     * the first test checks.
     */
    private val scope = object : CoroutineScope { override val coroutineContext: CoroutineContext = EmptyCoroutineContext }

    private fun <T> await(context: CoroutineContext = EmptyCoroutineContext, block: suspend () -> T): T {
        val latch = CountDownLatch(1)
        var result: Result<T>? = null
        // The completion stores the Result and releases the latch, and the latch hands that write
        // to the waiting thread.
        block.startCoroutine(Continuation(context) { result = it; latch.countDown() })
        assertTrue(latch.await(10, SECONDS))
        // getOrThrow rethrows the block's failure in the caller, where tests catch it with
        // runCatching.
        return result!!.getOrThrow()
    }

    /**
     * A fresh job with no parent, used for start modes and as an already-cancelled context.
     */
    private fun job() = StandaloneCoroutine(EmptyCoroutineContext, true)

    private fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!condition()) { assertTrue(System.nanoTime() < end); Thread.sleep(5) }
    }

    private fun collectAll(flow: ChannelBackedFlow<*>, stopAfter: Int = Int.MAX_VALUE): List<Any?> {
        val got = ArrayList<Any?>()
        await { flow.collectSafely(object : ValueEmitter {
            // Throwing AbortFlowException after stopAfter values ends collection early; the
            // exception then comes out of await.
            override suspend fun emit(value: Any?) { got.add(value); if (got.size == stopAfter) throw AbortFlowException(null) }
        }) }
        return got
    }

    @Test fun launchWaitsForChildrenAndCancelsThem() {
        val release = CountDownLatch(1)
        var thread = ""
        lateinit var child: StandaloneCoroutine
        val parent = scope.launch { thread = Thread.currentThread().name; child = launch { release.await() } }
        // The parent's body has returned but it is still completing while its child blocks on the
        // latch.
        waitFor { (parent.currentState() as Pending).completing }
        assertTrue(thread.startsWith("DefaultDispatcher-worker-"))
        assertTrue(parent.isActive())
        release.countDown()
        waitFor { !parent.isActive() }
        // Unit as the final state marks normal completion for both parent and child.
        assertEquals(Unit, parent.currentState())
        assertEquals(Unit, child.currentState())

        val hold = CountDownLatch(1)
        lateinit var held: StandaloneCoroutine
        val cancelled = scope.launch { held = launch { hold.await() } }
        waitFor { (cancelled.currentState() as Pending).completing }
        // Cancelling the completing parent cancels its child at once, while the parent's own final
        // state waits until the child's blocking await returns.
        assertTrue(cancelled.cancelCoroutine(null))
        assertFalse(held.isActive())
        hold.countDown()
        waitFor { cancelled.currentState() is CompletedExceptionally }
        assertEquals("StandaloneCoroutine was cancelled", (held.currentState() as CompletedExceptionally).cause.message)
        // a failure in launch reaches the platform handlers and the thread's handler
        val reached = CountDownLatch(1)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // launch failures also reach the thread's default handler, so it is swapped for one that
        // counts the expected error and restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> if (e.message == "launched") reached.countDown() }
        try {
            scope.launch { throw IOException("launched") }
            assertTrue(reached.await(10, SECONDS))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertTrue(RecordingHandler.seen.any { it.message == "launched" })
    }

    @Test fun withContextTakesEachPathAndRethrows() {
        // An empty context runs the block in place on the calling thread.
        assertEquals(Thread.currentThread(), await { withContext(EmptyCoroutineContext) { Thread.currentThread() } })
        // threadContext holds the merged context only while the block runs and is null again
        // afterwards.
        assertEquals("tag", await { withContext(Tag("tag")) { threadContext.get()!![Tag]!!.name } })
        assertNull(threadContext.get())
        assertTrue(await { withContext(Dispatchers.Default) { Thread.currentThread().name } }.startsWith("DefaultDispatcher"))
        for (context in listOf(EmptyCoroutineContext, Tag("t"), Dispatchers.Default)) {
            // Each path, in place, with a changed element or on another dispatcher, must rethrow
            // the block's exception unchanged.
            val e = runCatching { await { withContext(context) { throw IOException("boom") } } }.exceptionOrNull()
            assertEquals("boom", e!!.message)
        }
        val job = job().apply { cancelCoroutine(null) }
        // A cancelled job in the context makes withContext fail with JobCancellationException
        // instead of running the block.
        assertTrue(runCatching { await { withContext(job) { 1 } } }.exceptionOrNull() is JobCancellationException)
        // The inner Tag overrides the outer one for the block, which receives 4, giving "in" + 4.
        assertEquals("in4", await(Tag("out")) { invokeWithThreadContext(Tag("in"), 4, null) { coroutineContext[Tag]!!.name + it } })
    }

    @Test fun channelFlowDeliversInOrderAndCancelsChannel() {
        // Every listed capacity must deliver 1..40 in order and let the upstream finish without
        // failure.
        for (capacity in listOf(0, -2, 3, Int.MAX_VALUE, -3)) {
            val upstream = Numbers(40)
            assertEquals((1..40).toList(), collectAll(FlowOperatorImpl(upstream, EmptyCoroutineContext, capacity, 1)))
            assertNull(upstream.failure)
        }
        assertEquals((1..3).toList(), collectAll(FlowOperatorImpl(Numbers(3), Tag("x"), -3, 1)))
        val aborted = Numbers(40)
        // Stopping after 3 values passes AbortFlowException to the caller while the upstream sees
        // a CancellationException.
        val e = runCatching { collectAll(FlowOperatorImpl(aborted, EmptyCoroutineContext, 0, 1), stopAfter = 3) }.exceptionOrNull()
        assertTrue(e is AbortFlowException)
        assertTrue(aborted.failure is CancellationException)
        val conflated = runCatching { collectAll(FlowOperatorImpl(Numbers(1), EmptyCoroutineContext, -1, 3)) }.exceptionOrNull()
        // Capacity -1 combined with a last argument of 3 is rejected with
        // IllegalArgumentException.
        assertTrue(conflated is IllegalArgumentException)
        await {
            val oldest = BufferOverflowChannel(1, 2).apply { send(1); send(2) }
            val latest = BufferOverflowChannel(1, 3).apply { send(1); send(2) }
            // With room for one element, after sending 1 then 2 the first channel holds 2 and the
            // second holds 1.
            assertEquals(listOf(2, 1), listOf(oldest.receiveOrClosed(), latest.receiveOrClosed()))
        }
    }

    @Test fun suspendGateResumesWaiter() {
        val gate = SuspendGate()
        val done = CountDownLatch(1)
        suspend { gate.await() }.startCoroutine(Continuation(EmptyCoroutineContext) { done.countDown() })
        // The count still at 1 shows gate.await suspended instead of completing.
        assertEquals(1L, done.count)
        (SuspendGate.stateUpdater.getAndSet(gate, null) as SuspendedContinuation<Unit>).resume(Unit)
        assertTrue(done.await(5, SECONDS))
        SuspendGate.stateUpdater.set(gate, Symbol(1, "PENDING"))
        // With the state set to the PENDING symbol nothing resumes the gate, so await has to
        // return without suspending for this to finish.
        await { gate.await() }
    }

    @Test fun startModesChannelCoroutineAndFrame() {
        // Mode 2 does not run the block at start, since fail() would throw, and the job stays
        // active.
        assertTrue(job().apply { start(2, this) { fail() } }.isActive())
        val direct = job().apply { start(4, this) { Thread.currentThread() } }
        // Mode 4 runs the block on the calling thread at once and its result becomes the state.
        assertEquals(Thread.currentThread(), direct.currentState())
        val thrown = job().apply { start(4, this) { throw CancellationException("stop") } }
        // A thrown CancellationException ends in CompletedExceptionally with its handled flag at
        // 1.
        assertEquals(1, CompletedExceptionally.handledUpdater.get(thrown.currentState() as CompletedExceptionally))
        val cancelled = job().apply { cancelCoroutine(null); start(1, this) { fail() } }
        // A job cancelled before start never runs the block.
        assertTrue(cancelled.currentState() is CompletedExceptionally)

        val producer = ProducerCoroutine(EmptyCoroutineContext, BufferedChannel(1))
        assertEquals(5, await { producer.send(5); suspendCoroutineUninterceptedOrReturn<Any?> { producer.receive(it) } })
        val causes = ArrayList<Throwable?>()
        producer.registerHandler { causes.add(it) }
        assertTrue(runCatching { producer.registerHandler {} }.exceptionOrNull()!!.message!!.startsWith("Another handler is already registered"))
        producer.cancel(null)
        producer.cancel(CancellationException("ignored"))
        // Only one handler may be registered; it runs once with the first cancellation's cause,
        // and the later cancel is not seen.
        assertEquals("ProducerCoroutine was cancelled", causes.single()!!.message)
        assertEquals("Another handler was already registered and successfully invoked", runCatching { producer.registerHandler {} }.exceptionOrNull()!!.message)
        val closed = ProducerCoroutine(EmptyCoroutineContext, BufferedChannel(0))
        closed.channel.closeOrCancel(false, null)
        closed.registerHandler { causes.add(it) }
        // A channel closed without a cause makes the handler run as it registers, with a null
        // cause.
        assertNull(causes[1])

        val got = ArrayList<Result<Any?>>()
        val frame = ContinuationFrame(Continuation(EmptyCoroutineContext) { got.add(it) }, EmptyCoroutineContext)
        // resumeDirect turns CompletedExceptionally into a failed Result for the wrapped
        // continuation.
        frame.resumeDirect(CompletedExceptionally(false, IOException("x")))
        frame.resumeCancellably(5)
        // The continuation's context holds a cancelled job, so 6 is dropped and a
        // JobCancellationException is delivered instead.
        ContinuationFrame(Continuation(job().apply { cancelCoroutine(null) }) { got.add(it) }, EmptyCoroutineContext).resumeCancellably(6)
        assertEquals("x", got[0].exceptionOrNull()!!.message)
        assertEquals(5, got[1].getOrNull())
        assertTrue(got[2].exceptionOrNull() is JobCancellationException)
        assertEquals(null, Result.success(ResultWrapper.wrapResult(null)).getOrThrow())
    }

    @Test fun handleUncaughtException() {
        val thread = Thread.currentThread()
        val old = thread.uncaughtExceptionHandler
        val got = ArrayList<Throwable>()
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> got.add(e) }
        try {
            val plain = IOException("plain")
            handleUncaughtException(Tag("ctx"), plain)
            assertTrue(RecordingHandler.seen.contains(plain))
            assertEquals(listOf(plain), got)
            // The context's toString becomes the message of a ContextException added as suppressed
            // to the original.
            assertEquals("ctx", (plain.suppressed.single() as ContextException).message)
            val failing = IOException("fail")
            handleUncaughtException(EmptyCoroutineContext, failing)
            // When the handler throws, the thread handler first gets a wrapper holding the
            // original as suppressed, then the original itself.
            assertEquals("Exception while trying to handle coroutine exception", got[1].message)
            assertSame(failing, got[1].suppressed.single())
            assertSame(failing, got[2])
            val same = IOException("rethrow")
            handleUncaughtException(EmptyCoroutineContext, same)
            // A handler that rethrows the same exception gets no wrapper, so the thread handler
            // receives that exception twice.
            assertEquals(listOf(same, same), got.drop(3))
        } finally {
            thread.uncaughtExceptionHandler = old
        }
    }
}

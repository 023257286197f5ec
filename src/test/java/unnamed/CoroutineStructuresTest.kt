/*
 * Unit tests for a bounded queue segment, a growable array and some small helpers: appending to a
 * value that may be null, a list or a single item, describing continuations, and checking
 * parallelism. Each test drives the object through a set sequence and checks every return code,
 * identity or exception along the way, so the exact codes are part of what is pinned.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.*
import org.junit.Test

/**
 * A continuation that ignores every resumption; its toString gives the name, or throws when the
 * name is null, so describeContinuation can be tested with a toString that fails.
 */
class Named(private val name: String?) : Continuation<Any?> {
    override val context = EmptyCoroutineContext
    override fun resumeWith(result: Result<Any?>) {}
    override fun toString() = name ?: throw IllegalStateException()
}

class CoroutineStructuresTest {
    @Test fun queueSegmentAddsRemovesReportsFullClosedAndExpands() {
        // With capacity 8 and true, the first six appends are expected to return 0 and the seventh
        // 1, and that seventh item is not kept: it is appended again to the new segment below.
        val segment = QueueSegment(8, true)
        for (i in 1..6) assertEquals(0, segment.addLast(i))
        assertEquals(1, segment.addLast(7))
        assertEquals(1, segment.removeFirst())
        // After expand the old segment keeps answering 1 to addLast, gives the removeFrozen marker
        // from removeFirst, and refuses to close.
        val next = segment.expand()
        assertEquals(1, segment.addLast(8))
        assertSame(QueueSegment.removeFrozen, segment.removeFirst())
        assertFalse(segment.close())
        // The new segment has twice the capacity and holds the items not yet removed, 2 to 6; with
        // 7 added again it yields 2 through 7 in order, then null once empty.
        assertEquals(16, next.capacity)
        assertEquals(0, next.addLast(7))
        assertEquals((2..7).toList(), List(6) { next.removeFirst() })
        assertNull(next.removeFirst())
        // Closing the live segment succeeds, and an append after that is expected to return 2.
        assertTrue(next.close())
        assertEquals(2, next.addLast(1))
        // Capacity 6 with false must throw IllegalStateException, while 8 with true is accepted
        // above.
        assertTrue(runCatching { QueueSegment(6, false) }.exceptionOrNull() is IllegalStateException)
        assertSame(next, next.segmentOrClosed())
        assertTrue(SegmentMarker.closed.isSegmentClosed() && !next.isSegmentClosed())
        assertTrue(runCatching { SegmentMarker.closed.segmentOrClosed() }.isFailure)
    }

    @Test fun growableArrayGrows() {
        // The array starts at length 2; setting index 5 grows it, size then reports 6, the highest
        // set index plus one, and reads of unset or out-of-range indexes such as 0 and 9 give null
        // instead of throwing.
        val array = GrowableArray(2)
        val entry = object : ArrayEntry {}
        array.set(1, entry)
        array.set(5, entry)
        assertEquals(6, array.size())
        assertSame(entry, array.get(1))
        assertSame(entry, array.get(5))
        assertNull(array.get(0))
        assertNull(array.get(9))
    }

    @Test fun helpers() {
        // addLast on null gives the item itself, on a list appends in place and returns that same
        // list, and on a single value gives a new two-item list.
        assertEquals(1, null.addLast(1))
        val list = arrayListOf<Any?>(1)
        assertSame(list, list.addLast(2))
        assertEquals(listOf(1, 2), list)
        assertEquals(listOf("a", "b"), "a".addLast("b"))

        val plain = Named("plain")
        val broken = Named(null)
        // The description is toString, then "@", then the hex address; when toString throws, the
        // class name takes its place, and a dispatched continuation is wrapped with its
        // dispatcher's name.
        assertEquals("plain@" + plain.hexAddress, plain.describeContinuation())
        assertEquals(broken.javaClass.name + "@" + broken.hexAddress, broken.describeContinuation())
        assertEquals("DispatchedContinuation[DefaultDispatcher, plain@" + plain.hexAddress + "]",
            DispatchedContinuation(Dispatchers.Default, plain).describeContinuation())

        // Parallelism 1 passes; a pool built with 0 fails with the exact message checked.
        requirePositiveParallelism(1)
        assertEquals("Expected positive parallelism level, but got 0",
            runCatching { PoolDispatcher(0, "none") }.exceptionOrNull()!!.message)
    }
}

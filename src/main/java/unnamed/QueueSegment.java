/*
 * Implements one fixed-size, power-of-two ring segment of a lock-free queue, with head, tail and
 * two flags packed into one atomically updated long. addLast reserves a tail slot by CAS and then
 * stores the element, while removeFirst reads at the head and advances it by CAS. When a segment
 * fills, expand freezes it, copies the live range into a segment of double capacity and links it
 * through _next. Producers and consumers that raced with the freeze follow that link to repeat
 * their store or head move in the copy. close sets the closed flag, after which addLast returns 2.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.jvm.Volatile;

/*
 * State layout: bits 0..29 head index, bits 30..59 tail index,
 * bit 60 frozen, bit 61 closed.
 */
public final class QueueSegment {
    public static final AtomicReferenceFieldUpdater nextUpdater = AtomicReferenceFieldUpdater.newUpdater(QueueSegment.class, Object.class, "_next");
    public static final AtomicLongFieldUpdater stateUpdater = AtomicLongFieldUpdater.newUpdater(QueueSegment.class, "_state");
    public static final Symbol removeFrozen = new Symbol(1, "REMOVE_FROZEN");
    @Volatile
    private volatile Object _next = null;
    @Volatile
    private volatile long _state = 0;
    public final AtomicReferenceArray array;
    public final int capacity;
    public final int mask;
    public final boolean singleProducer;

    public QueueSegment(int capacity, boolean singleProducer) {
        this.capacity = capacity;
        this.singleProducer = singleProducer;
        this.mask = capacity - 1;
        this.array = new AtomicReferenceArray(capacity);
        // Capacity must be a power of two whose mask fits the 30-bit index fields; for example 8
        // (mask 7) passes, and 12 fails because 12 & 11 is 8.
        if (this.mask > 1073741823) {
            Errors.error("Check failed.");
            throw null;
        } else if ((capacity & this.mask) != 0) {
            Errors.error("Check failed.");
            throw null;
        }
    }

    public final Object removeFirst() {
        while (true) {
            long state = stateUpdater.get(this);
            // A frozen segment has already been copied by expand, so callers get removeFrozen and
            // must continue in the next segment.
            if ((state & 0x1000000000000000L) != 0L) {
                return removeFrozen;
            }
            int head = (int) (state & 0x3fffffffL);
            int mask = this.mask;
            int index = head & mask;
            // Head and tail are compared after masking, and equal indices mean the segment is
            // empty.
            if ((((int) ((0xfffffffc0000000L & state) >> 30)) & mask) == index) {
                return null;
            }
            Object element = this.array.get(index);
            // With several producers a null slot is a reservation whose element is not stored yet,
            // so this spins; with one producer it falls through and reports empty.
            if (element == null) {
                if (!this.singleProducer) {
                    continue;
                }
            } else if (!(element instanceof IndexMarker)) {
                head++;
                long newHead = head & 0x3fffffff;
                // Only the head bits change, but the CAS fails if anything in the state moved,
                // including the frozen bit set by expand.
                if (stateUpdater.compareAndSet(this, state, (state & ~0x3fffffffL) | newHead)) {
                    this.array.set(index, null);
                    return element;
                }
                QueueSegment segment = this;
                // In single-producer mode a failed CAS is taken as a freeze racing with this
                // removal: the element is already read, so the new head is written into each
                // frozen copy until a live segment accepts it.
                if (this.singleProducer) {
                    // Advance the head in this segment and every segment it was copied into
                    while (true) {
                        long current = stateUpdater.get(segment);
                        int currentHead = (int) (current & 0x3fffffffL);
                        if ((current & 0x1000000000000000L) != 0L) {
                            segment = segment.expand();
                        } else {
                            if (!stateUpdater.compareAndSet(segment, current, (current & ~0x3fffffffL) | newHead)) {
                                continue;
                            }
                            segment.array.set(currentHead & segment.mask, null);
                            segment = null;
                        }
                        if (segment == null) {
                            return element;
                        }
                    }
                }
                // Multi-producer mode retries from a fresh state.
                continue;
            }
            return null;
        }
    }

    public final int addLast(Object element) {
        while (true) {
            long state = stateUpdater.get(this);
            // Tests bits 60 and 61 together; closed wins over frozen, so a closed segment reports
            // 2 even when it is also frozen.
            if ((0x3000000000000000L & state) != 0L) {
                return (state & 0x2000000000000000L) != 0L ? 2 : 1;
            }
            int head = (int) (state & 0x3fffffffL);
            int tail = (int) ((0xfffffffc0000000L & state) >> 30);
            int mask = this.mask;
            // One slot short of a full wrap is kept free: with capacity 8, head 0 and tail 6,
            // (6+2)&7 is 0, so at most 6 elements are held and the caller gets 1.
            if (((tail + 2) & mask) == (head & mask)) {
                return 1;
            }
            // Multi-producer mode waits for the consumer to null the slot before reusing it.
            if (this.singleProducer || this.array.get(tail & mask) == null) {
                // Keeps the four flag bits and the head, replacing the tail with tail+1 wrapped to
                // 30 bits.
                long newState = (0xf00000003fffffffL & state) | ((long) ((tail + 1) & 0x3fffffff) << 30);
                if (stateUpdater.compareAndSet(this, state, newState)) {
                    this.array.set(tail & mask, element);
                    QueueSegment queueSegment = this;
                    // Copy the element into segments created by a concurrent expand
                    while ((stateUpdater.get(queueSegment) & 0x1000000000000000L) != 0L) {
                        queueSegment = queueSegment.expand();
                        int index = queueSegment.mask & tail;
                        Object marker = queueSegment.array.get(index);
                        if (marker instanceof IndexMarker && ((IndexMarker) marker).value == tail) {
                            queueSegment.array.set(index, element);
                        } else {
                            queueSegment = null;
                        }
                        if (queueSegment == null) {
                            break;
                        }
                    }
                    return 0;
                }
                continue;
            }
            // The slot is still occupied: small segments, or ones more than half full, give up
            // with 1 so the caller can expand, while large, mostly empty ones retry.
            if (this.capacity < 1024 || ((tail - head) & 0x3fffffff) > (this.capacity >> 1)) {
                return 1;
            }
        }
    }

    /**
     * Returns true when the segment is closed, by this call or earlier, and false when it is
     * already frozen.
     */
    public final boolean close() {
        long state;
        do {
            state = stateUpdater.get(this);
            if ((state & 0x2000000000000000L) != 0L) {
                return true;
            }
            if ((state & 0x1000000000000000L) != 0L) {
                return false;
            }
        } while (!stateUpdater.compareAndSet(this, state, state | 0x2000000000000000L));
        return true;
    }

    public final QueueSegment expand() {
        while (true) {
            long state = stateUpdater.get(this);
            if ((state & 0x1000000000000000L) == 0L) {
                // After the freeze every CAS on the old state fails and new calls see the flag, so
                // head and tail stay fixed while they are copied.
                long frozen = state | 0x1000000000000000L;
                if (!stateUpdater.compareAndSet(this, state, frozen)) {
                    continue;
                }
                state = frozen;
            }
            while (true) {
                QueueSegment next = (QueueSegment) nextUpdater.get(this);
                if (next != null) {
                    return next;
                }
                // Several threads may build candidates, but only the one published through _next
                // is returned.
                QueueSegment queueSegment = new QueueSegment(this.capacity * 2, this.singleProducer);
                int head = (int) (state & 0x3fffffffL);
                int tail = (int) ((0xfffffffc0000000L & state) >> 30);
                while (true) {
                    int mask = this.mask;
                    int index = head & mask;
                    if (index == (mask & tail)) {
                        break;
                    }
                    Object element = this.array.get(index);
                    if (element == null) {
                        // A null slot is reserved but not yet written; the marker stores its
                        // logical index so the late producer in addLast can find and fill it.
                        element = new IndexMarker(head);
                    }
                    // Elements keep their logical index under the larger mask, for example index 9
                    // moves from slot 1 of 8 to slot 9 of 16.
                    queueSegment.array.set(queueSegment.mask & head, element);
                    head++;
                }
                // The new segment starts with the same head, tail and closed bit, with only the
                // frozen bit cleared.
                stateUpdater.set(queueSegment, 0xefffffffffffffffL & state);
                // Publish the new segment unless another thread already did
                while (!nextUpdater.compareAndSet(this, null, queueSegment) && nextUpdater.get(this) == null) {
                }
            }
        }
    }
}

package unnamed

/** A unique marker value, compared by identity. */
class Symbol(
    id: Int,
    @JvmField val name: String,
) {
    override fun toString(): String = "<$name>"
}

open class EmptyState

/** The segment type of this runtime. */
typealias Segment = QueueSegment

object SegmentMarker {
    /** Stands where a segment would be once the list is closed. */
    @JvmField
    val closed = Symbol(1, "CLOSED")
}

/** Stands in a copied segment for a slot that a producer reserved but has not written yet. */
class IndexMarker(@JvmField val value: Int)

// Marker types: what a GrowableArray holds, a removed queue payload, the owner of an aborted flow,
// and a fold's accumulator.
interface ArrayEntry

interface QueuePayload

interface FlowOwner

interface FoldAccumulator

object ContextGuard {
    @JvmStatic
    fun fail(): Nothing = Errors.illegalState("Context was already accumulated")
}

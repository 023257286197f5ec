package unnamed

/**
 * A span over [start, end) of a text; type is the span kind kept as ordinal plus one (1 spell
 * out verbatim, 2 locale).
 */
open class SpanEntry(
    @JvmField val type: Int,
    @JvmField val start: Int,
    @JvmField val end: Int,
)

package unnamed

/** A locale span: the text in [start, end) is in the language of tag (a BCP 47 tag). */
class LocaleSpanEntry(
    type: Int,
    start: Int,
    end: Int,
    @JvmField val tag: String,
) : SpanEntry(type, start, end)

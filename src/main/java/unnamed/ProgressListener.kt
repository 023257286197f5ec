package unnamed

/** Told the number of bytes copied so far, after each read of a download. */
fun interface ProgressListener {
    operator fun invoke(total: Long)
}

package unnamed

/**
 * Reports a running download of size bytes in trigger's status, and stops it (by throwing) once
 * the trigger is cancelled.
 */
class ProgressCallback(
    private val trigger: ActivityTrigger,
    private val size: Long,
) : ProgressListener {
    override fun invoke(total: Long) {
        if (trigger.cancelled) {
            throw IllegalStateException("下载已取消")
        }
        trigger.status = mapOf("state" to "downloading", "progress" to total.toDouble() / size)
    }
}

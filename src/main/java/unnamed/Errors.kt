package unnamed

/**
 * Throws the standard exceptions with a message; each call ends by throwing, never by returning.
 */
object Errors {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun illegalStateWith(message: String, value: Any?): Nothing = throw IllegalStateException(message + value)

    @JvmStatic
    fun error(message: String): Nothing = throw IllegalStateException(message)
}

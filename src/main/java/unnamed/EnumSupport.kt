package unnamed

/**
 * An enum kept as an int is stored as its ordinal plus one, so 0 can stand for none.
 */
object EnumSupport {
    @JvmStatic
    fun ordinalOf(value: Int): Int = value - 1
}

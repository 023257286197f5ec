/*
 * Closed state holding a cause; equality, hashing and text all follow the cause alone.
 */
package unnamed

public class ClosedState(
    @JvmField val cause: Throwable,
) : EmptyState() {
    override fun equals(other: Any?): Boolean = other is ClosedState && other.cause == cause

    override fun hashCode(): Int = cause.hashCode()

    override fun toString(): String = "Closed($cause)"
}

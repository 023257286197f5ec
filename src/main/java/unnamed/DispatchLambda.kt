/*
 * Function object whose behaviour is chosen by kind: string formatting for collection and map
 * entries, a disconnect-then-callback action, a constant mapping, containment tests, list
 * appending and type projection printing.
 */
package unnamed

import com.solvazo.solvazo.tunnel.SolvaZoService
import java.util.ArrayList
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection

class DispatchLambda(
    @JvmField val kind: Int,
    @JvmField val captured: Any?,
) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? = when (kind) {
        // A collection containing itself prints a placeholder instead of recursing.
        0 -> if (argument === captured as AbstractCollection<*>) "(this Collection)" else argument.toString()
        // Both key and value are checked against the map itself to avoid infinite toString
        // recursion.
        1 -> (captured as AbstractMap<*, *>).let { map -> (argument as Map.Entry<*, *>).let { (if (it.key === map) "(this Map)" else it.key.toString()) + "=" + (if (it.value === map) "(this Map)" else it.value.toString()) } }
        2 -> {
            val function = captured as () -> Any?
            val service = argument as SolvaZoService
            // The service disconnects before the captured callback runs.
            service.disconnectWithError("")
            function.invoke()
            Unit
        }
        // The mapping of a computeIfAbsent: the captured value, whatever the key.
        3 -> captured
        // Looks up a match group by index.
        4 -> (captured as MatchGroupCollection)[argument as Int]
        5 -> (captured as Array<*>).contains(argument)
        6 -> (captured as Collection<*>).contains(argument)
        7 -> (captured as List<*>).contains(argument)
        // The argument must be a String or the cast throws.
        8 -> { (captured as ArrayList<Any?>).add(argument as String); Unit }
        else -> (captured as TypeReference).let { (argument as KTypeProjection).toString() }
    }
}

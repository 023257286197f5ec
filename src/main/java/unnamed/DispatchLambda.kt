package unnamed

import com.solvazo.solvazo.tunnel.SolvaZoService
import java.util.ArrayList
import kotlin.internal.jdk8.JDK8PlatformImplementations
import kotlin.io.TextStreamsKt
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection
import kotlin.sequences.`SequencesKt___SequencesKt$minus$2`
import kotlin.sequences.`SequencesKt___SequencesKt$minus$3`
import kotlin.sequences.`SequencesKt___SequencesKt$minus$4`
import kotlin.text.`MatcherMatchResult$groups$1`

class DispatchLambda(
    @JvmField val kind: Int,
    @JvmField val captured: Any?,
) : (Any?) -> Any? {
    /**
     * A captured value of the wrong type for its kind fails with ClassCastException; any kind
     * above 8 takes the last branch.
     */
    override fun invoke(argument: Any?): Any? = when (kind) {
        0 -> AbstractCollection.a(captured as AbstractCollection<*>, argument)
        1 -> AbstractMap.a(captured as AbstractMap<*, *>, argument as Map.Entry<*, *>)
        // The service is disconnected with an empty message before the captured function runs.
        2 -> {
            val function = captured as () -> Any?
            val service = argument as SolvaZoService
            service.disconnectWithError("")
            function.invoke()
            Unit
        }
        3 -> JDK8PlatformImplementations.a(captured, argument)
        4 -> `MatcherMatchResult$groups$1`.b(captured as `MatcherMatchResult$groups$1`, argument as Int)
        5 -> `SequencesKt___SequencesKt$minus$2`.a(captured as Array<*>, argument)
        6 -> `SequencesKt___SequencesKt$minus$3`.a(captured as Collection<*>, argument)
        7 -> `SequencesKt___SequencesKt$minus$4`.a(captured as List<*>, argument)
        8 -> TextStreamsKt.a(captured as ArrayList<*>, argument as String)
        else -> TypeReference.a(captured as TypeReference, argument as KTypeProjection)
    }
}

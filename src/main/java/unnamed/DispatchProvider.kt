/*
 * No-argument function object whose kind selects the value. The kinds cover a time mark, a cache
 * subdirectory, a call on an activity, the declaration of a type parameter and a new
 * ActivityTrigger.
 */
package unnamed

import androidx.activity.ComponentActivity
import com.solvazo.solvazo.MainActivity
import com.solvazo.solvazo.tunnel.SolvaZoService
import java.io.File
import java.lang.reflect.TypeVariable
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeParameter
import kotlin.reflect.javaType
import kotlin.time.AbstractLongTimeSource

class DispatchProvider(
    @JvmField val kind: Int,
    @JvmField val captured: Any?,
) : () -> Any? {
    @OptIn(ExperimentalStdlibApi::class)
    override fun invoke(): Any? = when (kind) {
        0 -> (captured as AbstractLongTimeSource).markNow()
        // The directory is created if missing; the mkdirs result is ignored, and the File is
        // returned either way.
        1 -> (captured as SolvaZoService).let { service -> File(service.cacheDir, "sing-box").apply { mkdirs() } }
        2 -> ComponentActivity.c(captured as ComponentActivity)
        // Converts the parameter to a Java TypeVariable and returns the method or class that
        // declares it.
        3 -> (TypeReference(captured as KTypeParameter, emptyList(), false).javaType as TypeVariable<*>).genericDeclaration
        else -> (captured as MainActivity).let { activity -> ActivityTrigger(activity) }
    }
}

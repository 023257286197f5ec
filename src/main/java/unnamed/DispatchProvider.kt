package unnamed

import androidx.activity.ComponentActivity
import com.solvazo.solvazo.MainActivity
import com.solvazo.solvazo.tunnel.SolvaZoService
import java.io.File
import kotlin.jvm.internal.KTypeParameterBase
import kotlin.time.AbstractLongTimeSource

class DispatchProvider(
    @JvmField val kind: Int,
    @JvmField val captured: Any?,
) : () -> Any? {
    /**
     * The action depends on kind; a captured value of the wrong type fails with
     * ClassCastException.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> AbstractLongTimeSource.a(captured as AbstractLongTimeSource)
        // Returns the sing-box folder under the cache directory, creating it if needed; the result
        // of mkdirs is ignored.
        1 -> (captured as SolvaZoService).let { service -> File(service.cacheDir, "sing-box").apply { mkdirs() } }
        2 -> ComponentActivity.c(captured as ComponentActivity)
        3 -> KTypeParameterBase.a(captured as KTypeParameterBase)
        else -> (captured as MainActivity).let { activity -> ActivityTrigger(activity) }
    }
}

package unnamed

import java.util.ServiceLoader
import kotlin.coroutines.CoroutineContext

/** Sees every coroutine failure that nobody handled; found through ServiceLoader. */
interface PlatformExceptionHandler {
    fun handleException(cause: Throwable)
}

@JvmField
val exceptionHandlers: List<PlatformExceptionHandler> =
    ServiceLoader.load(PlatformExceptionHandler::class.java, PlatformExceptionHandler::class.java.classLoader).toList()

/** Added to an unhandled failure as suppressed, to name the coroutine context it came from. */
class ContextException(context: CoroutineContext) : RuntimeException(context.toString())

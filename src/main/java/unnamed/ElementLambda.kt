/*
 * Two-argument function that always returns null, calling ContextGuard.fail() whenever the
 * accumulated context passed in is non-null.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda

object ElementLambda : Lambda<CoroutineContext?>(2),
    Function2<CoroutineContext?, CoroutineContext.Element?, CoroutineContext?> {
    override fun invoke(accumulated: CoroutineContext?, element: CoroutineContext.Element?): CoroutineContext? {
        if (accumulated != null) {
            ContextGuard.fail()
        }
        return null
    }
}

/*
 * Context fold step that ignores each element.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

object ReturnFirstFold : (FoldAccumulator, CoroutineContext.Element) -> FoldAccumulator {
    /**
     * Returns the accumulator unchanged, so the fold result is its initial value.
     */
    override fun invoke(accumulator: FoldAccumulator, element: CoroutineContext.Element) = accumulator
}

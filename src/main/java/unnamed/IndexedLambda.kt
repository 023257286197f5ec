package unnamed

/** A shared lambda instance told apart by its index. */
class IndexedLambda(@JvmField val index: Int)

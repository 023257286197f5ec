package unnamed

/** A shared action instance told apart by its index. */
class IndexedAction(@JvmField val index: Int)

package unnamed

/** A class named by its fully qualified name. */
class ClassNameRef(@JvmField val className: String)

package unnamed

/** The account service refused a meter's request; ended means the account session is over. */
class MeterAccountException(message: String, @JvmField val ended: Boolean) : Exception(message)

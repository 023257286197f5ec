package unnamed

/**
 * Where AccountApi.log sends its lines: while one is attached, each formatted line goes to the
 * engine's log.
 */
class LogTarget

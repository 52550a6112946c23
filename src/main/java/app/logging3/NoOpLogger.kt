package app.logging3

/**
 * Logger that discards all output: level NONE and an empty write.
 */
class NoOpLogger : Logger(LogLevel.NONE) {
    override fun write(lvl: LogLevel, msg: String) {
    }
}

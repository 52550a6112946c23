package app.logging

/**
 * One line written to a [LogWriter].
 */
data class LogEntry(val level: Int, val tag: String, val message: String)

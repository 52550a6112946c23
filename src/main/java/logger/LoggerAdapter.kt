package logger

import app.log.LogEvent
import app.logging.LogLevel

/**
 * Lets the SDK's log contexts write to a [PaymentsLogger]: every entry becomes one [LogEvent].
 */
class LoggerAdapter(private val paymentsLogger: PaymentsLogger) : Logger {
    override val isEnabled: Boolean
        get() = true

    /**
     * A level past [LogLevel.Verbose] (a grouped child of a verbose context) is reported as
     * Verbose.
     */
    override fun log(level: Int, tag: String, message: String) {
        // The last declared entry whose level is at or below the number wins; a number below all
        // of them becomes Error.
        val logLevel = LogLevel.entries.lastOrNull { it.level <= level } ?: LogLevel.Error
        paymentsLogger.log(LogEvent(tag, message, logLevel))
    }
}

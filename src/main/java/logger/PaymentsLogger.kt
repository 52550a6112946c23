package logger

import app.log.LogEvent

/**
 * Receives every log event of the SDK; the plugin hands one in as its SdkEventHandler.
 */
fun interface PaymentsLogger {
    /**
     * A fun interface, so a lambda can stand in for an implementation.
     */
    fun log(event: LogEvent)
}

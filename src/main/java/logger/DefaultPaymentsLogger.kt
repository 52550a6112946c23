package logger

import android.util.Log
import app.log.LogEvent
import app.logging.LogLevel

/**
 * The logger used when none is set: each event goes to logcat at its level.
 */
class DefaultPaymentsLogger : PaymentsLogger {
    override fun log(event: LogEvent) {
        // The when is exhaustive over LogLevel, so a new level fails to compile until mapped.
        val priority = when (event.level) {
            LogLevel.Error -> Log.ERROR
            LogLevel.Warn -> Log.WARN
            LogLevel.Info -> Log.INFO
            LogLevel.Debug -> Log.DEBUG
            LogLevel.Verbose -> Log.VERBOSE
        }
        // Log.println takes the priority directly, so one call covers every level.
        Log.println(priority, event.tag, event.message)
    }
}

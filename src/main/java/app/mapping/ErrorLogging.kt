/*
 * Helpers that run a block and handle its exceptions: runLogged prints a caught exception, logs it
 * inside a "Caught exception" context, then hands it to a callback, while invokeUnchecked rethrows
 * it converted by mapException.
 */
package app.mapping

import app.logging.BufferedLogContext
import app.logging.LogContext

fun logFailure(e: Exception, start: LogContext) {
    start.withLowerChild {
        logExceptionDetails(e, this)
    }
}

fun logExceptionDetails(e: Exception, withLowerChild: LogContext) {
    e.message?.let { withLowerChild.logMessage(it) }
    // The stack trace is logged even when the message is null.
    withLowerChild.logMessage(e.stackTraceToString())
    withLowerChild.logMessage("emit internal error")
}

fun runLogged(logContext: BufferedLogContext, fnToInvoke: () -> Unit, fnToException: (Exception) -> Unit) {
    try {
        fnToInvoke()
    } catch (e: Exception) {
        e.printStackTrace()
        logContext.start("Caught exception") { logFailure(e, this) }
        fnToException(e)
    }
}

fun invokeUnchecked(fnToInvoke: () -> Unit){
    try {
        fnToInvoke()
    } catch (e: Exception) {
        throw e.mapException()
    }
}

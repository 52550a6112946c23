/*
 * Cancellation exception that stops a flow early, tagged with the owner that raised it, and skips
 * capturing a stack trace.
 */
package flow.internal

import java.util.concurrent.CancellationException

internal class AbortFlowException(
    @Transient
    @JvmField val owner: Any
) : CancellationException("Flow was aborted, no more elements needed") {

    override fun fillInStackTrace(): Throwable {
        // Skip capturing the stack trace
        stackTrace = emptyArray()
        return this
    }
}

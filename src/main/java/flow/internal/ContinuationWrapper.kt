/*
 * Wraps a continuation to present a different coroutine context while passing every result
 * straight through to it.
 */
package flow.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

internal class ContinuationWrapper<T>(
    private val continuation: Continuation<T>,
    override val context: CoroutineContext
) : Continuation<T>, CoroutineStackFrame {
    /**
     * Names the wrapped continuation's frame as the caller, so stack walks skip this wrapper,
     * which reports no frame.
     */
    override val callerFrame: CoroutineStackFrame?
        get() = continuation as? CoroutineStackFrame

    override fun getStackTraceElement(): StackTraceElement? = null

    override fun resumeWith(result: Result<T>) {
        continuation.resumeWith(result)
    }
}

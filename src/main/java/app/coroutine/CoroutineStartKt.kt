@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Starts this function as a coroutine in the current thread without dispatching,
 * with the thread context of [completion] installed while it runs.
 */
internal fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(
        receiver: R, completion: Continuation<T>
) {
    // Used in place of completion from here on, since debug probes may return a wrapper.
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            this.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            // Restored in finally, so the thread's previous context comes back even when the body
            // throws.
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous failure goes to the completion instead of the caller; return skips the
        // resume below.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended coroutine resumes the completion itself later.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}

/**
 * Runs [block] in this scope coroutine without dispatching and completes the coroutine with its result.
 * Returns [COROUTINE_SUSPENDED] when [block] suspends or the coroutine still waits for its children.
 */
internal fun <T, R> ScopeCoroutine<T>.intercepted(
        receiver: R, block: suspend R.() -> T
): Any? =
        try {
            block.startCoroutineUninterceptedOrReturn(receiver, this)
        } catch (e: Throwable) {
            // Wrapping keeps synchronous failures on the same completion path as normal results.
            CompletedExceptionally(e)
        }.let {
            if (it === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else
                when (val state = makeCompletingOnce(it)) {
                    // Children are still running; the result is delivered when they finish.
                    COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
                    is CompletedExceptionally -> throw state.cause
                    else -> state.unboxState()
                }
        }

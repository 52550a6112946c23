@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package flow.internal

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.threadContextElements
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Wraps this collector so that it collects in [context], unless it already is a [CollectorAdapter].
 */
internal fun <T> FlowCollector<T>.toSafeFlow(context: CoroutineContext): FlowCollector<T> =
    if (this is CollectorAdapter<*>) this else UndispatchedCollector(this, context)

/**
 * The thread context is switched only while the block runs up to its first suspension or return.
 */
internal suspend fun <T, V : Any?> withContextUndispatched(
    context: CoroutineContext,
    value: V,
    oldState: Any? = threadContextElements(context),
    block: suspend (V) -> T
): T = suspendCoroutineUninterceptedOrReturn { continuation ->
    val contextState = updateThreadContext(context, oldState)
    try {
        // Run the block directly, reporting the given context to it
        block.startCoroutineUninterceptedOrReturn(value, ContinuationWrapper(continuation, context))
    } finally {
        // Runs even when the block throws or suspends, so the caller's thread context is always
        // restored.
        restoreThreadContext(context, contextState)
    }
}
